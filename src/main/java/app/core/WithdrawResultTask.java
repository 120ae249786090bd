/*
 * Applies a fresh AppConfig to the withdraw screen. In both branches it stores the config,
 * refreshes navigation visibility and clears the busy state before showing anything. Kind 0
 * re-renders the withdraw info and reports that the payment system was disabled and the list
 * refreshed. Any other kind shows the unavailable view.
 */
package app.core;

import com.dalvefen.mobile.WithdrawActivity;

public final class WithdrawResultTask implements Runnable {
    public final int kind;
    public final WithdrawActivity activity;
    public final AppConfig config;

    public WithdrawResultTask(WithdrawActivity activity, AppConfig config, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.config = config;
                ServerApi.updateNavVisibility(activity);
                activity.setBusy("", false);
                activity.renderWithdrawInfo();
                activity.showStatus("Эта платёжная система отключена администратором. Список обновлён.", true);
                return;
            default:
                activity.config = config;
                ServerApi.updateNavVisibility(activity);
                activity.setBusy("", false);
                // An empty status message falls back to a fixed text saying withdrawal was
                // disabled by the administrator.
                activity.showUnavailable(config.getStatusMessage().isEmpty()
                        ? "Вывод средств отключён администратором."
                        : config.getStatusMessage());
        }
    }
}
