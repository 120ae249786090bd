/*
 * Mutable holder of public fields with no logic; unassigned fields stay null, 0 or false.
 */
package app.core;

/** Plain mutable data record. */
public final class WalletInfo {
    public String address;
    public String token;
    public String title;
    public int rank;
    public boolean enabled;
    public boolean active;
    public boolean success;
    public int versionCode;
    public String versionName;
    public boolean mandatory;
    public String link;
    public String notes;
}
