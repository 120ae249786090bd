/*
 * Drives a moderator's view of one review queue: the spinner chooses a queue type, loadQueue and
 * checkAction hand network work to a single background thread, and showCounters and showQueue
 * render the results as counters and one card per item. setBusy guards the shared loading flag, so
 * a new load or action is ignored while one is in flight. Card buttons and toolbar buttons
 * delegate to listener objects, each constructed with a numeric selector. onDestroy stops the
 * executor.
 */
package com.dalvefen.mobile;

import app.core.ActivityTask;
import app.core.BackgroundTask;
import app.core.BaseSettings;
import app.core.ListSettings;
import app.core.Localizer;
import app.core.ModerationButtonListener;
import app.core.ModerationDialogClickListener;
import app.core.BaseActivity;
import app.core.SpinnerSelectionListener;
import app.core.UiTask;
import app.core.UserRecord;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModerationActivity extends BaseActivity {

    /**
     * Spinner positions map by index onto these queue types, so the five spinner labels built in
     * onCreate must stay in the same order.
     */
    public static final String[] QUEUE_TYPES = {"serf", "task", "youtube_ads", "youtube_podp", "youtube_likes"};

    /**
     * One worker thread runs the submitted tasks one at a time, in the order they were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public String moderPath = "/moder";

    public Spinner queueSpinner;
    public LinearLayout moderationList;
    public TextView totalValue, mineValue, statusText;
    public View progressView;
    public Button refreshButton;
    public String csrf = "";
    /**
     * Set only through setBusy; it stays true until setBusy is called with false, and while true
     * it blocks loadQueue and checkAction.
     */
    public boolean loading;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moderation);
        queueSpinner = findViewById(R.id.queueSpinner);
        moderationList = findViewById(R.id.moderationList);
        totalValue = findViewById(R.id.totalValue);
        mineValue = findViewById(R.id.mineValue);
        statusText = findViewById(R.id.status);
        progressView = findViewById(R.id.progress);
        refreshButton = findViewById(R.id.refreshButton);

        String[] labels = {
                Localizer.translate(this, "Серфинг"),
                Localizer.translate(this, "Задания"),
                "YouTube · " + Localizer.translate(this, "Видео"),
                "YouTube · " + Localizer.translate(this, "Подписки"),
                "YouTube · " + Localizer.translate(this, "Лайки"),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, labels);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        queueSpinner.setAdapter(adapter);
        queueSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 0));
        findViewById(R.id.backButton).setOnClickListener(new ModerationButtonListener(this, 0));
        refreshButton.setOnClickListener(new ModerationButtonListener(this, 1));
        findViewById(R.id.openWebButton).setOnClickListener(new ModerationButtonListener(this, 2));
        // Marks the screen busy before queuing the first load, so the refresh button and spinner
        // are disabled until that load is handled.
        if (!loading) {
            setBusy("Загружаем очередь модерации…", true);
            executor.execute(new ActivityTask(this, 2));
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts a running task and drops queued ones, so no queued work starts
        // once the activity is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void loadQueue() {
        if (loading) return;
        int position = queueSpinner.getSelectedItemPosition();
        // Clamps the position to the table's range: getSelectedItemPosition returns -1 when
        // nothing is selected, which becomes 0 ("serf"), and 7 would become 4 ("youtube_likes").
        position = Math.max(0, Math.min(4, position));
        String queueType = QUEUE_TYPES[position];
        // Setting busy on the UI thread before queuing makes a second tap a no-op through the
        // loading check above.
        setBusy("Обновляем модерацию…", true);
        executor.execute(new UiTask(this, queueType, 7));
    }

    public final void checkAction(String action, UserRecord record, String comment) {
        if (loading) return;
        setBusy("Nimbus Guard проверяет действие…", true);
        executor.execute(new BackgroundTask(this, action, record, comment));
    }

    /**
     * Shows the queue's total and "mine" counts.
     */
    public final void showCounters(BaseSettings settings) {
        totalValue.setText(Integer.toString(settings.total));
        mineValue.setText(Integer.toString(settings.mine));
    }

    public final void showQueue(ListSettings data) {
        // Rebuilds the list from scratch, so calling it again replaces the old cards rather than
        // appending to them.
        moderationList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        NumberFormat money = NumberFormat.getNumberInstance(Localizer.getLocale(this));
        // Prices keep up to five decimals in the app locale; for example 0.123456 shows as 0.12346
        // with the locale's separator.
        money.setMaximumFractionDigits(5);
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy · HH:mm", Localizer.getLocale(this));
        for(UserRecord item : data.items) {
            View row = inflater.inflate(R.layout.item_moderation, moderationList, false);
            TextView category = row.findViewById(R.id.itemCategory);
            TextView title = row.findViewById(R.id.itemTitle);
            TextView meta = row.findViewById(R.id.itemMeta);
            TextView assignment = row.findViewById(R.id.itemAssignment);
            Button preview = row.findViewById(R.id.previewButton);
            Button take = row.findViewById(R.id.takeButton);
            Button release = row.findViewById(R.id.releaseButton);
            Button approve = row.findViewById(R.id.approveButton);
            Button reject = row.findViewById(R.id.rejectButton);
            category.setText(item.category + " · ID " + item.id);
            title.setText(TextUtils.isEmpty(item.title) ? Localizer.translate(this, "Без названия") : item.title);
            // Falls back to the author's ID when no name is set, e.g. "ID 42".
            String author = TextUtils.isEmpty(item.authorName) ? "ID " + item.authorId : item.authorName;
            // createdAt is stored in seconds
            String date = item.createdAt > 0 ? dateFormat.format(new Date(item.createdAt * 1000L)) : Localizer.translate(this, "Дата не указана");
            meta.setText(Localizer.translate(this, "Автор") + ": " + author + " · " + Localizer.translate(this, "Цена") + ": " + money.format(item.price) + " ₽ · " + date);
            String assignmentValue;
            // The checks run in this order, so an item assigned to the current moderator shows
            // that label even if it is also flagged available.
            if (item.assignedToMe) {
                assignmentValue = Localizer.translate(this, "Закреплено за вами");
            } else if (item.available) {
                assignmentValue = Localizer.translate(this, "Свободно");
            } else {
                assignmentValue = Localizer.translate(this, "Проверяет") + ": " + item.moderatorName;
            }
            assignment.setText(assignmentValue);
            preview.setVisibility(TextUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);
            // Only free items can be taken, and only items assigned to the current moderator show
            // release, approve and reject, so a card never offers actions for another moderator's
            // item.
            take.setVisibility(item.available ? View.VISIBLE : View.GONE);
            release.setVisibility(item.assignedToMe ? View.VISIBLE : View.GONE);
            approve.setVisibility(item.assignedToMe ? View.VISIBLE : View.GONE);
            reject.setVisibility(item.assignedToMe ? View.VISIBLE : View.GONE);
            // Each button gets its own listener carrying the item and a selector from 0 to 4;
            // preview is wired even when hidden for an empty URL.
            preview.setOnClickListener(new ModerationDialogClickListener(this, item, 4));
            take.setOnClickListener(new ModerationDialogClickListener(this, item, 0));
            release.setOnClickListener(new ModerationDialogClickListener(this, item, 1));
            approve.setOnClickListener(new ModerationDialogClickListener(this, item, 2));
            reject.setOnClickListener(new ModerationDialogClickListener(this, item, 3));
            moderationList.addView(row);
        }
    }

    public final void setBusy(String text, boolean isLoading) {
        loading = isLoading;
        progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        refreshButton.setEnabled(!isLoading);
        queueSpinner.setEnabled(!isLoading);
        // An empty text hides the status line, but setText still runs so the view holds the
        // translated empty value.
        statusText.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
        statusText.setText(Localizer.translate(this, text));
    }

}
