/*
 * Dispatches clicks on the wallets screen by kind. The actions are closing the screen, reloading
 * payment details, requesting a PIN by email, opening the withdrawal screen, or opening the edit
 * dialog for one of four payment systems. Actions gated by an admin feature show a toast instead
 * when that feature is off, as read from the activity's current config.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.WalletsActivity;
import com.dalvefen.mobile.WithdrawActivity;

/** Click handlers for the wallets screen buttons. */
public final class WalletsClickListener implements View.OnClickListener {
    public final int kind;
    public final WalletsActivity activity;

    public WalletsClickListener(WalletsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }


    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                // A click while activity.busy is set is ignored. Otherwise the busy state is set
                // first, and only then is the HistoryLoadTask handed to the executor.
                if (!activity.busy) {
                    activity.setBusy("Загружаем реквизиты…", true);
                    activity.executor.execute(new HistoryLoadTask(activity, true, 5));
                }
                return;
            case 2:
                // The PIN request needs both the wallets feature enabled and at least one visible
                // payment row. If either is missing, the same disabled-section toast is shown.
                if (activity.config.isFeatureEnabled("wallets") && activity.isAnyRowVisible()) {
                    // The csrf is set by the last wallets load, so an empty token means the
                    // page has to be reloaded first.
                    if (TextUtils.isEmpty(activity.csrf)) {
                        Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите страницу"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The PIN is sent through DialogClickListener kind 1 only when the
                        // positive button is pressed. The negative button has no listener and just
                        // dismisses the dialog.
                        new AlertDialog.Builder(activity)
                                .setTitle(Localizer.translate(activity, "Отправить PIN на email?"))
                                .setMessage(Localizer.translate(activity, "PIN действует 60 минут и используется для безопасной смены платёжных реквизитов."))
                                .setNegativeButton(Localizer.translate(activity, "Отмена"), null)
                                .setPositiveButton(Localizer.translate(activity, "Отправить"), new DialogClickListener(activity, 1))
                                .show();
                    }
                } else {
                    Toast.makeText(activity, Localizer.translate(activity, "Раздел финансов отключён администратором."), Toast.LENGTH_SHORT).show();
                }
                return;
            case 3:
                // Withdrawal is gated only by the withdraw feature flag, not by the wallets flag
                // or the csrf token.
                if (!activity.config.isFeatureEnabled("withdraw")) {
                    Toast.makeText(activity, Localizer.translate(activity, "Вывод средств отключён администратором."), Toast.LENGTH_SHORT).show();
                } else {
                    activity.startActivity(new Intent(activity, WithdrawActivity.class));
                }
                return;
            case 4:
                // Each editor gets its prefill from its system's walletInfo field (yoomoneyWallet,
                // faucetpayWallet, azvoxWallet or voletWallet), paired with its system key.
                // While walletInfo is not loaded yet, the prefill is an empty string.
                activity.showEditDialog("yoomoney", "YooMoney", activity.walletInfo != null ? activity.walletInfo.yoomoneyWallet : "", "Номер счёта: от 12 до 16 цифр, обычно начинается с 41001");
                return;
            case 5:
                // Follows the same pattern as the YooMoney editor, with the FaucetPay prefill and
                // a hint describing the USDT address.
                activity.showEditDialog("faucetpay", "FaucetPay USDT", activity.walletInfo != null ? activity.walletInfo.faucetpayWallet : "", "USDT-адрес, привязанный к аккаунту FaucetPay");
                return;
            case 6:
                activity.showEditDialog("azvox", "Azvox", activity.walletInfo != null ? activity.walletInfo.azvoxWallet : "", "Формат: W и до 10 цифр");
                return;
            default:
                // Any kind above 6 opens the Volet editor, so an unknown kind still opens a
                // dialog.
                activity.showEditDialog("volet", "Volet", activity.walletInfo != null ? activity.walletInfo.voletWallet : "", "Введите email Volet");
        }
    }
}
