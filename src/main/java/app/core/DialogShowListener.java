/*
 * Attaches the confirm-button listener once a dialog is shown. The listener replaces the builder's
 * default click, which would dismiss the dialog, so DialogClickListener2 can check the input first
 * and keep the dialog open. type picks the screen and the DialogClickListener2 form; second holds
 * the per-type value: the user for type 0, the password field for type 1, and the AccountInfo for
 * any other type.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.WithdrawActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int type;
    public final BaseActivity owner;
    public final AlertDialog dialog;
    public final EditText input;
    public final Object second;

    public DialogShowListener(BaseActivity activity, AlertDialog dialog, EditText input, Object extra, int type) {
        this.type = type;
        this.owner = activity;
        this.dialog = dialog;
        this.input = input;
        this.second = extra;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        switch (type) {
            case 0:
                ModerationActivity moderationActivity = (ModerationActivity) owner;
                UserRecord user = (UserRecord) second;
                // getButton returns null until the dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener2(moderationActivity, input, dialog, user, 0));
                return;
            case 1:
                ProfileActivity profileActivity = (ProfileActivity) owner;
                EditText passwordInput = (EditText) second;
                // Uses the four-argument constructor, which sets type 2 in DialogClickListener2.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener2(profileActivity, input, passwordInput, dialog));
                return;
            default:
                WithdrawActivity withdrawActivity = (WithdrawActivity) owner;
                AccountInfo root = (AccountInfo) second;
                // Type 3 selects the password branch there; input is the password field and root
                // carries the token in login.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener2(withdrawActivity, input, dialog, root, 3));
                return;
        }
    }
}
