/*
 * Runs the first load of six screens and the failure steps of three of them. A load mode runs on a
 * worker thread: it refreshes the remote config, in most modes checks that screen's feature flag,
 * fetches the screen's data and posts exactly one step through runOnUiThread. On an exception, the
 * history, profile and wallets loads post a new HistoryLoadTask with the same context and force in
 * mode 1, 7 or 8. Those failure modes change views, so they must run on the UI thread, while the
 * load modes block on network calls and must stay off it.
 */
package app.core;

import android.view.View;

import com.dalvefen.mobile.HistoryActivity;
import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.SocialProfilesActivity;
import com.dalvefen.mobile.WalletsActivity;
import com.dalvefen.mobile.WithdrawActivity;

/** First load of a screen, picked by mode; context must be the screen that mode names. */
public final class HistoryLoadTask implements Runnable {
    public final BaseActivity context;
    /** Passed to refreshConfig, so a refresh asked for by the user skips the cached config. */
    public final boolean force;
    public final int mode;

    /**
     * One class serves both the worker load and its UI failure step, so a load passes its own
     * context and force on to the failure instance it posts.
     */
    public HistoryLoadTask(BaseActivity context, boolean force, int mode) {
        this.context = context;
        this.force = force;
        this.mode = mode;
    }

    /**
     * Modes 0 (history), 2 (dashboard), 3 (profile), 4 (social profiles), 5 (wallets) and 6
     * (withdraw) load off the UI thread and post exactly one UI step; modes 1, 7 and 8 are the UI
     * steps for a failed history, profile and wallets load.
     */
    @Override public final void run() {
        // Any mode outside 0 to 7 reaches the default branch, the wallets failure step (mode 8).
        switch (mode) {
            case 0: {
                HistoryActivity activity = (HistoryActivity) context;
                try {
                    AppConfig config = ServerApi.refreshConfig(activity, force);
                    // A disabled history posts UiTask mode 0 with only the config, so history.php
                    // is never called; otherwise fetchHistory runs here on the worker thread, as
                    // the constructor argument.
                    if (!config.isFeatureEnabled("history")) activity.runOnUiThread(new UiTask(activity, config, 0));
                    else activity.runOnUiThread(new UiTask(activity, config, ServerApi.fetchHistory()));
                } catch (Exception e) {
                    // An exception from either the config refresh or fetchHistory ends in mode 1.
                    activity.runOnUiThread(new HistoryLoadTask(activity, force, 1));
                }
                return;
            }
            case 1: {
                HistoryActivity activity = (HistoryActivity) context;
                // Clearing loading and re-enabling the refresh button let the user start another
                // load.
                activity.loading = false;
                activity.refreshButton.setEnabled(true);
                activity.statusText.setVisibility(View.VISIBLE);
                activity.statusText.setText(Localizer.translate(activity, "Не удалось загрузить историю. Проверьте интернет и серверный файл history.php."));
                activity.emptyState.setVisibility(View.VISIBLE);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) context;
                // Without a fresh config the stored or default one goes to the failure step.
                AppConfig config = ServerApi.getRemoteConfig(activity);
                try {
                    config = ServerApi.refreshConfig(activity, force);
                    ProfileState state = ServerApi.fetchExtensionState();
                    // Both calls must succeed before ActionRunnable mode 1 is posted. If
                    // fetchExtensionState throws, config already holds the refreshed value, so the
                    // failure step gets that and not the stored one.
                    activity.runOnUiThread(new ActionRunnable(activity, config, state, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new UiTask(activity, config, 3));
                }
                return;
            }
            case 3: {
                ProfileActivity activity = (ProfileActivity) context;
                try {
                    AppConfig config = ServerApi.refreshConfig(activity, force);
                    if (!config.isFeatureEnabled("profile")) {
                        // The early return keeps a disabled profile from fetching extension state
                        // or profile data.
                        activity.runOnUiThread(new UiTask(activity, config, 14));
                        return;
                    }
                    ProfileState state = ServerApi.fetchExtensionState();
                    // A failed profile.php call leaves the session null, which BackgroundTask
                    // reports on its own.
                    AccountState session = null;
                    // The inner catch keeps a profile.php failure out of the outer catch, so the
                    // screen still gets its config and extension state.
                    try { session = ServerApi.fetchProfile("GET", null); }
                    catch (Exception ignored) {}
                    activity.runOnUiThread(new BackgroundTask(activity, config, state, session));
                } catch (Exception e) {
                    // Mode 7 is reached by a failed config refresh or extension-state fetch, never
                    // by profile.php.
                    activity.runOnUiThread(new HistoryLoadTask(activity, force, 7));
                }
                return;
            }
            case 4: {
                SocialProfilesActivity activity = (SocialProfilesActivity) context;
                try {
                    AppConfig config = ServerApi.refreshConfig(activity, force);
                    // fetchSocialProfiles runs here on the worker thread, before
                    // SocialProfilesUpdater mode 0 is built.
                    if (!config.isFeatureEnabled("social_profiles")) activity.runOnUiThread(new UiTask(activity, config, 20));
                    else activity.runOnUiThread(new SocialProfilesUpdater(activity, config, ServerApi.fetchSocialProfiles(), 0));
                } catch (Exception e) {
                    // The social profiles failure goes to SocialProfilesLoader mode 0 and not to a
                    // mode of this class.
                    activity.runOnUiThread(new SocialProfilesLoader(activity, 0));
                }
                return;
            }
            case 5: {
                WalletsActivity activity = (WalletsActivity) context;
                try {
                    AppConfig config = ServerApi.refreshConfig(activity, force);
                    // WalletsLoadTask reports a disabled section itself and then reads no session.
                    AccountState session = config.isFeatureEnabled("wallets") ? ServerApi.fetchProfile("GET", null) : null;
                    activity.runOnUiThread(new WalletsLoadTask(activity, config, session, 0));
                } catch (Exception e) {
                    // A failed config refresh or profile fetch posts mode 8, which the default
                    // branch handles.
                    activity.runOnUiThread(new HistoryLoadTask(activity, force, 8));
                }
                return;
            }
            case 6: {
                WithdrawActivity activity = (WithdrawActivity) context;
                try {
                    AppConfig config = ServerApi.refreshConfig(activity, force);
                    // A disabled withdraw section posts WithdrawResultTask mode 2; otherwise the
                    // reply of fetchWithdrawInfo goes to ActionRunnable mode 5, the class the
                    // dashboard uses with mode 1.
                    if (!config.isFeatureEnabled("withdraw")) activity.runOnUiThread(new WithdrawResultTask(activity, config, 2));
                    else activity.runOnUiThread(new ActionRunnable(activity, config, ServerApi.fetchWithdrawInfo(), 5));
                } catch (Exception e) {
                    activity.runOnUiThread(new WithdrawErrorTask(activity, 2));
                }
                return;
            }
            case 7: {
                ProfileActivity activity = (ProfileActivity) context;
                // The empty message turns off the loading state before the error is shown with the
                // flag set to true, which SubmitTask also passes for failures.
                activity.setLoading("", false);
                activity.showStatus("Не удалось загрузить профиль. Проверьте интернет и файл profile.php.", true);
                return;
            }
            default: {
                // Mirrors mode 7 for wallets, with setBusy in place of setLoading.
                WalletsActivity activity = (WalletsActivity) context;
                activity.setBusy("", false);
                activity.showStatus("Не удалось загрузить реквизиты. Проверьте файл profile.php.", true);
            }
        }
    }
}
