/*
 * Checks the start screen, the dashboard and the bottom navigation against values and flags set on
 * the shared backend, with Russian both as the resource qualifier and as the JVM default locale.
 * Every backend change goes through change, which runs it while holding the backend's monitor;
 * refreshWhile applies a change, forces a dashboard reload and settles, then undoes the change in
 * finally so later tests see the defaults. Install reports and session refreshes are counted from
 * the backend's log, filtered by this device's installation id. The test edits the
 * "dalvefen_install_report" preferences directly to make a report due again.
 */
package com.dalvefen.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.core.AuthPrefs;
import app.core.ServerApi;
import app.core.TaskResponse;
import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the dashboard and the bottom navigation, on a Russian device. */
@Config(qualifiers = "ru")
public class DashboardTest extends AppTestBase {
    /**
     * The JVM default locale from before the test, put back in restore so that other test classes
     * keep theirs.
     */
    private Locale before;

    @Before
    public void russian() throws Exception {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
    }

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    /**
     * Holding the backend's monitor keeps a change from being seen half done by a request, and
     * matches the locked read in reports.
     */
    private static void change(Runnable change) {
        synchronized (backend) {
            change.run();
        }
    }

    /** A forced dashboard load while the backend is changed. */
    private void refreshWhile(MainActivity main, Runnable change, Runnable undo) throws Exception {
        // The change is in place before the click, so the forced load sees it; the undo runs even
        // if the click or settle throws.
        change(change);
        try {
            main.refreshButton.performClick();
            settle(main);
        } finally {
            change(undo);
        }
    }

