/*
 * Builds an ad-campaign creation form in one of two modes, "youtube" or "serf", chosen from the
 * "mode" extra. onCreate relabels the form and shows or hides the traffic, active and premium
 * blocks per mode, wires the switches, timer spinner and buttons to listener objects, disables
 * submit, and queues a tariff load on a single background thread. updatePrice recomputes the
 * per-view price from the selected tariff and the enabled options, but only once searchFilter is
 * set. onDestroy stops the executor.
 */
package com.dalvefen.mobile;

import app.core.AdvertiserFormClickListener;
import app.core.CampaignLoadTask;
import app.core.CheckChangeListener;
import app.core.Localizer;
import app.core.BaseActivity;
import app.core.SearchFilter;
import app.core.SpinnerSelectionListener;
import app.core.ServerApi;
import app.core.ViewTariff;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeAdvertiserFormActivity extends BaseActivity {

    public final static int DEFAULT_VALUE = 0;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public String mode;
    public TextView pageTitle;
    public TextView pageSubtitle;
    public TextView balanceValue;
    public TextView priceValue;
    public TextView urlLabel;
    public EditText titleInput;
    public EditText descriptionInput;
    public EditText urlInput;
    public Spinner timerSpinner;
    public Spinner trafficSpinner;
    public LinearLayout trafficBlock;
    public LinearLayout activeBlock;
    public LinearLayout premiumBlock;
    public Switch vipSwitch;
    public Switch premiumSwitch;
    public Switch colorSwitch;
    public Switch activeSwitch;
    public CheckBox tosCheck;
    public Button submitButton;
    public SearchFilter searchFilter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_advertiser_form);
        mode = getIntent().getStringExtra("mode");
        // Any value other than "youtube", including a missing extra (null), falls back to "serf".
        if (!"youtube".equals(mode)) {
            mode = "serf";
        }
        pageTitle = findViewById(R.id.pageTitle);
        pageSubtitle = findViewById(R.id.pageSubtitle);
        balanceValue = findViewById(R.id.balanceValue);
        priceValue = findViewById(R.id.priceValue);
        urlLabel = findViewById(R.id.urlLabel);
        titleInput = findViewById(R.id.titleInput);
        descriptionInput = findViewById(R.id.descriptionInput);
        urlInput = findViewById(R.id.urlInput);
        timerSpinner = findViewById(R.id.timerSpinner);
        trafficSpinner = findViewById(R.id.trafficSpinner);
        trafficBlock = findViewById(R.id.trafficBlock);
        activeBlock = findViewById(R.id.activeBlock);
        premiumBlock = findViewById(R.id.premiumBlock);
        vipSwitch = findViewById(R.id.vipSwitch);
        premiumSwitch = findViewById(R.id.premiumSwitch);
        colorSwitch = findViewById(R.id.colorSwitch);
        activeSwitch = findViewById(R.id.activeSwitch);
        tosCheck = findViewById(R.id.tosCheck);
        submitButton = findViewById(R.id.submitButton);
        findViewById(R.id.backButton).setOnClickListener(new AdvertiserFormClickListener(this, 0));
        if ("youtube".equals(mode)) {
            pageTitle.setText(Localizer.translate(this, "Добавить YouTube"));
            pageSubtitle.setText(Localizer.translate(this, "Нативное создание видеокампании"));
            urlLabel.setText(Localizer.translate(this, "URL или ID видеоролика"));
            descriptionInput.setHint(Localizer.translate(this, "Краткое описание, необязательно"));
            trafficBlock.setVisibility(View.VISIBLE);
            activeBlock.setVisibility(View.GONE);
            premiumBlock.setVisibility(View.VISIBLE);
            vipSwitch.setText(Localizer.translate(this, "Приоритетное размещение"));
        } else {
            pageTitle.setText(Localizer.translate(this, "Добавить серфинг"));
            pageSubtitle.setText(Localizer.translate(this, "Нативное создание ссылки"));
            urlLabel.setText(Localizer.translate(this, "URL сайта"));
            trafficBlock.setVisibility(View.GONE);
            activeBlock.setVisibility(View.VISIBLE);
            premiumBlock.setVisibility(View.GONE);
            vipSwitch.setText(Localizer.translate(this, "Разместить в VIP-блоке"));
        }
        vipSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 0));
        premiumSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 1));
        colorSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 2));
        activeSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 3));
        timerSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(new CampaignLoadTask(this, 0), 1));
        submitButton.setOnClickListener(new AdvertiserFormClickListener(this, 1));
        // Submit stays disabled, with the button text used as the status message, until something
        // calls setSubmitState with false.
        setSubmitState(Localizer.translate(this, "Загрузка тарифов…"), true);
        executor.execute(new CampaignLoadTask(this, 1));
    }

    @Override
    public final void onDestroy() {
        // Interrupts a running task and drops queued ones once the form is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void updatePrice() {
        // Does nothing until searchFilter holds the option prices and the timer spinner has a
        // selection.
        if (searchFilter == null || timerSpinner.getSelectedItem() == null) return;
        // The timer spinner's adapter must hold ViewTariff objects, or this cast throws.
        double price = ((ViewTariff) timerSpinner.getSelectedItem()).pricePerView;
        if ("youtube".equals(mode)) {
            // The premium multiplier is applied before the add-ons, so they are not scaled: 0.10 ×
            // 1.5 + 0.05 priority = 0.20 per view.
            if (premiumSwitch.isChecked()) price *= searchFilter.premiumPriceMultiplier;
            if (vipSwitch.isChecked()) price += searchFilter.youtubePriorityPrice;
            if (colorSwitch.isChecked()) price += searchFilter.youtubeColorPrice;
        } else {
            // In serf mode the premium switch is ignored and the active switch adds a fixed
            // amount, e.g. 0.10 + 0.02 VIP + 0.01 active = 0.13.
            if (vipSwitch.isChecked()) price += searchFilter.serfVipPrice;
            if (colorSwitch.isChecked()) price += searchFilter.serfColorPrice;
            if (activeSwitch.isChecked()) price += searchFilter.serfActivePrice;
        }
        priceValue.setText(ServerApi.formatRate(price) + " ₽ за просмотр");
    }

    /**
     * Uses the submit button itself as the status display: its text shows the message and disabled
     * blocks submission.
     */
    public final void setSubmitState(String text, boolean disabled) {
        submitButton.setEnabled(!disabled);
        submitButton.setText(text);
    }

}
