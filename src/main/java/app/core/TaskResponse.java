package app.core;

/**
 * Reply of task.php for the next task. taskId, visitId and token are what the heartbeat sends
 * back.
 */
public final class TaskResponse {
    public boolean success;
    public String pageUrl;
    public String title;
    public String message;
    public String errorCode;
    public String mode;
    public int taskId;
    public int visitId;
    public String token;
    public String heartbeatUrl;
    public int durationSeconds;
    public long tickDelayMillis;
    public boolean vip;
    public double rateMultiplier;
}
