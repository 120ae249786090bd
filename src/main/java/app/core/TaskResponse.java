package app.core;

/**
 * Reply of task.php for the next task. taskId is the visit token; progressCount and requiredCount
 * carry the task and visit ids that the heartbeat sends back.
 */
public final class TaskResponse {
    public boolean success;
    public String pageUrl;
    public String title;
    public String message;
    public String errorCode;
    public String flow;
    public int progressCount;
    public int requiredCount;
    public String taskId;
    public String taskUrl;
    public int durationSeconds;
    public long tickDelayMillis;
    public boolean vip;
    public double rateMultiplier;
}
