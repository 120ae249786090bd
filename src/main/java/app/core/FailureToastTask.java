/*
 * Reports a failed background request on the form activity. It resets the submit control to the
 * translated "create campaign" label with a false flag, then shows a long toast. Kind 0 prefixes a
 * connection error, and any other kind prefixes a failure to load tariffs. A null exception
 * message appears as the word null.
 */
package app.core;

import android.widget.Toast;

import com.dalvefen.mobile.NativeAdvertiserFormActivity;

public final class FailureToastTask implements Runnable {
    public final NativeAdvertiserFormActivity activity;
    public final Exception error;
    public final int kind;

    public FailureToastTask(NativeAdvertiserFormActivity activity, Exception error, int kind) {
        this.activity = activity;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            activity.setSubmitState(Localizer.translate(activity, "Создать кампанию"), false);
            Toast.makeText(activity, Localizer.translate(activity, "Ошибка соединения: ") + error.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        activity.setSubmitState(Localizer.translate(activity, "Создать кампанию"), false);
        Toast.makeText(activity, Localizer.translate(activity, "Не удалось загрузить тарифы: ") + error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
