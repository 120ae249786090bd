package app.core;

import java.util.ArrayList;

/**
 * Reply of history.php. rateSource, usdRubRate and rateUpdatedAt carry the reply's currency block;
 * the update time is in milliseconds.
 */
public final class HistoryResult {
    public boolean success;
    public boolean authorized;
    public String message;
    public double todayAmount;
    public double weekAmount;
    public int completedCount;
    public String rateSource;
    public double usdRubRate;
    public long rateUpdatedAt;
    /**
     * Final and created empty, so a reply with no tasks leaves an empty list, never null.
     */
    public final ArrayList<HistoryItem> items = new ArrayList<>();
}
