package app.core;

/**
 * Plain data holder; fields start at Java defaults (null, false, 0).
 */
public final class UserProfile {
    public String locale;
    public boolean active;
    public String login;
    public int followers;
    public long lastSeen;
    public boolean verified;
    public String bio;
    public boolean premium;
    public long updatedAt;
    public String website;
    public String city;
    public String country;
    public String avatarUrl;
}
