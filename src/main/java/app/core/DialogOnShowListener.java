/*
 * Once its AlertDialog is shown, gives the positive button a ModerationDialogClickListener with
 * action 5, which receives both the dialog and the activity.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Wires the positive button after show(), when getButton(AlertDialog.BUTTON_POSITIVE) is non-null.
 */
public final class DialogOnShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public final Activity activity;

    public DialogOnShowListener(final AlertDialog dialog, final Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        // setOnClickListener replaces any listener already on the button, so only this handler
        // runs when it is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ModerationDialogClickListener(dialog, this.activity, 5));
    }
}
