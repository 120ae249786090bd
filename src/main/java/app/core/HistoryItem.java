package app.core;

/** One completed task of the earnings history; completedAt is in seconds. */
public final class HistoryItem {
    public String platform;
    public String title;
    public double amount;
    /**
     * Multiply by 1000 before passing it to Java time APIs, which take milliseconds.
     */
    public long completedAt;
}
