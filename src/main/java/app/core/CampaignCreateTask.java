/*
 * Submits a new campaign from the form activity. It picks the YouTube or serf server call by the
 * activity's mode string and passes the form's csrf token, texts, tariff seconds and switch
 * states. The result goes to the UI thread in a UiTask with code 10. Any exception, including one
 * raised while reading the switches, instead posts a FailureToastTask of kind 0, which restores
 * the submit button and shows a connection error.
 */
package app.core;

import com.dalvefen.mobile.NativeAdvertiserFormActivity;

public final class CampaignCreateTask implements Runnable {
    public final NativeAdvertiserFormActivity activity;
    public final String title;
    public final String description;
    public final String url;
    public final ViewTariff tariff;
    public final int trafficSource;

    public CampaignCreateTask(NativeAdvertiserFormActivity activity, String title, String description, String url, ViewTariff tariff, int trafficSource) {
        this.activity = activity;
        this.title = title;
        this.description = description;
        this.url = url;
        this.tariff = tariff;
        this.trafficSource = trafficSource;
    }

    @Override
    public void run() {
        try {
            // Any mode other than youtube, null included, takes the serf branch; calling equals on
            // the literal keeps a null mode from throwing.
            boolean isVideo = "youtube".equals(activity.mode);

            // The switches are read here on the worker thread. The YouTube call takes the traffic
            // source and the premium switch, and the serf call takes the active switch instead, so
            // trafficSource is ignored for serf.
            ProfileFlags result = isVideo ? ServerApi.createYoutubeCampaign(
                            activity.searchFilter.csrf,
                            title,
                            description,
                            url,
                            tariff.seconds,
                            trafficSource,
                            activity.vipSwitch.isChecked(),
                            activity.premiumSwitch.isChecked(),
                            activity.colorSwitch.isChecked())
                    : ServerApi.createSerfCampaign(
                            activity.searchFilter.csrf,
                            title,
                            description,
                            url,
                            tariff.seconds,
                            activity.vipSwitch.isChecked(),
                            activity.colorSwitch.isChecked(),
                            activity.activeSwitch.isChecked());
            activity.runOnUiThread(new UiTask(activity, result, 10));
        } catch (Exception e) {
            activity.runOnUiThread(new FailureToastTask(activity, e, 0));
        }
    }
}
