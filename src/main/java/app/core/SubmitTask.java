package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.ProfileActivity;

/**
 * Runs one profile request for ProfileActivity.submitAction off the UI thread (kind 0), then reports
 * the outcome on the UI thread: kind 1 with the result, any other kind after a failure.
 */
public final class SubmitTask implements Runnable {
    public final ProfileActivity activity;
    public final ResultLoader task;
    public final boolean requiresResume;
    public final AccountState result;
    public final int kind;

    public SubmitTask(ProfileActivity activity, ResultLoader task, boolean requiresResume) {
        // Starts at the request step, kind 0, with no result yet.
        this(activity, task, requiresResume, null, 0);
    }

    public SubmitTask(ProfileActivity activity, ResultLoader task, boolean requiresResume, AccountState result, int kind) {
        this.activity = activity;
        this.task = task;
        this.requiresResume = requiresResume;
        this.result = result;
        this.kind = kind;
    }

    @Override public final void run() {
        if (kind == 0) {
            try {
                AccountState state = task.run();
                // The result travels in a new instance posted to the UI thread; no field of an
                // instance changes after construction.
                activity.runOnUiThread(new SubmitTask(activity, task, requiresResume, state, 1));
            } catch (Exception e) {
                activity.runOnUiThread(new SubmitTask(activity, task, requiresResume, null, 2));
            }
            return;
        }
        // Loading is cleared first for every outcome, so the form can be used again.
        activity.setLoading("", false);
        if (kind != 1) {
            // A failed PinRequestTask gets its own text that names the site's SMTP.
            activity.showStatus(task instanceof PinRequestTask ? "Не удалось отправить PIN. Проверьте интернет и SMTP сайта." : "Не удалось выполнить действие. Проверьте интернет.", true);
            return;
        }
        AccountState state = result;
        // A change that ends the session (the password change) asks the user to sign in again;
        // the dialog's button opens LoginActivity with a cleared task.
        if (state.success && state.reauthRequired) {
            activity.showStatus(state.message, false);
            // Not cancelable, so the positive button is the only way out of the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(Localizer.translate(activity, "Пароль изменён"))
                    .setMessage(Localizer.translate(activity, "Вернитесь на главную и войдите в аккаунт заново."))
                    .setCancelable(false)
                    .setPositiveButton(Localizer.translate(activity, "Войти"), new ProfileDialogClickListener(activity, 2))
                    .show();
            return;
        }
        // A lost session is handled before success, whatever the message says.
        if (!state.authorized) {
            activity.showSessionExpired();
            return;
        }
        if (!state.success) {
            activity.showStatus(state.message, true);
            return;
        }
        Toast.makeText(activity, Localizer.translate(activity, state.message), Toast.LENGTH_SHORT).show();
        activity.statusView.setVisibility(View.GONE);
        // The profile is reloaded so the screen shows what the server now holds.
        if (requiresResume) activity.refreshProfile(false);
    }
}
