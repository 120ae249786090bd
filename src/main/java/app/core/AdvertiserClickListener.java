/*
 * Routes taps on an advertiser screen by the kind fixed at construction. Kind 0 closes the screen,
 * kinds 1 and 3 open the form activity, and kind 2 or any other value opens the list activity.
 * Each started screen gets a mode extra: serf for kinds 1 and 2, youtube for kind 3 and the
 * default branch.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import com.dalvefen.mobile.AdvertiserActivity;
import com.dalvefen.mobile.NativeAdvertiserFormActivity;
import com.dalvefen.mobile.NativeAdvertiserListActivity;

public final class AdvertiserClickListener implements View.OnClickListener {
    public final AdvertiserActivity activity;
    public final int kind;

    public AdvertiserClickListener(AdvertiserActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                Intent i = new Intent(activity, NativeAdvertiserFormActivity.class);
                i.putExtra("mode", "serf");
                activity.startActivity(i);
                return;
            case 2:
                Intent j = new Intent(activity, NativeAdvertiserListActivity.class);
                j.putExtra("mode", "serf");
                activity.startActivity(j);
                return;
            case 3:
                Intent k = new Intent(activity, NativeAdvertiserFormActivity.class);
                k.putExtra("mode", "youtube");
                activity.startActivity(k);
                return;
            // Default also catches kind 4, negative values and any unexpected number, so such a
            // tap opens the youtube list rather than doing nothing.
            default:
                Intent l = new Intent(activity, NativeAdvertiserListActivity.class);
                l.putExtra("mode", "youtube");
                activity.startActivity(l);
        }
    }
}
