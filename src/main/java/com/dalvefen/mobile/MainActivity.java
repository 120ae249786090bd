/*
 * Shows the main dashboard: either a guest card or the signed-in profile with task cards, earnings
 * and an advertiser section. onResume calls refresh, which sets busy, disables actions and runs
 * HistoryLoadTask on the main executor. bindProfile then renders a ProfileState, using the
 * availability and feature switches in access to decide which cards appear and can be tapped. The
 * generation counter goes up on destroy, on every guest bind and before each avatar load, so a
 * BitmapLoader result can be matched to its request. A second executor runs the update check,
 * which onCreate starts at most once every six hours.
 */
package com.dalvefen.mobile;

import app.core.AppConfig;
import app.core.AuthPrefs;
import app.core.BaseActivity;
import app.core.BitmapLoader;
import app.core.HistoryLoadTask;
import app.core.MainActivityTask;
import app.core.MainClickListener;
import app.core.ProfileState;
import app.core.ServerApi;
import app.core.Localizer;
import app.core.UiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity {
    public static final int startupFlag = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    /**
     * Incremented on destroy, on each guest bind and for every avatar request. BitmapLoader
     * receives the value current at its start as its token.
     */
    public int generation;
    /**
     * While true, refresh returns at once and openTask and openSection ignore taps. refresh is the
     * only place in this class that sets it.
     */
    public boolean busy;
    public ProfileState userProfile;
    /**
     * Set by showStatus from its retry argument and cleared by refresh and by the quiet guest
     * branch.
     */
    public boolean canRetry;
    /**
     * Starts from ServerApi.defaultConfig(). Every availability and per-feature decision in this
     * class reads it.
     */
    public AppConfig access = ServerApi.defaultConfig();

    public View guestCard;
    public View profileCard;
    public View taskSection;
    public View serfCard;
    public View youtubeCard;
    public View youtubeVipCard;
    public View rutubeCard;
    public TextView youtubeVipCount;
    public TextView youtubeVipSubtitle;
    public View loginButton;
    public View registerButton;
    public ImageView languageButton;
    public ImageButton refreshButton;
    public ImageButton logoutButton;
    public CircleImageView avatarView;
    public TextView userName;
    public TextView balanceValue;
    public TextView ratingValue;
    public TextView serfCount;
    public TextView youtubeCount;
    public TextView rutubeCount;
    public TextView serfSubtitle;
    public TextView youtubeSubtitle;
    public TextView rutubeSubtitle;
    public TextView totalTasks;
    public TextView earningsTodayValue;
    public TextView earningsWeekValue;
    public TextView completedTodayValue;
    public TextView lastUpdated;
    public View historyButton;
    public View moderationCard;
    public TextView moderationCount;
    public View advertiserSection;
    public View advertiserCard;
    public TextView statusView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ServerApi.setupBottomNav(this, "home");
        // The navigation is set up but hidden until bindProfile shows it for an authorized user
        // while the service is available.
        findViewById(R.id.bottomNavigation).setVisibility(View.GONE);

        guestCard = findViewById(R.id.guestCard);
        profileCard = findViewById(R.id.profileCard);
        taskSection = findViewById(R.id.taskSection);
        serfCard = findViewById(R.id.serfCard);
        youtubeCard = findViewById(R.id.youtubeCard);
        youtubeVipCard = findViewById(R.id.youtubeVipCard);
        rutubeCard = findViewById(R.id.rutubeCard);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);
        languageButton = findViewById(R.id.languageButton);
        refreshButton = findViewById(R.id.refreshButton);
        logoutButton = findViewById(R.id.logoutButton);
        avatarView = findViewById(R.id.avatarView);
        userName = findViewById(R.id.userName);
        balanceValue = findViewById(R.id.balanceValue);
        ratingValue = findViewById(R.id.ratingValue);
        serfCount = findViewById(R.id.serfCount);
        youtubeCount = findViewById(R.id.youtubeCount);
        youtubeVipCount = findViewById(R.id.youtubeVipCount);
        rutubeCount = findViewById(R.id.rutubeCount);
        serfSubtitle = findViewById(R.id.serfSubtitle);
        youtubeSubtitle = findViewById(R.id.youtubeSubtitle);
        youtubeVipSubtitle = findViewById(R.id.youtubeVipSubtitle);
        rutubeSubtitle = findViewById(R.id.rutubeSubtitle);
        totalTasks = findViewById(R.id.totalTasks);
        earningsTodayValue = findViewById(R.id.earningsTodayValue);
        earningsWeekValue = findViewById(R.id.earningsWeekValue);
        completedTodayValue = findViewById(R.id.completedTodayValue);
        lastUpdated = findViewById(R.id.lastUpdated);
        historyButton = findViewById(R.id.historyButton);
        moderationCard = findViewById(R.id.moderationCard);
        advertiserSection = findViewById(R.id.advertiserSection);
        advertiserCard = findViewById(R.id.advertiserCard);
        moderationCount = findViewById(R.id.moderationCount);
        statusView = findViewById(R.id.status);

        // Each view gets its own index, 0 to 12, and MainClickListener uses it to pick the action.
        loginButton.setOnClickListener(new MainClickListener(this, 4));
        registerButton.setOnClickListener(new MainClickListener(this, 8));
        languageButton.setOnClickListener(new MainClickListener(this, 9));
        styleLanguageButton();
        refreshButton.setOnClickListener(new MainClickListener(this, 10));
        logoutButton.setOnClickListener(new MainClickListener(this, 11));
        avatarView.setOnClickListener(new MainClickListener(this, 12));
        historyButton.setOnClickListener(new MainClickListener(this, 0));
        moderationCard.setOnClickListener(new MainClickListener(this, 1));
        advertiserCard.setOnClickListener(new MainClickListener(this, 2));
        serfCard.setOnClickListener(new MainClickListener(this, 3));
        youtubeCard.setOnClickListener(new MainClickListener(this, 5));
        youtubeVipCard.setOnClickListener(new MainClickListener(this, 6));
        rutubeCard.setOnClickListener(new MainClickListener(this, 7));

        // Update check runs at most once every six hours
        long now = System.currentTimeMillis();
        android.content.SharedPreferences prefs = getSharedPreferences("dalvefen_app", MODE_PRIVATE);
        long lastCheck = prefs.getLong("last_update_check", 0);
        // The default 0 means a first launch always checks. Example: a check at 10:00 blocks
        // further checks until 16:00. The early return skips only the update check, because all
        // view setup is already done.
        if (now - lastCheck < 6 * 60 * 60 * 1000L) return;

        // The time is saved before the check runs, so a failed check also waits the full six
        // hours.
        prefs.edit().putLong("last_update_check", now).apply();
        updateExecutor.execute(new MainActivityTask(this, 0));
    }

    @Override
    public final void onDestroy() {
        // Bumping generation before shutdown leaves any avatar load still in flight with an
        // outdated token.
        generation++;
        executor.shutdownNow();
        updateExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        styleLanguageButton();
        // Every return to the screen reloads with silent false, so the full-load message is shown.
        refresh(false);
    }

    public final void refresh(boolean silent) {
        // A second call while busy is dropped, not queued.
        if (busy) return;
        busy = true;
        canRetry = false;
        setActionsEnabled(false);
        showStatus(silent ? "Обновляем данные…" : "Загружаем кабинет…", false, false);
        // The trailing 2 tells this call apart from HistoryActivity's use of the same task class
        // with 0.
        executor.execute(new HistoryLoadTask(this, silent, 2));
    }

    /**
     * Leaves the card untouched when its feature is off, because bindProfile has already hidden
     * it. With total 0 the card is disabled, dimmed to 0.58 and says no tasks are available. With
     * total 3 it is enabled unless busy, fully opaque and says work can start.
     */
    public final void updateTaskCard(String feature, View card, TextView countView, TextView subtitleView, int total) {
        if (!access.isFeatureEnabled(feature)) return;
        boolean hasWork = total > 0;
        card.setEnabled(hasWork && !busy);
        card.setAlpha(hasWork ? 1f : 0.58f);
        countView.setText(String.valueOf(total));
        subtitleView.setText(Localizer.translate(this, hasWork ? "Можно начать выполнение" : "Сейчас нет доступных заданий"));
    }

    /**
     * Ignores taps without an authorized profile or during a load. A disabled feature shows a
     * toast instead. TaskActivity receives the type, the title and the source, which is stored
     * under the key premium_mode.
     */
    public final void openTask(String type, String title, String source) {
        if (userProfile == null || !userProfile.authorized || busy) return;
        if (!access.isFeatureEnabled(type)) {
            Toast.makeText(this, Localizer.translate(this, "Раздел отключён администратором."), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, TaskActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("premium_mode", source);
        startActivity(intent);
    }

    /**
     * Uses the same guards as openTask, then starts the target screen with no extras.
     */
    public final void openSection(String feature, Class target) {
        if (userProfile == null || !userProfile.authorized || busy) return;
        if (!access.isFeatureEnabled(feature)) {
            Toast.makeText(this, Localizer.translate(this, "Раздел отключён администратором."), Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, target));
    }

    /**
     * Touches views, so it has to run on the UI thread. It stores p and saves its exchange rate
     * first, so both happen for guests and signed-in users alike.
     */
    public final void bindProfile(ProfileState p) {
        userProfile = p;
        ServerApi.saveUsdRubRate(this, p.usdRubRate, p.rateSource, p.rateUpdatedAt);
        boolean adminAllows = access.isAvailable();
        // Login and register stay visible but are dimmed to 0.55 and disabled while the service is
        // unavailable.
        loginButton.setEnabled(adminAllows && !busy);
        registerButton.setEnabled(adminAllows && !busy);
        loginButton.setAlpha(adminAllows ? 1f : 0.55f);
        registerButton.setAlpha(adminAllows ? 1f : 0.55f);

        if (!p.authorized) {
            // The guest branch bumps generation so a pending avatar load for the previous user is
            // ignored. Status priority: the unavailability message as an error, then the
            // announcement, otherwise the status is hidden and retry cleared.
            generation++;
            guestCard.setVisibility(View.VISIBLE);
            profileCard.setVisibility(View.GONE);
            taskSection.setVisibility(View.GONE);
            advertiserSection.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            findViewById(R.id.bottomNavigation).setVisibility(View.GONE);
            avatarView.setImageResource(R.drawable.ic_user_placeholder);
            if (!adminAllows) {
                showStatus(access.getStatusMessage(), true, true);
            } else if (!TextUtils.isEmpty(access.announcement)) {
                showStatus(access.announcement, false, true);
            } else {
                canRetry = false;
                statusView.setVisibility(View.GONE);
                statusView.setText("");
            }
            return;
        }

        Context appContext = getApplicationContext();
        // The last successful authorization is read from a separate preferences file. After six
        // hours or more, or when nothing is stored and the value is 0, the session refresh is
        // requested.
        long lastAuthorizedAt = appContext.getSharedPreferences("dalvefen_install_report", MODE_PRIVATE)
                .getLong("last_authorized_success_at", 0L);
        if (System.currentTimeMillis() - lastAuthorizedAt >= 6L * 60L * 60L * 1000L) {
            AuthPrefs.refreshSession(appContext, true);
        }

        guestCard.setVisibility(View.GONE);
        profileCard.setVisibility(View.VISIBLE);
        advertiserSection.setVisibility(adminAllows ? View.VISIBLE : View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.VISIBLE);

        boolean historyAllowed = access.isFeatureEnabled("history");
        boolean serfAllowed = access.isFeatureEnabled("serf");
        boolean youtubeAllowed = access.isFeatureEnabled("youtube");
        boolean rutubeAllowed = access.isFeatureEnabled("rutube");
        // Moderation card appears only for a moderator and when the feature is enabled.
        boolean moderationAllowed = p.isModerator && access.isFeatureEnabled("moderation");
        // Example: with all four features off and no moderation, the task section is hidden even
        // though the profile card shows.
        boolean showSection = adminAllows && (historyAllowed || serfAllowed || youtubeAllowed || rutubeAllowed || moderationAllowed);
        taskSection.setVisibility(showSection ? View.VISIBLE : View.GONE);
        historyButton.setVisibility(historyAllowed ? View.VISIBLE : View.GONE);
        moderationCard.setVisibility(moderationAllowed ? View.VISIBLE : View.GONE);
        // The moderation count is written even when its card is hidden.
        moderationCount.setText(String.valueOf(p.moderationTotal));
        serfCard.setVisibility(serfAllowed ? View.VISIBLE : View.GONE);
        youtubeCard.setVisibility(youtubeAllowed ? View.VISIBLE : View.GONE);
        // VIP needs YouTube enabled, vipEnabled, and something to show: vipAccess, locked or available VIP tasks.
        boolean vipIsVisible = youtubeAllowed && p.vipEnabled && (p.vipAccess || p.youtubePremiumLocked > 0 || p.youtubePremiumAvailable > 0);
        youtubeVipCard.setVisibility(vipIsVisible ? View.VISIBLE : View.GONE);
        rutubeCard.setVisibility(rutubeAllowed ? View.VISIBLE : View.GONE);
        // The profile feature switch controls whether the avatar can be tapped and dims it to 0.72
        // when off.
        avatarView.setEnabled(access.isFeatureEnabled("profile"));
        avatarView.setAlpha(access.isFeatureEnabled("profile") ? 1f : 0.72f);
        findViewById(R.id.bottomNavigation).setVisibility(adminAllows ? View.VISIBLE : View.GONE);
        ServerApi.updateNavVisibility(this);

        // Rating shows exactly two decimals in the app locale, so 4.5 becomes 4.50, or 4,50 where
        // the decimal separator is a comma.
        NumberFormat nf = NumberFormat.getNumberInstance(Localizer.getLocale(this));
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        // A null or empty login falls back to a translated generic name.
        userName.setText(TextUtils.isEmpty(p.login) ? Localizer.translate(this, "Пользователь") : p.login);
        balanceValue.setText(ServerApi.formatMoney(this, p.mainBalance));
        ratingValue.setText(nf.format(p.userRating));
        earningsTodayValue.setText(ServerApi.formatMoney(this, p.earnedToday));
        earningsWeekValue.setText(ServerApi.formatMoney(this, p.earnedWeek));
        completedTodayValue.setText(String.valueOf(p.completedToday));
        DateFormat time = new SimpleDateFormat("HH:mm", Localizer.getLocale(this));
        // Falls back to the current time when the profile carries no updatedAt.
        lastUpdated.setText(Localizer.translate(this, "Обновлено в ") + time.format(new Date(p.updatedAt > 0 ? p.updatedAt : System.currentTimeMillis())));

        updateTaskCard("serf", serfCard, serfCount, serfSubtitle, p.serfTasks);
        updateTaskCard("youtube", youtubeCard, youtubeCount, youtubeSubtitle, p.youtubeOrdinaryAvailable);
        // Checks the visibility set above, so VIP text and state are filled in only when
        // vipIsVisible was true.
        if (youtubeVipCard.getVisibility() == View.VISIBLE) {
            // With vipAccess the count is the available VIP tasks, otherwise the locked ones; the card
            // stays dimmed at 0.72 and is enabled by the locked ones.
            youtubeVipCount.setText(String.valueOf(p.vipAccess ? p.youtubePremiumAvailable : p.youtubePremiumLocked));
            if (!p.vipAccess) {
                youtubeVipCard.setEnabled(!busy && p.youtubePremiumLocked > 0);
                youtubeVipCard.setAlpha(0.72f);
                youtubeVipSubtitle.setText(Localizer.translate(this, TextUtils.isEmpty(p.vipReason) ? "Нужна активная VIP-подписка" : p.vipReason));
            } else {
                boolean vipHasWork = p.youtubePremiumAvailable > 0;
                youtubeVipCard.setEnabled(vipHasWork && !busy);
                youtubeVipCard.setAlpha(vipHasWork ? 1f : 0.58f);
                String rewardMultiplier = ServerApi.formatRate(p.vipPayoutMultiplier);
                // The formatted multiplier is appended after the translated prefix only when VIP
                // tasks exist.
                youtubeVipSubtitle.setText(vipHasWork ? Localizer.translate(this, "VIP-задания · награда ×") + rewardMultiplier : Localizer.translate(this, "Сейчас нет VIP-заданий"));
            }
        }
        updateTaskCard("rutube", rutubeCard, rutubeCount, rutubeSubtitle, p.rutubeTasks);

        // Only enabled features add to the total. Note that YouTube uses youtubeTasks here but
        // youtubeOrdinaryAvailable on its card.
        int availableTasks = (serfAllowed ? p.serfTasks : 0) + (youtubeAllowed ? p.youtubeTasks : 0) + (rutubeAllowed ? p.rutubeTasks : 0);
        // Example: serf 2, YouTube 3 and RuTube switched off with 5 tasks gives a total of 5. A
        // total of 0 shows the no-new-tasks text instead.
        totalTasks.setText(availableTasks > 0 ? Localizer.translate(this, "Доступно: ") + availableTasks : Localizer.translate(this, "Новых заданий нет"));

        // Same order as the guest branch with one extra step: the unavailability error, then the
        // announcement, then a stale-configuration notice with retry. Otherwise a short success
        // note is shown and UiTask is posted to run 1600 ms later.
        if (!adminAllows) {
            showStatus(access.getStatusMessage(), true, true);
        } else if (!TextUtils.isEmpty(access.announcement)) {
            showStatus(access.announcement, false, true);
        } else if (access.stale) {
            showStatus("Используется сохранённая конфигурация. Нажмите обновить для повторной проверки.", false, true);
        } else {
            showStatus("Данные обновлены", false, false);
            statusView.postDelayed(new UiTask(this, p, 4), 1600);
        }

        // The generation token lets a stale avatar load be ignored
        String avatar = p.avatarUrl;
        // Pre-increment makes the token equal to generation after this line, so any later bump
        // from a rebind, a guest bind or destroy makes this load outdated.
        int token = ++generation;
        // The placeholder is set first, so an empty URL or a slow load never leaves the previous
        // picture on screen.
        avatarView.setImageResource(R.drawable.ic_user_placeholder);
        if (TextUtils.isEmpty(avatar)) return;
        executor.execute(new BitmapLoader(this, avatar, token, 0));
    }

    /**
     * Login and register also need the service to be available. The card rules below apply only to
     * an authorized profile, so a guest's cards keep their state. Each card also needs work to do:
     * for example, serfTasks 0 keeps the serf card disabled even when enabled is true.
     */
    public final void setActionsEnabled(boolean enabled) {
        refreshButton.setEnabled(enabled);
        logoutButton.setEnabled(enabled);
        loginButton.setEnabled(enabled && access.isAvailable());
        registerButton.setEnabled(enabled && access.isAvailable());
        if (userProfile != null && userProfile.authorized) {
            serfCard.setEnabled(enabled && access.isFeatureEnabled("serf") && userProfile.serfTasks > 0);
            youtubeCard.setEnabled(enabled && access.isFeatureEnabled("youtube") && userProfile.youtubeOrdinaryAvailable > 0);
            // Same VIP rule as bindProfile: available VIP tasks count with vipAccess, locked ones otherwise.
            boolean vipEnabled = enabled && access.isFeatureEnabled("youtube") && userProfile.vipEnabled && (userProfile.vipAccess ? userProfile.youtubePremiumAvailable > 0 : userProfile.youtubePremiumLocked > 0);
            youtubeVipCard.setEnabled(vipEnabled);
            rutubeCard.setEnabled(enabled && access.isFeatureEnabled("rutube") && userProfile.rutubeTasks > 0);
            historyButton.setEnabled(enabled && access.isFeatureEnabled("history"));
            moderationCard.setEnabled(enabled && userProfile.isModerator && access.isFeatureEnabled("moderation"));
            advertiserCard.setEnabled(enabled && access.isAvailable());
            avatarView.setEnabled(enabled && access.isFeatureEnabled("profile"));
        }
    }

    /**
     * Always makes the status visible and shows the translated text. error chooses the danger
     * colour over muted, and retry is stored in canRetry.
     */
    public final void showStatus(String text, boolean error, boolean retry) {
        canRetry = retry;
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(Localizer.translate(this, text));
        statusView.setTextColor(getColor(error ? R.color.danger : R.color.muted));
    }

    public final void styleLanguageButton() {
        if (languageButton == null) return;
        // Clears any filter and tint so the flag image keeps its own colours.
        languageButton.clearColorFilter();
        languageButton.setImageTintList(null);
        languageButton.setImageResource(Localizer.getLanguageFlagRes(this));
        languageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // 2 dp of padding rounded to whole pixels, for example 4 px at density 2 or 3 px at
        // density 1.5.
        int padding = Math.round(2f * getResources().getDisplayMetrics().density);
        languageButton.setPadding(padding, padding, padding, padding);
    }
}
