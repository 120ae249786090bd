/*
 * Plain mutable holder with public fields and no methods or checks; every field keeps its Java
 * default (0, false or null) until other code assigns it.
 */
package app.core;

/** One advertiser campaign row of the campaign list. */
public final class CampaignItem {
    public int id;
    public String type;
    public int statusCode;
    public String statusText;
    public String title;
    public String url;
    public int seconds;
    public double viewPrice;
    public double budget;
    public long createdAt;
    public boolean vip;
    public boolean priority;
    public boolean canModerate;
    public boolean canToggle;
    public boolean canTopUp;
    public String toggleLabel;
}
