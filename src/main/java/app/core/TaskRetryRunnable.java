package app.core;

import com.dalvefen.mobile.TaskActivity;

// Ошибка сети при тике таймера: повтор через 2 секунды, если задание не сменилось.
public final class TaskRetryRunnable implements Runnable {
    public final TaskActivity activity;
    public final int requestId;
    public final int slot;
    public final String token;

    public TaskRetryRunnable(TaskActivity target, int requestId, int slot, String token) {
        this.activity = target;
        this.requestId = requestId;
        this.slot = slot;
        this.token = token;
    }

    @Override
    public void run() {
        int idx = TaskActivity.INITIAL_STATE;
        TaskActivity taskActivity = activity;
        // Same check as for a reply: a retry for a task that has changed is dropped.
        if (requestId != taskActivity.progressCount || slot != taskActivity.requiredCount || token == null || !token.equals(taskActivity.taskId)) {
            return;
        }
        TaskActivity taskActivity2 = activity;
        taskActivity2.timerExpired = false;
        taskActivity2.lastTicks++;
        // From the third failure in a row onward the screen shows no network, but retries go on
        // every 2 seconds.
        taskActivity2.setTimerText(taskActivity2.lastTicks >= 3 ? "Нет сети" : "Повтор…");
        taskActivity2.scheduleTick(2000L);
    }
}
