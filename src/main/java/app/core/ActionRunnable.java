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
     * Which of context, first and second are read, and as what type, depends on kind; a mismatched
     * pair throws ClassCastException in run().
     */
    public final BaseActivity context;
    public final Object first;
    public final Object second;
    public final int kind;

    public ActionRunnable(BaseActivity context, Object first, Object second, int kind) {
        this.context = context;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    /**
     * Kinds 0 and 4 do network calls and must run off the UI thread; the other kinds touch views
     * and must run on it.
     */
    @Override public final void run() {
        switch (kind) {
            case 0:
                LoginActivity act1 = (LoginActivity) context;
                String login = (String) first;
                String password = (String) second;
                try {
                    String body = "action=login&login=" + ServerApi.urlEncode(login) + "&password=" + ServerApi.urlEncode(password);
                    SessionState session = ServerApi.authenticate(act1, body, false);
                    // Authentication can run twice: a first call reporting verified is repeated
                    // with the flag set to true, and only the second result reaches the UI.
                    if (session.verified) session = ServerApi.authenticate(act1, body, true);
                    final SessionState result = session;
                    // Any exception from encoding or either authenticate call is caught below, so
                    // the UI always gets exactly one follow-up task.
                    act1.runOnUiThread(new UiTask(act1, result, 2));
                } catch (Exception e) {
                    act1.runOnUiThread(new ActivityTask(act1, 1));
                }
                break;
            case 1:
                MainActivity act2 = (MainActivity) context;
                AppConfig config = (AppConfig) first;
                ProfileState state = (ProfileState) second;
                act2.busy = false;
                act2.access = config;
                ServerApi.updateNavVisibility(act2);
                act2.bindProfile(state);
                act2.setActionsEnabled(true);
                break;
            case 2:
                NativeAdvertiserListActivity act3 = (NativeAdvertiserListActivity) context;
                ProfileFlags flags = (ProfileFlags) first;
                View card = (View) second;
                // The toast stays long when the item is not active, so the login text stays
                // readable while the card is re-enabled.
                Toast.makeText(act3, flags.login, flags.active ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                // An unverified result closes the screen; an active one reloads the list;
                // otherwise only the card is re-enabled.
                if (!flags.verified) act3.finish();
                else if (flags.active) act3.reload();
                else NativeAdvertiserListActivity.setCardEnabled(card, true);
                break;
            case 3:
                NativeAdvertiserListActivity act4 = (NativeAdvertiserListActivity) context;
                View failedCard = (View) first;
                Exception exception = (Exception) second;
                // The card is re-enabled before the toast, so the user can retry even if building
                // the message fails.
                NativeAdvertiserListActivity.setCardEnabled(failedCard, true);
                Toast.makeText(act4, Localizer.translate(act4, "Ошибка соединения: ") + exception.getMessage(), Toast.LENGTH_LONG).show();
                break;
            case 4:
                WithdrawActivity withdrawCreate = (WithdrawActivity) context;
                String sum = (String) first;
                String account = (String) second;
                try {
                    // The payment system comes from the activity field set by the default branch,
                    // so that branch must have run first.
                    StatusHolder response = ServerApi.createWithdraw(withdrawCreate.selectedSystem, sum, account);
                    withdrawCreate.runOnUiThread(new UiTask(withdrawCreate, response, 26));
                } catch (Exception e) {
                    withdrawCreate.runOnUiThread(new WithdrawErrorTask(withdrawCreate, 1));
                }
                break;
            default:
                WithdrawActivity withdraw = (WithdrawActivity) context;
                AppConfig access = (AppConfig) first;
                FilterSettings info = (FilterSettings) second;
                withdraw.config = access;
                ServerApi.updateNavVisibility(withdraw);
                // Busy is cleared before branching, so every outcome, including the move to the
                // login screen, leaves the screen usable.
                withdraw.setBusy("", false);
                if (!info.enabled) {
                    withdraw.showStatus("Сессия завершена. Войдите заново.", true);
                    withdraw.startActivity(new Intent(withdraw, LoginActivity.class));
                    withdraw.finish();
                } else if (!info.active) {
                    withdraw.showStatus(info.keyword, true);
                } else {
                    withdraw.withdrawInfo = info;
                    withdraw.selectedSystem = info.sortOrder;
                    // A rate of zero or below is not saved, so a missing rate never overwrites a
                    // stored one.
                    if (info.rate > 0d) {
                        // The stored rate source is written back unchanged; an empty default is
                        // used when none was saved.
                        ServerApi.saveUsdRubRate(withdraw, info.rate, withdraw.getSharedPreferences("dalvefen_currency", WithdrawActivity.MODE_PRIVATE).getString("rate_source", ""), System.currentTimeMillis());
                    }
                    withdraw.renderWithdrawInfo();
                    withdraw.statusText.setVisibility(View.GONE);
                }
                break;
        }
    }
}
