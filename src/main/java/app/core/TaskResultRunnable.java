package app.core;

import com.dalvefen.mobile.TaskActivity;

// Применяет ответ сервера на тик таймера, если задание и счётчики не сменились.
public final class TaskResultRunnable implements Runnable {
    public final TaskActivity activity;
    public final int requestId;
    public final int slot;
    public final String token;
    public final StatusResult result;

    public TaskResultRunnable(TaskActivity target, int requestId, int slot, String token, StatusResult status) {
        this.activity = target;
        this.requestId = requestId;
        this.slot = slot;
        this.token = token;
        this.result = status;
    }

    @Override
    public void run() {
        int idx = TaskActivity.INITIAL_STATE;
        TaskActivity taskActivity = activity;
        // Drops a reply if the task, the progress counter or the required counter changed since
        // the request was made, so an old tick cannot overwrite a new task.
        if (requestId != taskActivity.progressCount || slot != taskActivity.requiredCount || token == null || !token.equals(taskActivity.taskId)) {
            return;
        }
        // Clears the in-flight flag only for a current reply, which lets the next tick through.
        taskActivity.timerExpired = false;
        StatusResult status = result;
        if (status.success) {
            taskActivity.lastTicks = 0;
            // Negative values from the server are shown as 0.
            taskActivity.remainingSeconds = Math.max(0, status.attempts);
            taskActivity.setTimerText(taskActivity.remainingSeconds + " сек.");
            if (status.ready) {
                taskActivity.onTaskCompleted("serf");
                return;
            } else {
                taskActivity.scheduleTick(taskActivity.tickDelayMillis);
                return;
            }
        }
        // Counts failures in a row; a success resets the count to 0.
        taskActivity.lastTicks++;
        // These codes mean the session or task is no longer valid, so retrying would not help: the
        // task is reset and the user has to restart it.
        if ("not_auth".equals(status.code) || "session_expired".equals(status.code) || "session_not_found".equals(status.code) || "session_mismatch".equals(status.code) || "client_clock_reset".equals(status.code) || "bad_signature".equals(status.code) || "budget_empty".equals(status.code) || "task_not_found".equals(status.code)) {
            taskActivity.resetTaskState();
            taskActivity.showRetryState("Серфинг остановлен", status.message, "retry");
            return;
        }
        // Any other error is treated as temporary and retried after 2 seconds.
        taskActivity.setTimerText("Повтор…");
        taskActivity.scheduleTick(2000L);
    }
}
