/*
 * Lists the user's ad campaigns for a "youtube" or "serf" mode taken from the "mode" extra.
 * onResume triggers reload, which clears the list and queues a load on a single background thread;
 * runAction queues per-campaign requests on the same thread, so loads and actions run one at a
 * time in order. The token field must be non-empty before any action is sent, otherwise the user
 * is asked to refresh and the list reloads. setCardEnabled dims a card and locks its buttons while
 * its request runs.
 */
package com.dalvefen.mobile;

import app.core.ActivityTask;
import app.core.CampaignItem;
import app.core.ListClickListener;
import app.core.Localizer;
import app.core.RequestTask;
import app.core.BaseActivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeAdvertiserListActivity extends BaseActivity {

    public final static int DEFAULT_VALUE = 0;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public String mode;
    public TextView pageTitle;
    public TextView pageSubtitle;
    public TextView loadingText;
    public TextView emptyText;
    public LinearLayout itemsContainer;
    public Button addButton;
    public View refreshButton;
    public String token = "";
    public double advertisingBalance;
    public double mainBalance;
    public double minTopup;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_advertiser_list);
        mode = getIntent().getStringExtra("mode");
        // Anything other than "youtube", including a missing extra, falls back to "serf".
        if (!"youtube".equals(mode)) {
            mode = "serf";
        }
        pageTitle = findViewById(R.id.pageTitle);
        pageSubtitle = findViewById(R.id.pageSubtitle);
        loadingText = findViewById(R.id.loadingText);
        emptyText = findViewById(R.id.emptyText);
        itemsContainer = findViewById(R.id.itemsContainer);
        addButton = findViewById(R.id.addButton);
        refreshButton = findViewById(R.id.refreshButton);
        findViewById(R.id.backButton).setOnClickListener(new ListClickListener(this, 0));
        refreshButton.setOnClickListener(new ListClickListener(this, 1));
        addButton.setOnClickListener(new ListClickListener(this, 2));
        if ("youtube".equals(mode)) {
            pageTitle.setText(Localizer.translate(this, "Моя YouTube-реклама"));
            pageSubtitle.setText(Localizer.translate(this, "Создание, модерация, запуск и бюджет кампаний"));
            addButton.setText(Localizer.translate(this, "Добавить YouTube-видео"));
        } else {
            pageTitle.setText(Localizer.translate(this, "Мои ссылки в серфинге"));
            pageSubtitle.setText(Localizer.translate(this, "Создание, модерация, запуск и бюджет кампаний"));
            addButton.setText(Localizer.translate(this, "Добавить ссылку"));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void reload() {
        setLoading(true);
        executor.execute(new ActivityTask(this, 3));
    }

    public final void runAction(CampaignItem item, String operation, double requestedAmount, String source, View anchor) {
        // Without a token the request is not sent; the user sees a toast and the list reloads.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, Localizer.translate(this, "Обновите список и повторите действие."), Toast.LENGTH_LONG).show();
            reload();
            return;
        }
        // Locks the card before queuing, so repeated taps cannot queue duplicate requests for the
        // same card.
        setCardEnabled(anchor, false);
        executor.execute(new RequestTask(this, item, operation, requestedAmount, source, anchor));
    }

    public final void setLoading(boolean isLoading) {
        loadingText.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        refreshButton.setEnabled(!isLoading);
        addButton.setEnabled(!isLoading);
        // Clearing the cards and hiding the empty message only on start lets the loader decide
        // which one to show when it finishes.
        if (isLoading) {
            emptyText.setVisibility(View.GONE);
            itemsContainer.removeAllViews();
        }
    }

    public static void setCardEnabled(View card, boolean enabled) {
        // The card must contain the moderate, toggle and top-up buttons, or the setEnabled calls
        // below throw; disabled cards are dimmed to 55% opacity.
        card.setAlpha(enabled ? 1f : 0.55f);
        Button moderate = card.findViewById(R.id.moderateButton);
        Button toggle = card.findViewById(R.id.toggleButton);
        Button refill = card.findViewById(R.id.topupButton);
        moderate.setEnabled(enabled);
        toggle.setEnabled(enabled);
        refill.setEnabled(enabled);
    }

}
