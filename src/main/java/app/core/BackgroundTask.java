/*
 * Runs one of three jobs, picked by the mode that each constructor fixes: 0 sends a moderation
 * action, 1 applies a loaded profile to its screen, and 2 checks the config and asks for a
 * withdrawal preview. Each typed constructor stores its arguments in the shared Object fields
 * text, item and extra, and run() casts them back by mode, so what a field holds depends on mode.
 * Modes 0 and 2 call the server and post their outcome with runOnUiThread. Mode 1 posts nothing
 * and changes views directly, so that instance must be run on the UI thread.
 */
package app.core;

import android.view.View;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.WithdrawActivity;

// Фоновые запросы модерации и вывода средств, а также применение загруженного профиля.
public final class BackgroundTask implements Runnable {
    /**
     * text, item and extra are untyped slots whose meaning depends on mode; for example, text is
     * the action string in mode 0 but the AppConfig in mode 1.
     */
    public final Object extra;
    public final Object item;
    public final int mode;
    public final BaseActivity owner;
    public final Object text;

    /**
     * Mode 0: text holds the action name, item the user and extra the reason.
     */
    public BackgroundTask(ModerationActivity target, String action, UserRecord user, String reason) {
        this.mode = 0;
        this.owner = target;
        this.text = action;
        this.item = user;
        this.extra = reason;
    }

    /**
     * Mode 1: text holds the config, item the session and extra the profile state, and run() reads
     * them from the same slots.
     */
    public BackgroundTask(ProfileActivity target, AppConfig config, ProfileState state, AccountState session) {
        this.mode = 1;
        this.owner = target;
        this.text = config;
        this.extra = state;
        this.item = session;
    }

    /**
     * Mode 2: item holds the account, text the amount string and extra the currency string.
     */
    public BackgroundTask(WithdrawActivity target, AccountData data, String amount, String currency) {
        this.mode = 2;
        this.owner = target;
        this.item = data;
        this.text = amount;
        this.extra = currency;
    }

    @Override
    public void run() {
        // Any mode other than 0 or 1 takes the withdrawal branch.
        switch (this.mode) {
            case 0:
                ModerationActivity moderationActivity = (ModerationActivity) this.owner;
                String action = (String) this.text;
                UserRecord user = (UserRecord) this.item;
                String reason = (String) this.extra;
                try {
                    // The csrf the screen holds is sent with the request.
                    ListSettings result = ServerApi.moderate(action, user.type, user.id, reason, moderationActivity.csrf);
                    // The result goes to ModerationUiRunnable type 0, which stores the returned
                    // csrf and refreshes counters and queue.
                    moderationActivity.runOnUiThread(new ModerationUiRunnable(moderationActivity, result, 0));
                } catch (Exception e) {
                    // Any exception from the request is reported on the UI thread instead of
                    // ending the worker.
                    moderationActivity.runOnUiThread(new ModerationErrorTask(moderationActivity, e, 0));
                }
                return;
            case 1:
                ProfileActivity profileActivity = (ProfileActivity) this.owner;
                AppConfig permissions = (AppConfig) this.text;
                ProfileState data = (ProfileState) this.extra;
                AccountState session = (AccountState) this.item;
                // Settings are assigned first, so the two visibility updates that follow run after
                // the screen holds them.
                profileActivity.settings = permissions;
                ServerApi.updateNavVisibility(profileActivity);
                profileActivity.updateSectionVisibility();
                // The loading state is cleared before the authorization check, so it ends on both
                // the expired and the bound path.
                profileActivity.setLoading("", false);
                profileActivity.profile = data;
                // authorized == false means the session has expired; the profile is not bound and the
                // error status is not shown.
                if (!data.authorized) {
                    profileActivity.showSessionExpired();
                } else {
                    // The csrf and personal data are taken only while session.authorized is
                    // set.
                    if (session != null && session.authorized) {
                        profileActivity.csrf = session.csrf;
                        profileActivity.personalInfo = session.profile;
                    }
                    profileActivity.bindProfile();
                    // session.success decides the status line separately from session.authorized,
                    // so an authorized but unsuccessful session still shows its message.
                    if (session != null && session.success) {
                        profileActivity.statusView.setVisibility(View.GONE);
                    } else {
                        // Without a session a fixed message is shown; otherwise the message of
                        // the session is shown as the status text.
                        profileActivity.showStatus(session == null ? "Не удалось загрузить настройки профиля." : session.message, true);
                    }
                }
                return;
            default:
                WithdrawActivity withdrawActivity = (WithdrawActivity) this.owner;
                AccountData account = (AccountData) this.item;
                String amount = (String) this.text;
                String currency = (String) this.extra;
                try {
                    // The config is fetched again on each attempt, and the global withdraw flag is
                    // checked before the account's own feature.
                    AppConfig config = ServerApi.refreshConfig(withdrawActivity, true);
                    FeatureConfig feature = config.getFeature(account.code);
                    // A disabled global withdraw feature reports with mode 2 even when the
                    // account's feature is missing; only when it is on does a missing, hidden or
                    // withdraw-disabled feature report with mode 0.
                    if (!config.isFeatureEnabled("withdraw")) {
                        withdrawActivity.runOnUiThread(new WithdrawResultTask(withdrawActivity, config, 2));
                    } else if (feature == null || !feature.visible || !feature.withdrawEnabled) {
                        withdrawActivity.runOnUiThread(new WithdrawResultTask(withdrawActivity, config, 0));
                    } else {
                        // The preview is requested only when both checks pass, with the screen's
                        // csrf, the account code and the raw amount and currency strings.
                        AccountInfo withdrawResult = ServerApi.previewWithdraw(withdrawActivity.csrf, account.code, amount, currency);
                        withdrawActivity.runOnUiThread(new UiTask(withdrawActivity, withdrawResult, 25));
                    }
                    return;
                } catch (Exception e) {
                    // Failures from the config fetch, getFeature or the preview all end here, and
                    // unlike the moderation branch the exception is not passed on.
                    withdrawActivity.runOnUiThread(new WithdrawErrorTask(withdrawActivity, 0));
                    return;
                }
        }
    }
}
