/*
 * Applies a moderation result to the screen: type 0 follows an action and any other type follows a
 * queue load. Both refresh counters and the queue only on success, and every path ends the busy
 * state with setBusy(..., false). After an action, the csrf is taken even on failure and the
 * message is also toasted. After a load, the csrf is taken only on success and an empty queue gets
 * a fixed text.
 */
package app.core;

import android.text.TextUtils;
import android.widget.Toast;

import com.dalvefen.mobile.ModerationActivity;

// Применяет ответ модерации в главном потоке.
public final class ModerationUiRunnable implements Runnable {
    public final int type;
    public final ModerationActivity activity;
    public final ListSettings result;

    public ModerationUiRunnable(ModerationActivity activity, ListSettings listResult, int type) {
        this.type = type;
        this.activity = activity;
        this.result = listResult;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                // The csrf is updated even when the action failed, so the next request uses the
                // server's value; an empty csrf keeps the old one.
                if (!TextUtils.isEmpty(result.csrf)) {
                    activity.csrf = result.csrf;
                }
                if (!result.success) {
                    activity.setBusy(result.message, false);
                    return;
                } else {
                    activity.showCounters(result);
                    activity.showQueue(result);
                    activity.setBusy(result.message, false);
                    // The same message shown by setBusy is toasted, translated.
                    Toast.makeText(activity, Localizer.translate(activity, result.message), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                if (!result.success) {
                    activity.setBusy(result.message, false);
                    return;
                }
                // Unlike type 0, this point is reached only on success, so a failed load never
                // replaces the csrf.
                if (!TextUtils.isEmpty(result.csrf)) {
                    activity.csrf = result.csrf;
                }
                activity.showCounters(result);
                activity.showQueue(result);
                // An empty item list shows the placeholder; otherwise the busy text becomes an
                // empty string.
                activity.setBusy(result.items.isEmpty() ? "В этой очереди пока нет объектов." : "", false);
                return;
        }
    }
}
