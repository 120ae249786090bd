package app.core;

import java.util.ArrayList;

/**
 * Filter state. The strings start empty and the id lists are final, so they are cleared, never
 * replaced.
 */
public final class FilterSettings {
    public String sortOrder = "";
    public double minPrice;
    public double maxPrice;
    public String keyword = "";
    public double rate;
    public final ArrayList<AccountData> selectedIds = new ArrayList<>();
    public final ArrayList excludedIds = new ArrayList<>();
    public boolean active;
    public boolean enabled;
    public boolean verified;
    public long since;
}
