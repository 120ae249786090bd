package app.core;

import java.util.LinkedHashMap;

/** Common page state with a default web path. */
public class BaseSettings {
    public boolean success;
    public boolean moderator;
    public String message = "";
    public String lastError = "";
    public int total;
    public int mine;
    public final LinkedHashMap queues = new LinkedHashMap();
    public String webUrl = "/moder";
    public String csrf = "";
}
