/*
 * Per-method settings stored in AppConfig.paymentMethods; the initializer sets empty strings and
 * every flag true, so a fresh instance is fully enabled.
 */
package app.core;

public final class FeatureConfig {

    public String statusMessage;

    public String code;

    public boolean enabled;

    public boolean withdrawEnabled;

    public boolean walletEnabled;

    public boolean visible;

    {
        this.code = "";
        this.statusMessage = "";
        this.visible = true;
        this.enabled = true;
        this.walletEnabled = true;
        this.withdrawEnabled = true;
    }
}
