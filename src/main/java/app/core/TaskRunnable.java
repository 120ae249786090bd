/*
 * Runs one step of the task screen, chosen by type: 0 syncs visibility with window focus and
 * starts the timer, 1 loads the next task, 2 sends a heartbeat tick, 3 fetches the next task, and
 * any other type shows the connection error. Type 3 calls the server and hands its outcome back
 * with runOnUiThread, either to UiTask or to a new TaskRunnable of type 4. Tick replies come back
 * through TaskDataLoadTask and are matched by task, visit and token.
 */
package app.core;

import android.os.SystemClock;

import com.dalvefen.mobile.TaskActivity;

// Шаги экрана задания: таймер, загрузка следующего задания и ошибка подключения.
public final class TaskRunnable implements Runnable {
    public final int type;
    public final TaskActivity activity;

    public TaskRunnable(TaskActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                activity.setAppVisible(activity.hasWindowFocus);
                activity.startTimer();
                return;
            case 1:
                activity.finished = false;
                activity.loadNextTask();
                return;
            case 2:
                // A tick is sent only while time may be counted and the token and heartbeat URL are
                // not empty.
                if (activity.canCountTime() && !activity.token.isEmpty() && !activity.heartbeatUrl.isEmpty()) {
                    // Only one tick request runs at a time; while one is pending, the check is
                    // repeated every 250 ms instead of sending a second request.
                    if (activity.tickInFlight) {
                        activity.scheduleTick(250L);
                        return;
                    }
                    // Task, visit and token are copied now so that the later reply can be matched
                    // against the screen's current values.
                    String heartbeatUrl = activity.heartbeatUrl;
                    int taskId = activity.taskId;
                    int visitId = activity.visitId;
                    String token = activity.token;
                    long duration = activity.accumulatedMillis;
                    // A visibleSinceMillis of 0 or less means no visible stretch is running, so
                    // only the stored total counts. For example, 30000 ms stored plus 5000 ms
                    // visible sends 35000.
                    if (activity.visibleSinceMillis > 0) {
                        duration += Math.max(0L, SystemClock.elapsedRealtime() - activity.visibleSinceMillis);
                    }
                    // Clamped so that a negative stored total is sent as 0.
                    long activeMillis = Math.max(0L, duration);
                    // Set before the hand-off; the result or retry runnable clears it when the
                    // reply arrives.
                    activity.tickInFlight = true;
                    activity.executor.execute(new TaskDataLoadTask(activity, heartbeatUrl, taskId, visitId, token, activeMillis));
                }
                return;
            case 3:
                try {
                    TaskResponse next = ServerApi.fetchNextTask(activity.taskType, activity.premiumMode);
                    activity.runOnUiThread(new UiTask(activity, next, 22));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new TaskRunnable(activity, 4));
                    return;
                }
            default:
                // preparing is cleared before the retry screen is shown.
                activity.preparing = false;
                activity.showRetryState("Ошибка подключения", "Не удалось получить задание. Проверьте интернет и серверный API.", "retry");
                return;
        }
    }
}
