/*
 * Runs one of several login, main-screen, advertiser-list and withdraw steps, chosen by the kind
 * given at construction; first and second carry that step's inputs and are cast to the types the
 * step expects. Kinds 0 and 4 call the server and hand their outcome back through runOnUiThread.
 * The other kinds change views and activity fields directly, so they must run on the UI thread.
 * The context must be the activity subclass each kind casts to, or run throws ClassCastException.
 * Withdraw submission (kind 4) reads the csrf that the default kind stores.
 */
package app.core;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.LoginActivity;
import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.NativeAdvertiserListActivity;
import com.dalvefen.mobile.WithdrawActivity;

/** Универсальный обработчик: выполняемое действие выбирается по индексу. */
public final class ActionRunnable implements Runnable {
    /**
     * Owning activity; each kind casts it to its own subclass before use.
     */
    public final BaseActivity context;
    public final Object first;
    public final Object second;
    /**
     * Selects the branch in run: 0 login, 1 main-screen config, 2 advertiser action result, 3
     * advertiser connection failure, 4 withdraw submission; any other value takes the
     * withdraw-info branch.
     */
    public final int kind;

    public ActionRunnable(BaseActivity context, Object first, Object second, int kind) {
        this.context = context;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) context;
                String login = (String) first;
                String password = (String) second;
                try {
                    // Both credentials pass through ServerApi.urlEncode before being joined into
                    // the form body, so an & or = typed in a password stays inside its own field.
                    String body = "action=login&login=" + ServerApi.urlEncode(login) + "&password=" + ServerApi.urlEncode(password);
                    SessionState session = ServerApi.authenticate(loginActivity, body, false);
                    // Authentication can run twice: a first call reporting deviceRebindRequired is repeated
                    // with the flag set to true, and only the second result reaches the UI.
                    if (session.deviceRebindRequired) session = ServerApi.authenticate(loginActivity, body, true);
                    // UiTask kind 2 receives the final session on the UI thread.
                    loginActivity.runOnUiThread(new UiTask(loginActivity, session, 2));
                } catch (Exception e) {
                    // Any failure, including one thrown by either authenticate call, is reported
                    // through ActivityTask kind 1 without the exception details.
                    loginActivity.runOnUiThread(new ActivityTask(loginActivity, 1));
                }
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) context;
                AppConfig config = (AppConfig) first;
                ProfileState state = (ProfileState) second;
                // Clearing busy lets the main screen's click handlers, which check it, act again
                // once the profile is bound.
                mainActivity.busy = false;
                // The new config replaces access, which MainClickListener kinds 4 and 8 consult
                // before opening login or registration.
                mainActivity.access = config;
                ServerApi.updateNavVisibility(mainActivity);
                mainActivity.bindProfile(state);
                mainActivity.setActionsEnabled(true);
                break;
            case 2:
                NativeAdvertiserListActivity listActivity = (NativeAdvertiserListActivity) context;
                ProfileFlags flags = (ProfileFlags) first;
                View card = (View) second;
                // The toast stays long when the action did not succeed, so the message stays
                // readable while the card is re-enabled.
                Toast.makeText(listActivity, flags.message, flags.success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                // An unauthorized result closes the screen; a successful one reloads the list;
                // otherwise only the card is re-enabled.
                if (!flags.authorized) listActivity.finish();
                else if (flags.success) listActivity.reload();
                else NativeAdvertiserListActivity.setCardEnabled(card, true);
                break;
            case 3:
                NativeAdvertiserListActivity failedListActivity = (NativeAdvertiserListActivity) context;
                View failedCard = (View) first;
                Exception exception = (Exception) second;
                // The card is re-enabled before the toast so the user can retry. The exception
                // message is appended after the translated prefix, and a null message appears as
                // the text null.
                NativeAdvertiserListActivity.setCardEnabled(failedCard, true);
                Toast.makeText(failedListActivity, Localizer.translate(failedListActivity, "Ошибка соединения: ") + exception.getMessage(), Toast.LENGTH_LONG).show();
                break;
            case 4:
                WithdrawActivity withdrawActivity = (WithdrawActivity) context;
                String confirmationToken = (String) first;
                String withdrawPassword = (String) second;
                try {
                    // The csrf comes from the activity field set by the default branch,
                    // so that branch must have run first.
                    StatusHolder response = ServerApi.createWithdraw(withdrawActivity.csrf, confirmationToken, withdrawPassword);
                    // UiTask kind 26 handles the server response on the UI thread; any exception
                    // goes to WithdrawErrorTask kind 1 instead.
                    withdrawActivity.runOnUiThread(new UiTask(withdrawActivity, response, 26));
                } catch (Exception e) {
                    withdrawActivity.runOnUiThread(new WithdrawErrorTask(withdrawActivity, 1));
                }
                break;
            default:
                WithdrawActivity withdraw = (WithdrawActivity) context;
                AppConfig access = (AppConfig) first;
                FilterSettings info = (FilterSettings) second;
                // The config, navigation and busy state are updated before the authorization
                // check, so even an expired session leaves the screen idle.
                withdraw.config = access;
                ServerApi.updateNavVisibility(withdraw);
                withdraw.setBusy("", false);
                if (!info.authorized) {
                    // An unauthorized reply shows a status message, opens the login screen and
                    // closes this one.
                    withdraw.showStatus("Сессия завершена. Войдите заново.", true);
                    withdraw.startActivity(new Intent(withdraw, LoginActivity.class));
                    withdraw.finish();
                } else if (!info.success) {
                    withdraw.showStatus(info.message, true);
                } else {
                    // On success the info and its csrf are kept; kind 4 later sends that csrf with
                    // the withdraw request.
                    withdraw.withdrawInfo = info;
                    withdraw.csrf = info.csrf;
                    // A rate of zero or less counts as absent and is not saved. A positive rate is
                    // stored with the rate_source already saved in the currency preferences (empty
                    // if none) and the current time in milliseconds.
                    if (info.usdRubRate > 0d) {
                        ServerApi.saveUsdRubRate(withdraw, info.usdRubRate, withdraw.getSharedPreferences("dalvefen_currency", WithdrawActivity.MODE_PRIVATE).getString("rate_source", ""), System.currentTimeMillis());
                    }
                    withdraw.renderWithdrawInfo();
                    // The status line is hidden only on success; both error branches leave it
                    // showing.
                    withdraw.statusText.setVisibility(View.GONE);
                }
                break;
        }
    }
}