    /**
     * The preferences where the install report keeps its version code and success times; tests
     * rewrite these to force or delay a report.
     */
    private static SharedPreferences reportPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dalvefen_install_report", Context.MODE_PRIVATE);
    }

    /** How many install reports or session refreshes this device has sent. */
    private static long reports(String action) {
        // Only entries from this device's installation id count, because the backend log holds the
        // reports of every test.
        String id = ServerApi.getInstallationId(RuntimeEnvironment.getApplication());
        synchronized (backend) {
            return backend.installReports.stream().filter(r -> id.equals(r.get("installation_id")) && action.equals(r.get("action"))).count();
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherSplashOpensGuestDashboardAndReportsInstall() throws Exception {
        StartActivity start = open(StartActivity.class);
        assertEquals("Нажмите, чтобы начать\n", visibleText(start.findViewById(R.id.startRoot)));
        // Two taps in a row must start exactly one screen; the null from the second
        // getNextStartedActivity proves that no second intent was sent.
        start.findViewById(R.id.startRoot).performClick();
        start.findViewById(R.id.startRoot).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());
        // The report is sent on a worker thread, so the count is read only once that worker is
        // idle.
        awaitIdle(AuthPrefs.reportInFlight);
        assertEquals(1L, reports("install_report"));

        MainActivity main = open(MainActivity.class, next);
        // A guest sees only the two button labels; no stats or task cards are visible.
        assertEquals("Войти\nСоздать аккаунт\n", visibleText(main.getWindow().getDecorView()));
        assertTrue(main.loginButton.isEnabled() && main.registerButton.isEnabled() && main.refreshButton.isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.bottomNavigation).getVisibility());
    }

    @Test
    public void installReportIsSentOncePerDayOrOnNewVersion() throws Exception {
        open(StartActivity.class);
        awaitIdle(AuthPrefs.reportInFlight);
        // Reopened at once with a report already done today and the same version, so no worker may
        // start.
        open(StartActivity.class);
        assertFalse(AuthPrefs.reportInFlight.get());
        // A stored version code that differs from the running build makes the next start report
        // again, bringing the total to 2.
        reportPrefs().edit().putInt("last_version_code", 50).commit();
        open(StartActivity.class);
        awaitIdle(AuthPrefs.reportInFlight);
        // A last success 25 hours ago is 90,000,000 ms old, more than a day's 86,400,000 ms, so a
        // third report is due.
        reportPrefs().edit().putLong("last_success_at", System.currentTimeMillis() - 25 * 3_600_000L).commit();
        open(StartActivity.class);
        awaitIdle(AuthPrefs.reportInFlight);
        assertEquals(3L, reports("install_report"));
    }

    @Test
    public void signedInDashboardShowsWhatTheBackendComputed() throws Exception {
        StandInBackend.User user = signIn();
        change(() -> {
            user.rating = 7.25;
            user.balanceMain = 12;
            user.moderator = true;
        });
        // A last refresh seven hours back is older than the six-hour limit noted below, so opening
        // the dashboard must start one session refresh.
        reportPrefs().edit().putLong("last_authorized_success_at", System.currentTimeMillis() - 7 * 3_600_000L).commit();
        // A one-second site that the next serf task picks first, so a visit earns at once.
        StandInBackend.Campaign quick = backend.addCampaign(backend.user("admin"), "serf", "1 s", backend.baseUrl() + "/site/1", 1, 0.05, 1);
        // The refresh time stored later must be no earlier than this moment.
        long opened = System.currentTimeMillis();
        MainActivity main;
        int serfBefore;
        try {
            // Set under the lock, since the backend may be serving a request from another thread.
            change(() -> quick.vip = true);
            main = open(MainActivity.class);
            serfBefore = Integer.parseInt(text(main, R.id.serfCount));
            TaskResponse serf = ServerApi.fetchNextTask("serf", "any");
            // A 1000 ms heartbeat covers the whole one-second site, so the visit is credited
            // straight away.
            assertTrue(ServerApi.sendViewProgress(serf.heartbeatUrl, serf.taskId, serf.visitId, serf.token, 1000).ready);
        } finally {
            // The campaign is removed even if the visit fails, so later tests do not pick it.
            change(() -> backend.campaigns.remove(quick));
        }
        awaitIdle(AuthPrefs.refreshInFlight);
        assertEquals(1L, reports("refresh"));
        assertTrue(reportPrefs().getLong("last_authorized_success_at", 0) >= opened);

        main.refreshButton.performClick();
        settle(main);
        assertEquals(user.login, text(main, R.id.userName));
        // The balance of 12 plus today's 0,035 is shown with two decimals as 12,04.
        assertEquals("12,04 ₽", text(main, R.id.balanceValue));
        assertEquals("7,25", text(main, R.id.ratingValue));
        assertEquals("0,035 ₽ 0,035 ₽ 1", text(main, R.id.earningsTodayValue) + " " + text(main, R.id.earningsWeekValue)
                + " " + text(main, R.id.completedTodayValue));
        assertTrue(text(main, R.id.lastUpdated).matches("Обновлено в \\d\\d:\\d\\d"));
        int serfAfter = Integer.parseInt(text(main, R.id.serfCount));
        // The visited campaign is gone by now, so the forced reload lists one serf task fewer than
        // the first load did.
        assertEquals(serfBefore - 1, serfAfter);
        int total = serfAfter + Integer.parseInt(text(main, R.id.youtubeCount)) + Integer.parseInt(text(main, R.id.rutubeCount));
        assertEquals("Доступно: " + total, text(main, R.id.totalTasks));
        // The moderator flag set above shows the moderation card; a signed-in user also gets the
        // advertiser section and the bottom navigation.
        for (int id : new int[] {R.id.moderationCard, R.id.advertiserSection, R.id.bottomNavigation}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals("Данные обновлены", text(main, R.id.status));
        // Moving the looper clock 1.7 s ahead lets the status message's timed hide run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertEquals(View.GONE, main.statusView.getVisibility());
        // The session was refreshed a moment ago: no second refresh within six hours.
        assertFalse(AuthPrefs.refreshInFlight.get());
        assertEquals(1L, reports("refresh"));
        // Reopened within the config's cache time: the stored copy is current, not a fallback.
        assertEquals("Данные обновлены", text(open(MainActivity.class), R.id.status));
    }

    @Test
    public void cardWithNoTasksIsDimmedAndDisabledAndAnOffFeatureIsHidden() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class);
        List<StandInBackend.Campaign> rutube = new ArrayList<>();
        refreshWhile(main, () -> {
            backend.features.put("youtube", false);
            // Only the rutube campaigns that are active now are collected, so the undo reactivates
            // exactly those and no others.
            backend.campaigns.stream().filter(c -> "rutube".equals(c.type) && "active".equals(c.state)).forEach(rutube::add);
            rutube.forEach(c -> c.state = "paused");
        }, () -> {
            backend.features.put("youtube", true);
            rutube.forEach(c -> c.state = "active");
        });
        assertEquals("0", text(main, R.id.rutubeCount));
        assertEquals("Сейчас нет доступных заданий", text(main, R.id.rutubeSubtitle));
        assertFalse(main.rutubeCard.isEnabled());
        // The card is dimmed to 0.58 and disabled, while still visible, when it has no tasks.
        assertEquals(0.58f, main.rutubeCard.getAlpha(), 0.001);
        for (int id : new int[] {R.id.youtubeCard, R.id.youtubeVipCard, R.id.moderationCard}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        // With YouTube off and no rutube tasks, the total is the serf count alone.
        assertEquals("Доступно: " + text(main, R.id.serfCount), text(main, R.id.totalTasks));
    }

    @Test
    public void vipCardFollowsTheSubscriptionRules() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class);
        // Without a subscription the VIP card is only half-dimmed to 0.72 and stays tappable, with
        // a subtitle saying what is missing.
        assertEquals(0.72f, main.youtubeVipCard.getAlpha(), 0.001);
        assertTrue(main.youtubeVipCard.isEnabled());
        assertEquals("Нужна активная VIP-подписка", text(main, R.id.youtubeVipSubtitle));

        // A second signIn replaces the session with a new account; its vip flag needs no undo
        // because no later test uses this account.
        StandInBackend.User vip = signIn();
        refreshWhile(main, () -> vip.vip = true, () -> { });
        assertEquals(1f, main.youtubeVipCard.getAlpha(), 0.001);
        assertEquals("VIP-задания · награда ×1.5", text(main, R.id.youtubeVipSubtitle));

        // With VIP turned off on the backend the card is removed altogether, not just dimmed.
        refreshWhile(main, () -> backend.vipEnabled = false, () -> backend.vipEnabled = true);
        assertEquals(View.GONE, main.youtubeVipCard.getVisibility());
    }

    @Test
    public void blockedConfigOrStoppedBackendShowsWhyAndWhatStillWorks() throws Exception {
        MainActivity main = open(MainActivity.class);
        backend.offline = true;
        try {
            main.refreshButton.performClick();
            settle(main);
        } finally {
            backend.offline = false;
        }
        assertEquals("Не удалось подключиться к серверу. Нажмите обновить.", text(main, R.id.status));
        assertTrue(main.refreshButton.isEnabled() && main.loginButton.isEnabled());

        // Every undo resets all three flags, whichever one the change set.
        Runnable undo = () -> {
            backend.maintenance = false;
            backend.appEnabled = true;
            backend.minimumVersionCode = 1;
        };
        refreshWhile(main, () -> backend.maintenance = true, undo);
        assertEquals("В приложении проводятся технические работы.", text(main, R.id.status));
        // During maintenance only refresh stays enabled, and a tap on the disabled login button
        // starts nothing.
        assertFalse(main.loginButton.isEnabled() || main.registerButton.isEnabled());
        assertTrue(main.refreshButton.isEnabled());
        main.loginButton.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        refreshWhile(main, () -> backend.appEnabled = false, undo);
        assertEquals("Мобильное приложение отключено администратором.", text(main, R.id.status));
        // A minimum version code of 52 marks the running build as outdated, so the backend refuses
        // it.
        refreshWhile(main, () -> backend.minimumVersionCode = 52, undo);
        assertEquals("Эта версия приложения устарела. Установите обязательное обновление.", text(main, R.id.status));
        assertFalse(main.registerButton.isEnabled());

        // A signed-in user under maintenance also loses the task section and the bottom
        // navigation, not just the login buttons.
        signIn();
        refreshWhile(main, () -> backend.maintenance = true, undo);
        assertEquals("В приложении проводятся технические работы.", text(main, R.id.status));
        assertEquals(View.GONE, main.taskSection.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bottomNavigation).getVisibility());
    }

    @Test
    public void bottomNavigationOpensEachSectionAndHidesAnOffOne() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class);
        // The item for the screen already shown is disabled.
        assertFalse(main.findViewById(R.id.navHome).isEnabled());
        int[] items = {R.id.navHistory, R.id.navWallets, R.id.navProfile};
        Class<?>[] screens = {HistoryActivity.class, WalletsActivity.class, ProfileActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The flags must equal REORDER_TO_FRONT exactly, so a section that is already open is
            // brought forward and not created again.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        }
        HistoryActivity history = open(HistoryActivity.class);
        history.findViewById(R.id.navHome).performClick();
        Intent home = shadowOf(history).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home from a section clears the screens above the existing dashboard and reuses it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());

        // A section switched off in the config loses its navigation item, while the other items
        // stay.
        refreshWhile(main, () -> backend.features.put("wallets", false), () -> backend.features.put("wallets", true));
        assertEquals(View.GONE, main.findViewById(R.id.navWallets).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navProfile).getVisibility());
    }
}
