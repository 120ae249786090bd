package app.core;

import com.dalvefen.mobile.TaskActivity;

// Применяет ответ сервера на тик таймера, если задание и счётчики не сменились.
public final class TaskResultRunnable implements Runnable {
    public final TaskActivity activity;
    public final int taskId;
    public final int visitId;
    public final String token;
    public final StatusResult result;

    public TaskResultRunnable(TaskActivity activity, int taskId, int visitId, String token, StatusResult status) {
        this.activity = activity;
        this.taskId = taskId;
        this.visitId = visitId;
        this.token = token;
        this.result = status;
    }

    @Override
    public void run() {
        // Drops a reply if the task id, the visit id or the token changed since
        // the request was made, so an old tick cannot overwrite a new task.
        if (taskId != activity.taskId || visitId != activity.visitId || token == null || !token.equals(activity.token)) {
            return;
        }
        // Clears the in-flight flag only for a current reply, which lets the next tick through.
        activity.tickInFlight = false;
        StatusResult status = result;
        if (status.success) {
            activity.failedTicks = 0;
            // Negative values from the server are shown as 0.
            activity.remainingSeconds = Math.max(0, status.remainingSeconds);
            activity.setTimerText(activity.remainingSeconds + " сек.");
            if (status.ready) {
                activity.onTaskCompleted("serf");
                return;
            } else {
                activity.scheduleTick(activity.tickDelayMillis);
                return;
            }
        }
        // Counts failures in a row; a success resets the count to 0.
        activity.failedTicks++;
        // These codes mean the session or task is no longer valid, so retrying would not help: the
        // task is reset and the user has to restart it.
        if ("not_auth".equals(status.code) || "session_expired".equals(status.code) || "session_not_found".equals(status.code) || "session_mismatch".equals(status.code) || "client_clock_reset".equals(status.code) || "bad_signature".equals(status.code) || "budget_empty".equals(status.code) || "task_not_found".equals(status.code)) {
            activity.resetTaskState();
            activity.showRetryState("Серфинг остановлен", status.message, "retry");
            return;
        }
        // Any other error is treated as temporary and retried after 2 seconds.
        activity.setTimerText("Повтор…");
        activity.scheduleTick(2000L);
    }
}
