package app.core;

import java.util.ArrayList;

/**
 * Ad filter and config data; multiplier defaults to 1 so that an unset value leaves amounts
 * unchanged when they are multiplied by it.
 */
public final class SearchFilter {
    public boolean active;
    public boolean paused;
    public boolean hidden;
    public double weight;
    public double budget;
    public double spent;
    public double cost;
    public String keyword = "";
    public String subtitle = "";
    public double minBid;
    public double maxBid;
    public double multiplier = 1;
    public final ArrayList regions = new ArrayList<>();
    public final ArrayList tags = new ArrayList<>();
    public final ArrayList devices = new ArrayList<>();
}
