package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.WithdrawActivity;

/**
 * Attaches the real positive-button handler after the dialog is shown, because the builder was
 * given a null listener so the dialog is not closed before validation.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int type;
    public final BaseActivity owner;
    public final AlertDialog dialog;
    public final EditText first;
    public final Object second;

    public DialogShowListener(BaseActivity activity, AlertDialog dialog, EditText value, Object data, int event) {
        this.type = event;
        this.owner = activity;
        this.dialog = dialog;
        this.first = value;
        this.second = data;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // 0 is the rejection reason for moderation, 1 is the email change in the profile, and any
        // other value is the withdrawal password.
        switch (type) {
            case 0:
                ModerationActivity moderationActivity = (ModerationActivity) owner;
                UserRecord user = (UserRecord) second;
                String[] moderationTabs = ModerationActivity.QUEUE_TYPES;
                // -1 is BUTTON_POSITIVE; getButton returns null until the dialog is shown.
                dialog.getButton(-1).setOnClickListener(new DialogClickListener2(moderationActivity, first, dialog, user, 0));
                return;
            case 1:
                ProfileActivity profileActivity = (ProfileActivity) owner;
                EditText input = (EditText) second;
                int idx = ProfileActivity.DEFAULT_FLAGS;
                // Here second holds the password field, not data; it goes to the four-argument
                // constructor, which sets type 2.
                dialog.getButton(-1).setOnClickListener(new DialogClickListener2(profileActivity, first, input, dialog));
                return;
            default:
                WithdrawActivity withdrawActivity = (WithdrawActivity) owner;
                AccountInfo root = (AccountInfo) second;
                int idx2 = WithdrawActivity.DEFAULT_MODE;
                dialog.getButton(-1).setOnClickListener(new DialogClickListener2(withdrawActivity, first, dialog, root, 3));
                return;
        }
    }
}
