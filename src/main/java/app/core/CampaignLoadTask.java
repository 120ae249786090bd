/*
 * Runs one of two form-activity jobs by mode. Mode 0 only recalculates the price. Any other mode
 * fetches the advertiser config and posts it to the UI thread as UiTask code 9, or posts
 * FailureToastTask kind 1 on error.
 */
package app.core;

import com.dalvefen.mobile.NativeAdvertiserFormActivity;

public final class CampaignLoadTask implements Runnable {
    public final NativeAdvertiserFormActivity activity;
    public final int mode;

    public CampaignLoadTask(NativeAdvertiserFormActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            activity.updatePrice();
            return;
        }
        try {
            final SearchFilter config = ServerApi.fetchAdvertiserConfig();
            activity.runOnUiThread(new UiTask(activity, config, 9));
        } catch (Exception e) {
            activity.runOnUiThread(new FailureToastTask(activity, e, 1));
        }
    }
}
