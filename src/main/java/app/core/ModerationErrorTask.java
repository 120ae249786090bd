/*
 * Reports a failure on the moderation screen by clearing its busy state and showing the exception
 * message. Kind 0 labels it as a failed action, kind 1 as a failed load, and any other kind shows
 * the bare message.
 */
package app.core;

import com.dalvefen.mobile.ModerationActivity;

/** Shows a failed moderation action or load on the moderation screen. */
public final class ModerationErrorTask implements Runnable {
    public final int kind;
    public final ModerationActivity activity;
    public final Exception error;

    public ModerationErrorTask(ModerationActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                activity.setBusy("Действие не выполнено: " + error.getMessage(), false);
                return;
            case 1:
                activity.setBusy("Не удалось загрузить модерацию: " + error.getMessage(), false);
                return;
            default:
                activity.setBusy(error.getMessage(), false);
                return;
        }
    }
}
