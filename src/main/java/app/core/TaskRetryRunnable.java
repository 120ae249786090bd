/*
 * Handles a failed heartbeat request. It ignores the call if the task, visit or token changed
 * since the request; otherwise it clears the in-flight flag, counts the failure and schedules a
 * new tick after 2000 ms.
 */
package app.core;

import com.dalvefen.mobile.TaskActivity;

// Ошибка сети при тике таймера: повтор через 2 секунды, если задание не сменилось.
public final class TaskRetryRunnable implements Runnable {
    public final TaskActivity activity;
    public final int taskId;
    public final int visitId;
    public final String token;

    public TaskRetryRunnable(TaskActivity activity, int taskId, int visitId, String token) {
        this.activity = activity;
        this.taskId = taskId;
        this.visitId = visitId;
        this.token = token;
    }

    @Override
    public void run() {
        if (taskId != activity.taskId || visitId != activity.visitId || token == null || !token.equals(activity.token)) {
            return;
        }
        activity.tickInFlight = false;
        activity.failedTicks++;
        // The count resets only on a successful tick, so the no-network text appears from the
        // third failure in a row: 1 or 2 failures show the retry text, 3 or more show no network.
        activity.setTimerText(activity.failedTicks >= 3 ? "Нет сети" : "Повтор…");
        activity.scheduleTick(2000L);
    }
}
