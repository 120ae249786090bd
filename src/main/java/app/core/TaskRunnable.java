package app.core;

import android.os.SystemClock;

import com.dalvefen.mobile.TaskActivity;

// Шаги экрана задания: таймер, загрузка следующего задания и ошибка подключения.
public final class TaskRunnable implements Runnable {
    public final int type;
    public final TaskActivity activity;

    public TaskRunnable(TaskActivity target, int event) {
        this.type = event;
        this.activity = target;
    }

    @Override
    public void run() {
        // 0 starts the timer, 1 loads the next task, 2 sends a timer tick, 3 fetches a task in the
        // background, and any other value shows a connection error.
        switch (type) {
            case 0:
                // Window visibility is set before the timer starts so that time is counted only
                // while the app is visible.
                activity.setAppVisible(activity.hasWindowFocus);
                activity.startTimer();
                return;
            case 1:
                activity.finished = false;
                activity.loadNextTask();
                return;
            case 2:
                int idx = TaskActivity.INITIAL_STATE;
                TaskActivity activity2 = activity;
                // A tick is sent only while time may be counted and the task id and URL are not
                // empty.
                if (activity2.canCountTime() && !activity2.taskId.isEmpty() && !activity2.taskUrl.isEmpty()) {
                    // While a tick is still in flight, the next one is put off by 250 ms instead
                    // of being sent twice.
                    if (activity2.timerExpired) {
                        activity2.scheduleTick(250L);
                        return;
                    }
                    String taskUrl = activity2.taskUrl;
                    int timerLease = activity2.progressCount;
                    int timerSerial = activity2.requiredCount;
                    String taskId = activity2.taskId;
                    long duration = activity2.accumulatedMillis;
                    // Adds the current visible stretch: for example, 5000 ms saved plus 1200 ms
                    // since visibleSinceMillis gives 6200 ms. A clock that goes backward adds 0.
                    if (activity2.visibleSinceMillis > 0) {
                        duration += Math.max(0L, SystemClock.elapsedRealtime() - activity2.visibleSinceMillis);
                    }
                    long duration2 = Math.max(0L, duration);
                    // Set before the request starts; the result or retry runnable clears it again.
                    activity2.timerExpired = true;
                    activity2.executor.execute(new TaskDataLoadTask(activity2, taskUrl, timerLease, timerSerial, taskId, duration2));
                    return;
                }
                return;
            case 3:
                int idx2 = TaskActivity.INITIAL_STATE;
                TaskActivity taskActivity = activity;
                try {
                    TaskResponse next = ServerApi.fetchNextTask(taskActivity.taskType, taskActivity.premiumMode);
                    taskActivity.runOnUiThread(new UiTask(taskActivity, next, 22));
                    return;
                } catch (Exception e) {
                    // Any fetch error goes back to the main thread as type 4.
                    taskActivity.runOnUiThread(new TaskRunnable(taskActivity, 4));
                    return;
                }
            default:
                activity.preparing = false;
                activity.showRetryState("Ошибка подключения", "Не удалось получить задание. Проверьте интернет и серверный API.", "retry");
                return;
        }
    }
}
