package app.core;

import java.util.ArrayList;

/**
 * Reply of history.php. userName, balance and avatarUrl carry the reply's currency block: the rate
 * source, the USD rate and its update time in milliseconds.
 */
public final class HistoryResult {
    public boolean success;
    public boolean authorized;
    public String message;
    public double todayAmount;
    public double weekAmount;
    public int completedCount;
    public String userName;
    public double balance;
    public long avatarUrl;
    public final ArrayList<HistoryItem> items = new ArrayList<>();
}
