package app.core;

import com.dalvefen.mobile.TaskActivity;

/** Runs the task request in the background and posts the result or the failure back to the task screen. */
public final class TaskDataLoadTask implements Runnable {
    public final TaskActivity activity;
    public final String key;
    public final int first;
    public final int size;
    public final String order;
    public final long delay;

    /**
     * The key, first, size, order and delay values go straight to sendViewProgress. The first,
     * size and order values are carried back into the result or retry runnable.
     */
    public TaskDataLoadTask(TaskActivity activity, String key, int first, int size, String order, long delay) {
        this.activity = activity;
        this.key = key;
        this.first = first;
        this.size = size;
        this.order = order;
        this.delay = delay;
    }

    @Override public final void run() {
        final TaskActivity activity = this.activity;
        final String key = this.key;
        final int first = this.first;
        final int size = this.size;
        final String order = this.order;
        final long delay = this.delay;
        // Any exception, including a runtime one, leads to a retry on the UI thread instead of a
        // crash on the worker thread.
        try {
            StatusResult r = ServerApi.sendViewProgress(key, first, size, order, delay);
            activity.runOnUiThread(new TaskResultRunnable(activity, first, size, order, r));
        } catch (Exception ex) {
            activity.runOnUiThread(new TaskRetryRunnable(activity, first, size, order));
        }
    }
}
