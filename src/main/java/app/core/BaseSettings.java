package app.core;

import java.util.LinkedHashMap;

/** Common page state with a default base path. */
public class BaseSettings {
    public boolean sessionValid;
    public boolean sessionActive;
    public String message = "";
    public String lastError = "";
    public int pageIndex;
    public int pageCount;
    public final LinkedHashMap entries = new LinkedHashMap();
    public String basePath = "/moder";
    public String filter = "";
}
