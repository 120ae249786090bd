/*
 * Shows the task history screen. It binds the summary, list, status and empty-state views, and
 * sends back, refresh and retry taps to HistoryClickListener with indexes 0 to 2. Loads run one at
 * a time on a single background thread through HistoryLoadTask. The loading flag and the disabled
 * refresh button are set when a load starts, and the executor is shut down with the activity.
 */
package com.dalvefen.mobile;

import app.core.BaseActivity;
import app.core.HistoryClickListener;
import app.core.HistoryLoadTask;
import app.core.ServerApi;
import app.core.Localizer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryActivity extends BaseActivity {
    public static final int defaultState = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public LinearLayout historyList;
    public TextView todayValue;
    public TextView weekValue;
    public TextView completedValue;
    public TextView statusText;
    public View emptyState;
    public ImageButton refreshButton;
    /**
     * Guards loadHistory against overlapping loads. This class only ever sets it to true, so
     * whatever finishes a load has to clear it before another load can start.
     */
    public boolean loading;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ServerApi.setupBottomNav(this, "history");

        historyList = findViewById(R.id.historyList);
        todayValue = findViewById(R.id.todayValue);
        weekValue = findViewById(R.id.weekValue);
        completedValue = findViewById(R.id.completedValue);
        statusText = findViewById(R.id.status);
        emptyState = findViewById(R.id.emptyState);
        refreshButton = findViewById(R.id.refreshButton);
        findViewById(R.id.backButton).setOnClickListener(new HistoryClickListener(this, 0));
        refreshButton.setOnClickListener(new HistoryClickListener(this, 1));
        findViewById(R.id.retryButton).setOnClickListener(new HistoryClickListener(this, 2));

        loadHistory(false);
    }

    @Override
    public final void onDestroy() {
        // shutdownNow drops queued loads and interrupts a running one, so no load outlives the
        // screen.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void loadHistory(boolean force) {
        if (loading) return;
        loading = true;
        // Refresh stays disabled during the load so the user cannot queue another one, although a
        // repeat call would be dropped anyway.
        refreshButton.setEnabled(false);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(Localizer.translate(this, "Загружаем историю…"));
        // Hides the empty state while loading so it never shows next to the loading message.
        emptyState.setVisibility(View.GONE);
        // force is passed to the task unchanged. The trailing 0 tells this call apart from
        // MainActivity, which uses the same task class with 2.
        executor.execute(new HistoryLoadTask(this, force, 0));
    }
}
