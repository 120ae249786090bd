/*
 * Handles taps on the list screen by kind. Kind 0 closes it, kind 1 asks it to reload, and any
 * other value opens the form activity. The form gets the list's own mode extra, so it opens in the
 * same mode as the list.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import com.dalvefen.mobile.NativeAdvertiserFormActivity;
import com.dalvefen.mobile.NativeAdvertiserListActivity;

public final class ListClickListener implements View.OnClickListener {
    public final int kind;
    public final NativeAdvertiserListActivity activity;

    public ListClickListener(NativeAdvertiserListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.reload();
                return;
            default:
                Intent i = new Intent(activity, NativeAdvertiserFormActivity.class);
                i.putExtra("mode", activity.mode);
                activity.startActivity(i);
        }
    }
}
