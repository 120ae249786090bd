package app.core;

import java.util.ArrayList;

/**
 * Plain mutable holder; message starts empty rather than null.
 */
public final class StatusHolder {
    public String message = "";
    public final ArrayList requests = new ArrayList<>();
    public boolean success;
}
