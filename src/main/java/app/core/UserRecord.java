/*
 * Mutable holder with public fields and no logic or validation. Any field that is never assigned
 * keeps its Java default: null for strings, 0 for numbers and false for flags.
 */
package app.core;

/** Plain mutable data record. */
public final class UserRecord {
    public String type;
    public String account;
    public double amount;
    public int id;
    public String method;
    public String currency;
    public int count;
    public String url;
    public String address;
    public boolean verified;
    public boolean enabled;
    public long timestamp;
    public String category;
    public String title;
    public int authorId;
    public String authorName;
    public double price;
    public long createdAt;
    public boolean assignedToMe;
    public boolean available;
    public String moderatorName;
}
