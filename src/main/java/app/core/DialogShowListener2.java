/*
 * Wires the positive button of an AlertDialog, once it is shown, to a DialogClickListener3. The
 * kind chooses the owner activity type and how anchor, first and second are cast. Kind 0 serves
 * the campaign list, kind 1 the profile screen, and any other kind the wallets screen. The
 * listener is set on the button itself, which replaces the dialog's own button handler, so
 * pressing it no longer dismisses the dialog automatically.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalvefen.mobile.NativeAdvertiserListActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.WalletsActivity;

import java.util.Calendar;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final int kind;
    public final BaseActivity owner;
    public final View anchor;
    public final Object first;
    public final Object second;
    public final AlertDialog dialog;
    public final EditText input;

    public DialogShowListener2(int kind, BaseActivity owner, AlertDialog dialog, View anchor, EditText input, Object first, Object second) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.input = input;
        this.anchor = anchor;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button button;
        switch (kind) {
            case 0:
                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new DialogClickListener3(0, (NativeAdvertiserListActivity) owner, dialog, (RadioGroup) anchor, input, (CampaignItem) first, (View) second));
                return;
            case 1:
                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Kind 1 uses the constructor without a kind number and passes a boolean array and
                // a Calendar through first and second.
                button.setOnClickListener(new DialogClickListener3(((ProfileActivity) owner), input, (Spinner) anchor, (boolean[]) first, (Calendar) second, dialog));
                return;
        }
        // Reached for every kind except 0 and 1; the casts throw ClassCastException if owner or
        // the objects are not the wallets types.
        button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new DialogClickListener3(2, (WalletsActivity) owner, dialog, (EditText) anchor, input, (String) first, (String) second));
    }
}
