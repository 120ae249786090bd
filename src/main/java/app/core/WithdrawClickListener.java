/*
 * Handles the withdrawal screen buttons by kind: closing the screen, reloading data, choosing a
 * currency, and submitting a payout. Submission reads the selected payment system, the amount and
 * the selected currency, then passes them to a BackgroundTask on the activity's executor.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.WithdrawActivity;

import java.util.ArrayList;

/** Click handlers for the withdrawal screen buttons. */
public final class WithdrawClickListener implements View.OnClickListener {
    public final int kind;
    public final WithdrawActivity activity;

    public WithdrawClickListener(WithdrawActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.loadData(true);
                return;
            case 2:
                ServerApi.showCurrencyDialog(activity);
                return;
            default:
                // A submit click is silently ignored while the screen is busy or before a csrf
                // token has been loaded.
                if (!activity.busy && !TextUtils.isEmpty(activity.csrf)) {
                    ArrayList<AccountData> systems = activity.paymentSystems;
                    int position = activity.systemSpinner.getSelectedItemPosition();
                    // The spinner position is bounds-checked against paymentSystems. A position of
                    // -1 with nothing selected, or one past a shorter list, gives null and leads
                    // to the toast.
                    AccountData account = position >= 0 && position < systems.size() ? systems.get(position) : null;
                    if (account == null || !account.enabled || !account.linked) {
                        Toast.makeText(activity, Localizer.translate(activity, "Выберите доступную систему с привязанными реквизитами."), Toast.LENGTH_SHORT).show();
                    } else {
                        // A decimal comma is turned into a point, so an entry of "1,5" is sent as
                        // "1.5". The amount is not parsed or range-checked here.
                        String amount = activity.amountInput.getText().toString().trim().replace(',', '.');
                        if (amount.isEmpty()) {
                            Toast.makeText(activity, Localizer.translate(activity, "Укажите сумму вывода."), Toast.LENGTH_SHORT).show();
                        } else {
                            activity.setBusy("Рассчитываем выплату…", true);
                            String selectedCurrency = ServerApi.getSelectedCurrency(activity);
                            activity.executor.execute(new BackgroundTask(activity, account, amount, selectedCurrency));
                        }
                    }
                }
        }
    }
}
