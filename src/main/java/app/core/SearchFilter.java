package app.core;

import java.util.ArrayList;

/**
 * Ad filter and config data; premiumPriceMultiplier defaults to 1 so that an unset value leaves
 * amounts unchanged when they are multiplied by it.
 */
public final class SearchFilter {
    public boolean success;
    public boolean premiumEnabled;
    public boolean authorized;
    public double youtubeColorPrice;
    public double advertisingBalance;
    public double serfVipPrice;
    public double youtubePriorityPrice;
    public String csrf = "";
    public String message = "";
    public double serfColorPrice;
    public double serfActivePrice;
    public double premiumPriceMultiplier = 1;
    public final ArrayList serfTariffs = new ArrayList<>();
    public final ArrayList youtubeTariffs = new ArrayList<>();
    public final ArrayList trafficSources = new ArrayList<>();
}
