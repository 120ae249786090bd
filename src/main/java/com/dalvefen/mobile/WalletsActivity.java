/*
 * Shows the user's linked payout requisites for four provider keys and the PIN status, and shows
 * or hides each row and button from the feature flags in config. onCreate looks up the views,
 * gives each clickable view its own WalletsClickListener, marks the screen busy and queues a
 * HistoryLoadTask on a single-thread executor. The fields walletInfo, config and csrf are shared
 * state read by the rendering code. updateWalletInfo binds the values and then calls
 * refreshButtons, which runs updateProviderRow for each row before it sets the buttons.
 * showEditDialog opens only once csrf holds a token.
 */
package com.dalvefen.mobile;

import app.core.WalletsClickListener;
import app.core.DialogShowListener2;
import app.core.ServerApi;
import app.core.AppConfig;
import app.core.FeatureConfig;
import app.core.HistoryLoadTask;
import app.core.UserProfile;
import app.core.Localizer;
import app.core.BaseActivity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WalletsActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Runs background loads one at a time; onDestroy calls shutdownNow on it, which interrupts
     * running work and drops queued work once the screen is gone.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public UserProfile walletInfo;
    /**
     * Starts from the default config so the visibility checks work before any load; the methods
     * dereference it without a null check, so it must never be set to null.
     */
    public AppConfig config = ServerApi.defaultConfig();
    /**
     * Stays empty until a load supplies a token, and showEditDialog refuses to open while it is
     * empty.
     */
    public String csrf = "";
    /**
     * Blocks overlapping loads and is read whenever rows and buttons are enabled.
     */
    public boolean busy;
    public TextView yoomoneyText;
    public TextView faucetpayText;
    public TextView azvoxText;
    public TextView voletText;
    public TextView pinStatusText;
    public TextView statusText;
    public ImageButton refreshButton;
    public Button requestPinButton;
    public Button withdrawButton;
    public View yoomoneyRow;
    public View faucetpayRow;
    public View azvoxRow;
    public View voletRow;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallets);
        ServerApi.setupBottomNav(this, "wallets");
        yoomoneyText = findViewById(R.id.yoomoneyValue);
        faucetpayText = findViewById(R.id.faucetpayValue);
        azvoxText = findViewById(R.id.azvoxValue);
        voletText = findViewById(R.id.voletValue);
        pinStatusText = findViewById(R.id.pinStatus);
        statusText = findViewById(R.id.status);
        refreshButton = findViewById(R.id.refreshButton);
        requestPinButton = findViewById(R.id.requestPinButton);
        withdrawButton = findViewById(R.id.withdrawButton);
        yoomoneyRow = findViewById(R.id.yoomoneyRow);
        faucetpayRow = findViewById(R.id.faucetpayRow);
        azvoxRow = findViewById(R.id.azvoxRow);
        voletRow = findViewById(R.id.voletRow);
        // Each view gets a separate listener with an index from 0 to 7, in this order: back,
        // refresh, request PIN, withdraw, then the four provider rows.
        findViewById(R.id.backButton).setOnClickListener(new WalletsClickListener(this, 0));
        refreshButton.setOnClickListener(new WalletsClickListener(this, 1));
        requestPinButton.setOnClickListener(new WalletsClickListener(this, 2));
        withdrawButton.setOnClickListener(new WalletsClickListener(this, 3));
        yoomoneyRow.setOnClickListener(new WalletsClickListener(this, 4));
        faucetpayRow.setOnClickListener(new WalletsClickListener(this, 5));
        azvoxRow.setOnClickListener(new WalletsClickListener(this, 6));
        voletRow.setOnClickListener(new WalletsClickListener(this, 7));
        // A load that is already marked in progress is not queued a second time.
        if (busy) return;
        // The controls are disabled and the loading status is shown before the task is queued, so
        // no action can start while requisites are missing.
        setBusy("Загружаем реквизиты…", true);
        executor.execute(new HistoryLoadTask(this, false, 5));
    }

    /**
     * field is the provider key used both for the feature lookup and for the input type; label
     * becomes the dialog title, current fills the input and hint starts the help text.
     */
    public final void showEditDialog(String field, String label, String current, String hint) {
        FeatureConfig providerFeature = config.getFeature(field);
        // A provider can be linked only when its feature is visible and walletEnabled and the whole
        // "wallets" feature is on; the same test decides row visibility in updateProviderRow.
        boolean available = providerFeature != null && providerFeature.visible && providerFeature.walletEnabled && config.isFeatureEnabled("wallets");
        if (!available) {
            Toast.makeText(this, Localizer.translate(this, "Привязка этой платёжной системы отключена администратором."), Toast.LENGTH_SHORT).show();
            return;
        }
        // Editing needs a csrf from a completed load; an empty token means requisites were
        // never fetched, so the user is sent to refresh first.
        if (busy || TextUtils.isEmpty(csrf)) {
            Toast.makeText(this, Localizer.translate(this, "Сначала обновите реквизиты"), Toast.LENGTH_SHORT).show();
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_wallet, null, false);
        Localizer.translateView(this, dialogView);
        TextView hintView = dialogView.findViewById(R.id.walletHint);
        EditText valueInput = dialogView.findViewById(R.id.walletValueInput);
        EditText pinInput = dialogView.findViewById(R.id.walletPinInput);
        // hint is joined with a fixed sentence about the PIN before translation; a null hint would
        // throw NullPointerException in concat.
        hintView.setText(Localizer.translate(this, hint.concat(". Для сохранения нужен действующий PIN из письма.")));
        valueInput.setText(current);
        // Puts the cursor after the existing value so the user can append to it or delete from the
        // end.
        valueInput.setSelection(valueInput.length());
        // The keyboard depends on the key: an email keyboard for "volet", digits only for
        // "yoomoney", and visible-password text for the rest, which turns off suggestions for
        // wallet codes.
        if ("volet".equals(field)) {
            valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if ("yoomoney".equals(field)) {
            valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Neither button gets a click listener here; the dialog, both inputs, the label and the
        // field go to DialogShowListener2, which runs once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(Localizer.translate(this, label))
            .setView(dialogView)
            .setNegativeButton(Localizer.translate(this, "Отмена"), null)
            .setPositiveButton(Localizer.translate(this, "Сохранить"), null)
            .create();
        dialog.setOnShowListener(new DialogShowListener2(2, this, dialog, pinInput, valueInput, label, field));
        dialog.show();
    }

    /**
     * Fields are mapped by position: yoomoneyWallet to YooMoney, faucetpayWallet to FaucetPay,
     * azvoxWallet to Azvox, voletWallet to Volet.
     */
    public final void updateWalletInfo() {
        // With no data loaded yet, the rows keep their current text.
        if (walletInfo == null) return;
        bindValue(yoomoneyText, walletInfo.yoomoneyWallet);
        bindValue(faucetpayText, walletInfo.faucetpayWallet);
        bindValue(azvoxText, walletInfo.azvoxWallet);
        bindValue(voletText, walletInfo.voletWallet);
        if (walletInfo.pinActive) {
            // pinExpiresAt is in seconds, hence the 1000 multiplier; for example 1700000000 becomes
            // 1700000000000 ms. A value of zero or less falls back to a fixed "60 minutes" text.
            String until = walletInfo.pinExpiresAt > 0
                ? new SimpleDateFormat("HH:mm", Localizer.getLocale(this)).format(new Date(walletInfo.pinExpiresAt * 1000L))
                : Localizer.translate(this, "60 минут");
            pinStatusText.setText(Localizer.translate(this, "PIN активен до ") + until + Localizer.translate(this, ". Его можно использовать для изменения реквизитов."));
            pinStatusText.setTextColor(getColor(R.color.success));
        } else {
            pinStatusText.setText(Localizer.translate(this, "Для изменения реквизитов получите PIN на email аккаунта."));
            pinStatusText.setTextColor(getColor(R.color.muted));
        }
        // This runs last so that updateProviderRow can replace the "not linked" text that
        // bindValue wrote for a disabled provider.
        refreshButtons();
    }

    public final void refreshButtons() {
        updateProviderRow("yoomoney", yoomoneyRow, yoomoneyText);
        updateProviderRow("faucetpay", faucetpayRow, faucetpayText);
        updateProviderRow("azvox", azvoxRow, azvoxText);
        updateProviderRow("volet", voletRow, voletText);
        // One usable provider is enough. For example, if only "azvox" is visible and
        // withdrawEnabled, the button shows even when its wallet row is hidden.
        boolean withdrawEnabled = config.isFeatureEnabled("withdraw") && (isProviderUsable("yoomoney") || isProviderUsable("faucetpay") || isProviderUsable("azvox") || isProviderUsable("volet"));
        withdrawButton.setVisibility(withdrawEnabled ? View.VISIBLE : View.GONE);
        // Reads the row visibility that the four updateProviderRow calls above have just set, so
        // this line must stay after them.
        requestPinButton.setEnabled(config.isFeatureEnabled("wallets") && isAnyRowVisible() && !busy);
    }

    public final void updateProviderRow(String provider, View row, TextView value) {
        FeatureConfig feature = config.getFeature(provider);
        boolean visible = config.isFeatureEnabled("wallets") && feature != null && feature.visible && feature.walletEnabled;
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        row.setEnabled(visible && !busy);
        row.setAlpha(visible ? 1f : .55f);
        // Past this point the row is visible but the provider is switched off (enabled false) and
        // has a status message to show.
        if (!visible || feature == null || feature.enabled || TextUtils.isEmpty(feature.statusMessage)) return;
        // A null walletInfo or an unrecognised key gives "", which lets the status message show.
        String current = walletInfo == null ? "" : (
            "yoomoney".equals(provider) ? walletInfo.yoomoneyWallet :
            "faucetpay".equals(provider) ? walletInfo.faucetpayWallet :
            "azvox".equals(provider) ? walletInfo.azvoxWallet :
            "volet".equals(provider) ? walletInfo.voletWallet : ""
        );
        // The message replaces only an empty value, so a wallet that is already linked stays
        // readable while its provider is disabled.
        if (TextUtils.isEmpty(current)) {
            value.setText(Localizer.translate(this, feature.statusMessage));
            value.setTextColor(getColor(R.color.muted));
        }
    }

    /**
     * Withdrawal counts a provider as usable when it is visible and withdrawEnabled, a different
     * test from the visible-and-walletEnabled one used for rows.
     */
    public final boolean isProviderUsable(String provider) {
        FeatureConfig feature = config.getFeature(provider);
        return feature != null && feature.visible && feature.withdrawEnabled;
    }

    /**
     * Depends on visibility that updateProviderRow has already applied; before the first refresh
     * it reflects the layout defaults.
     */
    public final boolean isAnyRowVisible() {
        return yoomoneyRow.getVisibility() == View.VISIBLE ||
            faucetpayRow.getVisibility() == View.VISIBLE ||
            azvoxRow.getVisibility() == View.VISIBLE ||
            voletRow.getVisibility() == View.VISIBLE;
    }

    /**
     * A null or empty value shows the translated "not linked" text in the muted colour; any other
     * value shows as it is, in the normal text colour.
     */
    public final void bindValue(TextView view, String value) {
        view.setText(TextUtils.isEmpty(value) ? Localizer.translate(this, "Не привязан") : value);
        view.setTextColor(getColor(TextUtils.isEmpty(value) ? R.color.muted : R.color.text));
    }

    /**
     * Setting busy to false leaves the last status message on screen and re-enables every row
     * without the feature checks that updateProviderRow applies.
     */
    public final void setBusy(String message, boolean value) {
        busy = value;
        refreshButton.setEnabled(!value);
        requestPinButton.setEnabled(!value && config.isFeatureEnabled("wallets") && isAnyRowVisible());
        withdrawButton.setEnabled(!value && config.isFeatureEnabled("withdraw"));
        yoomoneyRow.setEnabled(!value);
        faucetpayRow.setEnabled(!value);
        azvoxRow.setEnabled(!value);
        voletRow.setEnabled(!value);
        if (value) showStatus(message, false);
    }

    /**
     * Makes the status line visible, translates the message, and picks the danger colour for
     * errors or muted otherwise.
     */
    public final void showStatus(String message, boolean error) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(Localizer.translate(this, message));
        statusText.setTextColor(getColor(error ? R.color.danger : R.color.muted));
    }

    @Override public final void onDestroy() {
        // The executor is stopped before the activity is torn down.
        executor.shutdownNow();
        super.onDestroy();
    }
}
