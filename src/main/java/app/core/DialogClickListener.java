/*
 * Handles the positive button of two confirmation dialogs. Kind 0 starts logout on the main
 * screen; any other kind sends a PIN request from the wallets screen.
 */
package app.core;

import android.content.DialogInterface;

import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.WalletsActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;
    public final int kind;

    public DialogClickListener(BaseActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            MainActivity mainActivity = (MainActivity) activity;
            // The busy flag stops a second logout from a double tap. It is set and actions are
            // disabled before the background task is queued, and MainActivityTask kind 2 resets
            // both on failure.
            if (!mainActivity.busy) {
                mainActivity.busy = true;
                mainActivity.setActionsEnabled(false);
                mainActivity.showStatus("Выходим из аккаунта…", false, false);
                mainActivity.executor.execute(new MainActivityTask(mainActivity, 1));
            }
            return;
        }
        WalletsActivity wallets = (WalletsActivity) activity;
        PinRequestTask request = new PinRequestTask(wallets, 2);
        // The PinRequestTask is wrapped in UiTask kind 23 and run on the wallets executor only
        // when that screen is not already busy.
        if (!wallets.busy) { wallets.setBusy("Отправляем PIN…", true); wallets.executor.execute(new UiTask(wallets, request, 23)); }
    }
}
