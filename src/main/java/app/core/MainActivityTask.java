/*
 * Background and follow-up tasks for the main screen. Kind 0 fetches version info and posts UiTask
 * kind 5, ignoring errors. Kind 1 sends a logout and posts UiTask kind 6 on success, or this class
 * with kind 2 on failure. Kind 2 runs on the UI thread; it clears busy, re-enables actions and
 * shows a logout-failure status.
 */
package app.core;

import com.dalvefen.mobile.MainActivity;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final void run() {
        if (kind == 0) {
            try { WalletInfo info = ServerApi.fetchVersion(); activity.runOnUiThread(new UiTask(activity, info, 5)); }
            catch (Exception ignored) {}
            return;
        }
        if (kind == 1) {
            try { SessionState result = ServerApi.authenticate(activity, "action=logout", false); activity.runOnUiThread(new UiTask(activity, result, 6)); }
            catch (Exception e) { activity.runOnUiThread(new MainActivityTask(activity, 2)); }
            return;
        }
        activity.busy = false;
        activity.setActionsEnabled(true);
        activity.showStatus("Не удалось выйти. Проверьте подключение к сети.", true, false);
    }
}
