/*
 * Attaches the password-change validator to the dialog's positive button once the dialog is shown,
 * passing along the three input fields and the profile screen.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dalvefen.mobile.ProfileActivity;

/**
 * Because the button's listener is replaced after show, a press runs PasswordChangeClickListener
 * instead of the dialog's default dismissing handler, so invalid input keeps the dialog open.
 */
public final class PasswordDialogShowListener implements DialogInterface.OnShowListener {

    public final ProfileActivity activity;

    public final AlertDialog dialog;

    public final EditText currentPassword;

    public final EditText newPassword;

    public final EditText confirmPassword;

    /**
     * The argument order here matches PasswordChangeClickListener's constructor: dialog, the three
     * fields, then the activity.
     */
    public PasswordDialogShowListener(final AlertDialog dialog, final EditText currentPassword, final EditText newPassword, final EditText confirmPassword, final ProfileActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        // getButton(BUTTON_POSITIVE) returns null before show(), hence onShow.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PasswordChangeClickListener(this.dialog, this.currentPassword, this.newPassword, this.confirmPassword, this.activity));
    }
}
