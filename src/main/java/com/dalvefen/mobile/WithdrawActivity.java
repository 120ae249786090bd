/*
 * Drives the withdrawal screen: balance, per-payout limit, today's availability, a spinner of
 * payout systems, a preview button and a list of past requests. onCreate finds the views, attaches
 * listeners and calls loadData, which marks the screen busy and queues a HistoryLoadTask on a
 * single-thread executor. renderWithdrawInfo rebuilds the screen from withdrawInfo and filters its
 * systems through config into paymentSystems, whose order matches the spinner labels so that
 * updatePreview can map the selected position to an entry. setBusy and showUnavailable toggle the
 * controls; showUnavailable also clears withdrawInfo, csrf and the system list.
 */
package com.dalvefen.mobile;

import app.core.SpinnerSelectionListener;
import app.core.WithdrawClickListener;
import app.core.TransactionInfo;
import app.core.FilterSettings;
import app.core.AccountData;
import app.core.ServerApi;
import app.core.AppConfig;
import app.core.FeatureConfig;
import app.core.HistoryLoadTask;
import app.core.Localizer;
import app.core.BaseActivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WithdrawActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Loads run one at a time; onDestroy calls shutdownNow to interrupt running work and drop
     * queued work.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public FilterSettings withdrawInfo;
    public AppConfig config = ServerApi.defaultConfig();
    /**
     * Position i here is always the spinner label at position i; the list is cleared and refilled
     * on every render.
     */
    public final ArrayList<AccountData> paymentSystems = new ArrayList<>();
    /**
     * Emptied by showUnavailable together with withdrawInfo.
     */
    public String csrf = "";
    public boolean busy;
    public TextView balanceText;
    public TextView limitText;
    public TextView dailyStatusText;
    public TextView systemInfoText;
    public TextView currencyButton;
    public TextView confirmationStatusText;
    public TextView statusText;
    public EditText amountInput;
    public Spinner systemSpinner;
    public Button previewButton;
    public ImageButton refreshButton;
    public LinearLayout requestsContainer;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        ServerApi.setupBottomNav(this, "wallets");
        balanceText = findViewById(R.id.balanceValue);
        limitText = findViewById(R.id.limitValue);
        dailyStatusText = findViewById(R.id.dailyStatus);
        systemInfoText = findViewById(R.id.systemInfo);
        currencyButton = findViewById(R.id.currencyButton);
        confirmationStatusText = findViewById(R.id.confirmationStatus);
        statusText = findViewById(R.id.status);
        amountInput = findViewById(R.id.amountInput);
        systemSpinner = findViewById(R.id.systemSpinner);
        previewButton = findViewById(R.id.previewButton);
        refreshButton = findViewById(R.id.refreshButton);
        requestsContainer = findViewById(R.id.requestsContainer);
        // Each control gets its own listener index: 0 back, 1 refresh, 2 currency, 3 preview.
        findViewById(R.id.backButton).setOnClickListener(new WithdrawClickListener(this, 0));
        refreshButton.setOnClickListener(new WithdrawClickListener(this, 1));
        currencyButton.setOnClickListener(new WithdrawClickListener(this, 2));
        previewButton.setOnClickListener(new WithdrawClickListener(this, 3));
        systemSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 2));
        // Shows the selected currency at once; renderWithdrawInfo reads it again after each load.
        currencyButton.setText(ServerApi.getSelectedCurrency(this));
        // The first load passes manual as false.
        loadData(false);
    }

    /**
     * A call while busy is ignored, so repeated requests never queue extra tasks; manual is passed
     * through to the task.
     */
    public final void loadData(boolean manual) {
        if (busy) return;
        setBusy("Загружаем данные вывода…", true);
        executor.execute(new HistoryLoadTask(this, manual, 6));
    }

    public final void renderWithdrawInfo() {
        // Nothing is redrawn until withdrawal data exists.
        if (withdrawInfo == null) return;
        balanceText.setText(ServerApi.formatMoney(this, withdrawInfo.balanceRub));
        limitText.setText(Localizer.translate(this, "Лимит одной выплаты: ") + ServerApi.formatMoney(this, withdrawInfo.maxRub));
        if (withdrawInfo.canWithdrawNow) {
            dailyStatusText.setText(Localizer.translate(this, "Вывод доступен"));
            dailyStatusText.setTextColor(getColor(R.color.success));
        } else {
            // nextWithdrawAt is a seconds timestamp for the next allowed withdrawal and is shown
            // only while withdrawal is blocked.
            String next = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Localizer.getLocale(this))
                .format(new Date(withdrawInfo.nextWithdrawAt * 1000L));
            dailyStatusText.setText(Localizer.translate(this, "Следующий вывод: ") + next);
            dailyStatusText.setTextColor(getColor(R.color.danger));
        }
        currencyButton.setText(ServerApi.getSelectedCurrency(this));
        confirmationStatusText.setText(Localizer.translate(this, "Для подтверждения выплаты введите пароль от аккаунта Tallyhub. Код на email для обычного вывода не требуется."));
        confirmationStatusText.setTextColor(getColor(R.color.muted));
        // The position is saved before setAdapter replaces the items and is restored only if it is
        // still in range. For example, position 3 with two systems left keeps the adapter's
        // default selection.
        int selectedIndex = systemSpinner.getSelectedItemPosition();
        paymentSystems.clear();
        // Systems with no feature entry or a hidden feature are dropped, so positions here can
        // differ from those in withdrawInfo.systems.
        for (AccountData data : withdrawInfo.systems) {
            FeatureConfig feature = config.getFeature(data.code);
            if (feature != null && feature.visible) {
                // A system is offered as available only when the server marks it enabled and
                // the local feature is withdrawEnabled; this overwrites the server flag on the shared
                // object.
                data.enabled = data.enabled && feature.withdrawEnabled;
                paymentSystems.add(data);
            }
        }
        ArrayList<String> labels = new ArrayList<>();
        for (AccountData data : paymentSystems) {
            String suffix = "";
            // "Unavailable" wins over "no requisites"; a system that is both disabled and unlinked
            // shows only the first suffix.
            if (!data.enabled) suffix = " — " + Localizer.translate(this, "недоступно");
            else if (!data.linked) suffix = " — " + Localizer.translate(this, "нет реквизитов");
            labels.add(data.name + suffix);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, R.id.spinnerText, labels);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        systemSpinner.setAdapter(adapter);
        if (selectedIndex >= 0 && selectedIndex < paymentSystems.size()) systemSpinner.setSelection(selectedIndex);
        // Runs after the selection is restored so the preview matches the visible item, and before
        // the requests list, whose empty branch returns early.
        updatePreview();

        ArrayList<TransactionInfo> requests = withdrawInfo.requests;
        // Old rows are removed on every render so that repeated loads do not stack duplicates.
        requestsContainer.removeAllViews();
        if (requests == null || requests.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(Localizer.translate(this, "Заявок на вывод пока нет."));
            empty.setTextColor(getColor(R.color.muted));
            empty.setTextSize(13);
            empty.setPadding(4, 14, 4, 14);
            requestsContainer.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (TransactionInfo request : requests) {
            View row = inflater.inflate(R.layout.item_withdraw_request, requestsContainer, false);
            Localizer.translateView(this, row);
            TextView systemView = row.findViewById(R.id.requestSystem);
            TextView statusView = row.findViewById(R.id.requestStatus);
            TextView amountView = row.findViewById(R.id.requestAmount);
            TextView metaView = row.findViewById(R.id.requestMeta);
            systemView.setText(request.system);
            // "paid", "failed" and "review" get their own labels; any other status, null included,
            // reads as processing. The colour uses success for paid, danger for failed and primary
            // for the rest.
            statusView.setText("paid".equals(request.status) ? Localizer.translate(this, "Выплачено") : ("failed".equals(request.status) ? Localizer.translate(this, "Ошибка") : ("review".equals(request.status) ? Localizer.translate(this, "На проверке") : Localizer.translate(this, "Обрабатывается"))));
            statusView.setTextColor(getColor("paid".equals(request.status) ? R.color.success : ("failed".equals(request.status) ? R.color.danger : R.color.primary)));
            // Payouts in RUB use at most 2 decimals and other currencies up to 8. For example,
            // 0.000125 in a non-RUB currency prints as 0.000125 rather than being rounded to 0.00.
            amountView.setText(formatRub(request.amount) + " → " + formatAmount(request.payoutAmount, "RUB".equals(request.payoutCurrency) ? 2 : 8) + " " + request.payoutCurrency);
            String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Localizer.getLocale(this)).format(new Date(request.timestamp * 1000L));
            // A wallet that is empty or shorter than eight characters is shown in full;
            // "4100123456789" becomes "4100••••6789".
            String code = request.wallet;
            // Only the first and last four characters of the wallet are shown
            if (!TextUtils.isEmpty(code) && code.length() >= 8) code = code.substring(0, 4) + "••••" + code.substring(code.length() - 4);
            // The server message is translated and added on its own line only when it is
            // non-empty.
            metaView.setText(date + " · " + code + (TextUtils.isEmpty(request.message) ? "" : "\n" + Localizer.translate(this, request.message)));
            requestsContainer.addView(row);
        }
    }

    public final void updatePreview() {
        int index = systemSpinner.getSelectedItemPosition();
        // An out-of-range position, including -1 for an empty adapter, leaves data null.
        AccountData data = index >= 0 && index < paymentSystems.size() ? paymentSystems.get(index) : null;
        if (data == null) {
            systemInfoText.setText(Localizer.translate(this, "Выберите платёжную систему"));
            previewButton.setEnabled(false);
            return;
        }
        // An unlinked system shows the translated "not linked" text instead of its wallet value.
        String wallet = data.linked ? data.wallet : Localizer.translate(this, "Не привязан");
        String minimum = ServerApi.formatMoney(this, data.minRub);
        String text = Localizer.translate(this, "Кошелёк: ") + wallet + "\n"
            + Localizer.translate(this, "Минимум: ") + minimum + " · "
            + Localizer.translate(this, "Комиссия: ") + formatAmount(data.feePercent, 2) + "%";
        // Disabled is reported before unlinked, the same order the spinner suffixes use.
        if (!data.enabled) {
            text += "\n" + Localizer.translate(this, "Платёжная система временно недоступна.");
        } else if (!data.linked) {
            text += "\n" + Localizer.translate(this, "Укажите реквизиты в разделе «Финансы».");
        }
        systemInfoText.setText(text);
        systemInfoText.setTextColor(getColor(data.enabled && data.linked ? R.color.muted : R.color.danger));
        // Preview needs an idle screen, a usable system with requisites, withdrawal allowed today
        // and the "withdraw" feature on; any one failing disables it.
        previewButton.setEnabled(!busy && data.enabled && data.linked && withdrawInfo != null && withdrawInfo.canWithdrawNow && config.isFeatureEnabled("withdraw"));
    }

    /**
     * Keeps 2 to 4 decimals in the user's locale, so in an English locale 12.5 gives "12.50 ₽" and
     * 1.23456 gives "1.2346 ₽".
     */
    public final String formatRub(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(Localizer.getLocale(this));
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(4);
        return format.format(value) + " ₽";
    }

    /**
     * The minimum is capped at maxFractionDigits so a maximum below 2 never conflicts with it; a
     * feePercent of 1.5 with 2 digits gives "1.50".
     */
    public final String formatAmount(double value, int maxFractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance(Localizer.getLocale(this));
        format.setMinimumFractionDigits(Math.min(2, maxFractionDigits));
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }

    public final void setBusy(String message, boolean value) {
        busy = value;
        refreshButton.setEnabled(!value);
        boolean withdrawEnabled = config.isFeatureEnabled("withdraw");
        // This is provisional: once busy is cleared, updatePreview below recomputes the button
        // from the selected system.
        previewButton.setEnabled(!value && withdrawEnabled);
        // The controls stay disabled after loading when the "withdraw" feature is off; clearing
        // busy then recomputes the preview button from the selection and that feature.
        systemSpinner.setEnabled(!value && withdrawEnabled);
        amountInput.setEnabled(!value && withdrawEnabled);
        if (value) showStatus(message, false);
        else updatePreview();
    }

    /**
     * Clears the selection data and the token so that later preview checks find nothing to submit,
     * then leaves the spinner empty and locks the inputs.
     */
    public final void showUnavailable(String message) {
        paymentSystems.clear();
        withdrawInfo = null;
        csrf = "";
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, R.id.spinnerText, new ArrayList<>());
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        systemSpinner.setAdapter(adapter);
        systemInfoText.setText(Localizer.translate(this, "Вывод средств временно недоступен."));
        dailyStatusText.setText(Localizer.translate(this, message));
        dailyStatusText.setTextColor(getColor(R.color.danger));
        previewButton.setEnabled(false);
        systemSpinner.setEnabled(false);
        amountInput.setEnabled(false);
        // The message is shown twice: in the daily status line and as an error in the status line.
        showStatus(message, true);
    }

    public final void showStatus(String message, boolean error) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(Localizer.translate(this, message));
        statusText.setTextColor(getColor(error ? R.color.danger : R.color.muted));
    }

    @Override public final void onDestroy() {
        // The executor stops before the activity's own teardown.
        executor.shutdownNow();
        super.onDestroy();
    }
}
