package app.core;

import android.text.TextUtils;
import android.widget.Toast;

import com.dalvefen.mobile.ModerationActivity;

// Применяет ответ модерации в главном потоке.
public final class ModerationUiRunnable implements Runnable {
    public final int type;
    public final ModerationActivity activity;
    public final ListSettings result;

    public ModerationUiRunnable(ModerationActivity target, ListSettings listResult, int event) {
        this.type = event;
        this.activity = target;
        this.result = listResult;
    }

    @Override
    public void run() {
        // 0 is the reply to a moderation action and shows a toast; any other value is the reply to
        // a queue load.
        switch (type) {
            case 0:
                ModerationActivity moderationActivity = activity;
                ListSettings result = this.result;
                String[] moderationTabs = ModerationActivity.QUEUE_TYPES;
                // The filter is updated even when the action failed, so the next request uses the
                // server's value; an empty filter keeps the old one.
                if (!TextUtils.isEmpty(result.filter)) {
                    moderationActivity.filter = result.filter;
                }
                if (!result.sessionValid) {
                    moderationActivity.setBusy(result.message, false);
                    return;
                } else {
                    moderationActivity.showCounters(result);
                    moderationActivity.showQueue(result);
                    moderationActivity.setBusy(result.message, false);
                    Toast.makeText(moderationActivity, Localizer.translate(moderationActivity, result.message), 0).show();
                    return;
                }
            default:
                ModerationActivity moderationActivity2 = activity;
                ListSettings result2 = this.result;
                String[] moderationTabs2 = ModerationActivity.QUEUE_TYPES;
                // On a failed load the old queue stays on screen and only the message is shown.
                if (!result2.sessionValid) {
                    moderationActivity2.setBusy(result2.message, false);
                    return;
                }
                if (!TextUtils.isEmpty(result2.filter)) {
                    moderationActivity2.filter = result2.filter;
                }
                moderationActivity2.showCounters(result2);
                moderationActivity2.showQueue(result2);
                // An empty list shows a hint, and a non-empty list clears the status text.
                moderationActivity2.setBusy(result2.items.isEmpty() ? "В этой очереди пока нет объектов." : "", false);
                return;
        }
    }
}
