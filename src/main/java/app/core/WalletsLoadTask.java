/*
 * Applies the result of a wallets request: kind 0 handles the initial page load and any other kind
 * handles the reply to a change. Both paths clear the busy state, store the new config and refresh
 * the buttons, then show exactly one outcome: a disabled section, an ended session, a server
 * error, or the applied wallet data. Only kind 0 updates the navigation and checks the wallets
 * feature flag.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.WalletsActivity;

/** Applies wallet data loaded in the background to the wallets screen. */
public final class WalletsLoadTask implements Runnable {
    public final int kind;
    public final WalletsActivity activity;
    public final AppConfig config;
    public final AccountState result;

    public WalletsLoadTask(WalletsActivity activity, AppConfig config, AccountState result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.config = config;
        this.result = result;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                activity.setBusy("", false);
                // Config is assigned before the checks because the feature check and the status
                // message below read it through activity.config.
                activity.config = config;
                ServerApi.updateNavVisibility(activity);
                activity.refreshButtons();
                // If the config's status message is empty, the default disabled-section text is
                // shown instead.
                if (!activity.config.isFeatureEnabled("wallets")) {
                    activity.showStatus(
                            activity.config.getStatusMessage().isEmpty()
                                    ? "Раздел финансов отключён администратором."
                                    : activity.config.getStatusMessage(),
                            true);
                } else if (!result.authorized) {
                    activity.showStatus("Сессия завершена. Войдите заново.", true);
                } else if (!result.success || result.profile == null) {
                    activity.showStatus(result.message, true);
                } else {
                    // The csrf field carries the token that the PIN button checks.
                    activity.csrf = result.csrf;
                    activity.walletInfo = result.profile;
                    activity.updateWalletInfo();
                    // If no payment row is visible, a notice that all systems are hidden is shown
                    // instead of hiding the status text.
                    if (activity.isAnyRowVisible()) {
                        activity.statusText.setVisibility(View.GONE);
                    } else {
                        activity.showStatus("Все платёжные системы скрыты в админке.", false);
                    }
                }
                return;
            default:
                activity.config = config;
                activity.setBusy("", false);
                activity.refreshButtons();
                if (!result.authorized) {
                    activity.showStatus("Сессия завершена. Войдите заново.", true);
                } else if (!result.success) {
                    activity.showStatus(result.message, true);
                } else {
                    // A change reply keeps the previous csrf and wallet data when it carries none,
                    // so a partial reply does not wipe the values already loaded.
                    if (!TextUtils.isEmpty(result.csrf)) activity.csrf = result.csrf;
                    if (result.profile != null) activity.walletInfo = result.profile;
                    activity.updateWalletInfo();
                    activity.statusText.setVisibility(View.GONE);
                    // On success, the message is shown to the user.
                    Toast.makeText(activity, Localizer.translate(activity, result.message), Toast.LENGTH_SHORT).show();
                }
        }
    }
}
