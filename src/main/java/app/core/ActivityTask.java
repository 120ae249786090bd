package app.core;

import com.dalvefen.mobile.LoginActivity;
import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.NativeAdvertiserListActivity;
import com.dalvefen.mobile.RegisterActivity;

/** One step of a screen, picked by mode; activity must be the screen that mode names. */
public final class ActivityTask implements Runnable {
    public final BaseActivity activity;
    public final int mode;

    public ActivityTask(BaseActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Modes 2 and 3 load off the UI thread; modes 1 and 4 re-enable a form after a failed request
     * and the default mode closes the social sign-in screen, all on the UI thread.
     */
    @Override public final void run() {
        switch (mode) {
            // Modes 1 and 4 show the same connection error text; only the screen class and the
            // method that re-enables its form differ.
            case 1:
                ((LoginActivity) activity).setBusy("Не удалось подключиться к серверу", false);
                return;
            case 2: {
                ModerationActivity moderation = (ModerationActivity) activity;
                // UiTask 8 loads the queue chosen in the spinner once the summary allows it.
                try {
                    BaseSettings settings = ServerApi.fetchModerationSummary();
                    moderation.runOnUiThread(new UiTask(moderation, settings, 8));
                } catch (Exception e) {
                    moderation.runOnUiThread(new ModerationErrorTask(moderation, e, 1));
                }
                return;
            }
            case 3: {
                NativeAdvertiserListActivity list = (NativeAdvertiserListActivity) activity;
                try {
                    // The list's own mode is read on this worker thread and picks which campaigns
                    // are fetched.
                    CampaignInfo info = ServerApi.fetchCampaigns(list.mode);
                    list.runOnUiThread(new UiTask(list, info, 11));
                } catch (Exception e) {
                    // Unlike mode 2, a failure goes to a UiTask (12) that carries the exception.
                    list.runOnUiThread(new UiTask(list, e, 12));
                }
                return;
            }
            case 4:
                ((RegisterActivity) activity).setFormEnabled("Не удалось подключиться к серверу", false);
                return;
            // Any mode other than 1 to 4 lands here and closes the screen.
            default:
                activity.finish();
        }
    }
}
