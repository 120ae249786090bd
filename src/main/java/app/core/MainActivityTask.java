package app.core;

import com.dalvefen.mobile.MainActivity;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * Kinds 0 and 1 run network calls off the UI thread; other kinds restore the UI after a failed
     * logout.
     */
    @Override public final void run() {
        if (kind == 0) {
            MainActivity act1 = activity;
            try { WalletInfo info = ServerApi.fetchVersion(); act1.runOnUiThread(new UiTask(act1, info, 5)); }
            catch (Exception ignored) {}
            return;
        }
        if (kind == 1) {
            MainActivity act2 = activity;
            try { SessionState result = ServerApi.authenticate(act2, "action=logout", false); act2.runOnUiThread(new UiTask(act2, result, 6)); }
            catch (Exception e) { act2.runOnUiThread(new MainActivityTask(act2, 2)); }
            return;
        }
        MainActivity act3 = activity;
        // Busy and action state are restored so the user can retry logout.
        act3.busy = false;
        act3.setActionsEnabled(true);
        act3.showStatus("Не удалось выйти. Проверьте подключение к сети.", true, false);
    }
}
