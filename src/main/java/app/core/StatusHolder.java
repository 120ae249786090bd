package app.core;

import java.util.ArrayList;

/**
 * Plain mutable holder; text starts empty rather than null.
 */
public final class StatusHolder {
    public String text = "";
    public final ArrayList items = new ArrayList<>();
    public boolean enabled;
}
