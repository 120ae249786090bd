package app.core;

/** Result of the task request. */
public final class StatusResult {
    public boolean success;
    public String token;
    public int remainingSeconds;
    public boolean ready;
    public String code;
    public String message;
}
