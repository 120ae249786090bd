/*
 * Handles the positive choice of the profile screen's confirmation dialogs by action code. Code 0
 * starts logout by queuing ProfileTask 3 on the executor, and 1 submits a PIN request. Any other
 * code opens the login screen and closes the profile.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalvefen.mobile.LoginActivity;
import com.dalvefen.mobile.ProfileActivity;

public final class ProfileDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;

    public final ProfileActivity activity;

    public ProfileDialogClickListener(final ProfileActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (action) {
            case 0: {
                // A busy activity drops the confirmation silently instead of queuing a second
                // task; the loading state is set before the task is queued.
                if (!activity.busy) {
                    activity.setLoading("Выходим из аккаунта…", true);
                    activity.executor.execute(new ProfileTask(activity, 3));
                }
                break;
            }
            case 1: {
                // PinRequestTask with mode 0 reads its csrf from this ProfileActivity.
                activity.submitAction("Отправляем PIN…", new PinRequestTask(activity, 0), true);
                break;
            }
            default: {
                // A new task with the old one cleared, so back cannot return to the profile.
                final Intent intent = new Intent(activity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
        }
    }
}
