package app.core;

import com.dalvefen.mobile.TaskActivity;

/** Runs the task request in the background and posts the result or the failure back to the task screen. */
public final class TaskDataLoadTask implements Runnable {
    public final TaskActivity activity;
    public final String heartbeatUrl;
    public final int taskId;
    public final int visitId;
    public final String token;
    public final long activeMillis;

    /**
     * The heartbeatUrl, taskId, visitId, token and activeMillis values go straight to
     * sendViewProgress. The taskId, visitId and token values are carried back into the result or
     * retry runnable.
     */
    public TaskDataLoadTask(TaskActivity activity, String heartbeatUrl, int taskId, int visitId, String token, long activeMillis) {
        this.activity = activity;
        this.heartbeatUrl = heartbeatUrl;
        this.taskId = taskId;
        this.visitId = visitId;
        this.token = token;
        this.activeMillis = activeMillis;
    }

    @Override public final void run() {
        // Any exception, including a runtime one, leads to a retry on the UI thread instead of a
        // crash on the worker thread.
        try {
            StatusResult result = ServerApi.sendViewProgress(heartbeatUrl, taskId, visitId, token, activeMillis);
            activity.runOnUiThread(new TaskResultRunnable(activity, taskId, visitId, token, result));
        } catch (Exception ex) {
            activity.runOnUiThread(new TaskRetryRunnable(activity, taskId, visitId, token));
        }
    }
}
