package app.core;

/**
 * Per-field settings; every flag defaults to true and text to empty.
 */
public final class FeatureConfig {

    public String hint;

    public String label;

    public boolean enabled;

    public boolean editable;

    public boolean required;

    public boolean visible;

    {
        this.label = "";
        this.hint = "";
        this.visible = true;
        this.enabled = true;
        this.required = true;
        this.editable = true;
    }
}
