package app.core;

/**
 * Profile fields start with safe values: empty strings, and multiplier 1.0 so multiplying does not
 * give zero.
 */
public final class ProfileState {
    public boolean loaded;
    public String title = "";
    public String subtitle = "";
    public String currency = "";
    public String region = "";
    public int level;
    public double fee;
    public double balance;
    public double limit;
    public int width;
    public int height;
    public double multiplier = 1.0d;
    public String token = "";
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
    public long userId;
    public long registeredAt;
    public long lastSeenAt;
    public double earned;
    public double spent;
    public double withdrawn;
    public double rate;
    public double minRate;
    public double maxRate;
    public long startTime;
    public boolean paused;
    public int offset;
    public int pageIndex;
    public boolean hasMore;
    public boolean visible;
    public int pageCount;
    public int total;
    public long lastUpdate;
    public int retryCount;
    public long endTime;
}
