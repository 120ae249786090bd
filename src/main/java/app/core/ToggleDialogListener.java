/*
 * Confirms a dialog choice for one campaign row by calling the list activity's runAction with a
 * zero amount and the advertising target. Kind 0 sends the toggle action, and any other kind sends
 * moderate. The row view is passed through unchanged.
 */
package app.core;

import android.content.DialogInterface;
import android.view.View;

import com.dalvefen.mobile.NativeAdvertiserListActivity;

public final class ToggleDialogListener implements DialogInterface.OnClickListener {
    public final NativeAdvertiserListActivity activity;
    public final CampaignItem campaign;
    public final View row;
    public final int kind;

    public ToggleDialogListener(NativeAdvertiserListActivity activity, CampaignItem campaign, View row, int kind) {
        this.activity = activity;
        this.campaign = campaign;
        this.row = row;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            activity.runAction(campaign, "toggle", 0.0, "advertising", row);
            return;
        }
        activity.runAction(campaign, "moderate", 0.0, "advertising", row);
    }
}
