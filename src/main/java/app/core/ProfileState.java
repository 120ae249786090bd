/*
 * Plain data object for the loaded profile, holding counters, balances, rates, timestamps and
 * access flags, with no logic of its own. Fields without an initializer start at zero or false,
 * and the text fields start empty instead of null.
 */
package app.core;

/**
 * Profile fields start with safe values: empty strings, and vipPayoutMultiplier 1.0 so multiplying
 * does not give zero.
 */
public final class ProfileState {
    /**
     * BackgroundTask reads this flag to tell an expired session from a profile it can bind.
     */
    public boolean authorized;
    public String login = "";
    public String avatarUrl = "";
    public String email = "";
    public String rateSource = "";
    public int rutubeTasks;
    public double earnedToday;
    /**
     * This rate and the balances are doubles, so amounts read from this object carry
     * floating-point rounding.
     */
    public double usdRubRate;
    public double earnedWeek;
    public int completedToday;
    public int serfTasks;
    public double vipPayoutMultiplier = 1.0d;
    public String vipReason = "";
    public boolean verified;
    public boolean premium;
    public boolean moderator;
    public boolean banned;
    public int referralCount;
    public int completedTasks;
    public int activeTasks;
    public int rating;
    public int warnings;
    public int unreadCount;
    /**
     * Ids and time values are longs so they keep values beyond the int range.
     */
    public long userId;
    public long registeredAt;
    public long lastSeenAt;
    public double earned;
    public double spent;
    public double withdrawn;
    public double mainBalance;
    public double adsBalance;
    public double userRating;
    public long joinedAt;
    public boolean isModerator;
    public int youtubeTasks;
    public int youtubeOrdinaryAvailable;
    public boolean vipEnabled;
    public boolean vipAccess;
    public int youtubePremiumAvailable;
    public int youtubePremiumLocked;
    public long rateUpdatedAt;
    public int moderationTotal;
    public long updatedAt;
}
