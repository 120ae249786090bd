/*
 * Robolectric tests for TaskActivity that play the WebView's side by hand: they call its
 * WebViewClient page callbacks, offer it navigations through shouldOverrideUrlLoading, answer a
 * JavaScript alert and advance the main looper so the countdown and heartbeats run. Screens come
 * either from a tapped dashboard card (fromCard) or from a built intent (taskScreen), and both go
 * through show, which gives the window focus and settles. Results are read back from the backend's
 * User and Campaign objects. backend is a static field shared by the tests here, so tests that
 * change its flags or campaigns put them back in finally blocks.
 */
package com.dalvefen.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Serf, YouTube, YouTube VIP and RuTube tasks: the dashboard cards, TaskActivity and its heartbeats. */
@Config(qualifiers = "ru")
public class TaskTest extends AppTestBase {

    @Test
    public void serfTaskCountsDownAndCreditsTheReward() throws Exception {
        StandInBackend.User user = signIn();
        // fromCard hands back a screen that has already loaded its first link, so served can find
        // the campaign from the loaded URL.
        TaskActivity task = fromCard(open(MainActivity.class).serfCard).get();
        StandInBackend.Campaign campaign = served(task);
        assertEquals(campaign.title, text(task.titleView));
        // The timer does not count until the page callbacks report the page on screen (see
        // onlyTimeOnScreenCounts), so the countdown starts here.
        pageShown(task);
        run(task, 3);
        int left = secondsLeft(task);
        // Three seconds are twelve 250 ms steps; the bounds allow for where the first tick falls,
        // e.g. a 20 s timer must read 16 to 19.
        assertTrue("seconds left " + left, left < campaign.timer && left >= campaign.timer - 4);

        // Stops as soon as finished turns true; campaign.timer only caps the wait at timer * 4
        // steps.
        runUntil(task, () -> task.finished, campaign.timer);
        assertEquals("Задание подтверждено", ShadowToast.getTextOfLatestToast());
        assertEquals("Просмотр засчитан. Открываем следующую ссылку…", text(task.stateTextView));
        assertEquals(campaign.reward, user.balanceMain, 1e-9);
        assertEquals(campaign.title, user.history.get(user.history.size() - 1).title);

        // One more second covers the pause before the next link: finished is reset and a different
        // http URL is loaded.
        run(task, 1);
        assertTrue(url(task), !task.finished && url(task).startsWith("http") && !url(task).equals(campaign.url));
    }

    @Test
    public void heartbeatRetriesTemporaryFailuresButStopsOnAStopCode() throws Exception {
        StandInBackend.User user = signIn();
        TaskActivity task = fromCard(open(MainActivity.class).serfCard).get();
        StandInBackend.Campaign campaign = served(task);
        double budget = campaign.balance;
        try {
            pageShown(task);
            // A maintenance reply counts as temporary: the timer shows the retry text and the page
            // stays visible instead of giving way to the state panel.
            backend.maintenance = true;
            run(task, 3);
            assertEquals("Повтор…", text(task.timerTextView));
            assertEquals(View.VISIBLE, task.webView.getVisibility());
            backend.maintenance = false;
            // Seven seconds without network leave the timer on its no-network text, and the task
            // is still not stopped.
            backend.offline = true;
            run(task, 7);
            assertEquals("Нет сети", text(task.timerTextView));
            backend.offline = false;
            run(task, 3);
            assertTrue(text(task.timerTextView).endsWith(" сек."));

            // The campaign field is written under the backend's lock.
            synchronized (backend) {
                campaign.balance = 0;
            }
            // A spent budget is a stop code: the state panel appears within one timer span, and
            // nothing is credited or written to history.
            runUntil(task, () -> task.statePanel.getVisibility() == View.VISIBLE, campaign.timer);
            assertEquals("Серфинг остановлен", text(task.stateTitleView));
            assertEquals("Бюджет задания исчерпан.", text(task.stateTextView));
            assertEquals("Повторить", text(task.stateActionButton));
            assertEquals(0, user.balanceMain, 0);
            assertTrue(user.history.isEmpty());

            // Retry asks for another link; the exhausted campaign is not served again, so the new
            // URL must differ.
            task.stateActionButton.performClick();
            settle(task);
            assertTrue(url(task), !url(task).equals(campaign.url) && task.webView.getVisibility() == View.VISIBLE);
        } finally {
            // Restores the flags and budget even when an assertion fails, since the static backend
            // outlives this test.
            backend.maintenance = false;
            backend.offline = false;
            synchronized (backend) {
                campaign.balance = budget;
            }
        }
    }

    @Test
    public void onlyTimeOnScreenCounts() throws Exception {
        signIn();
        ActivityController<TaskActivity> screen = fromCard(open(MainActivity.class).serfCard);
        TaskActivity task = screen.get();
        String page = url(task);
        int timer = served(task).timer;
        pageShown(task);
        run(task, 3);
        // The first 3 s counted. Each of the next three 30 s spans is off screen: activity paused,
        // window focus lost, then the same page restarting its load.
        screen.pause();
        hidden(task, 30);
        screen.resume();
        run(task, 2);
        screen.windowFocusChanged(false);
        hidden(task, 30);
        screen.windowFocusChanged(true);
        run(task, 2);
        // A page start on the current URL puts the screen back into loading, and time stops
        // counting until pageShown reports it visible again.
        shadowOf(task.webView).getWebViewClient().onPageStarted(task.webView, page, null);
        assertEquals("Загрузка…", text(task.timerTextView));
        hidden(task, 30);
        pageShown(task);
        run(task, 2);
        // about 9 s were on screen, 90 s were not
        assertEquals(page, url(task));
        int left = secondsLeft(task);
        // On screen 3 + 2 + 2 + 2 = 9 s, so a 20 s timer must read 9 to 13; the 90 s off screen
        // would have ended the task had they counted.
        assertTrue("seconds left " + left, left <= timer - 7 && left >= timer - 11);
    }

    @Test
    public void youtubeTaskPlaysInTheAppPlayerAndCompletesFromThePage() throws Exception {
        signIn();
        TaskActivity task = fromCard(open(MainActivity.class).youtubeCard).get();
        String player = url(task);
        // The card opens the backend's own player page with platform=youtube rather than a YouTube
        // page.
        assertTrue(player, player.startsWith(backend.baseUrl() + "/api/mobile/youtube_player.php?platform=youtube&")
                && player.endsWith("&app_player=114"));
        assertFalse(text(task.titleView).contains("×"));
        pageShown(task);
        // Once the page is shown the activity evaluates its automation script, which ends by
        // calling its function with the task type.
        String script = shadowOf(task.webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("__dalvefenAndroidTaskAutomation") && script.endsWith("})(\"youtube\");\n"));

        // false lets the WebView load it: the backend's /app/ page in the main frame and a YouTube
        // embed in a subframe pass, while a YouTube watch page in the main frame is blocked with a
        // toast.
        assertFalse(navigate(task, backend.baseUrl() + "/app/", true));
        assertFalse(navigate(task, "https://www.youtube.com/embed/M7lc1UVf-VE", false));
        assertTrue(navigate(task, "https://www.youtube.com/watch?v=M7lc1UVf-VE", true));
        assertEquals("Ролик воспроизводится внутри приложения", ShadowToast.getTextOfLatestToast());

        boolean[] confirmed = {false};
        // The receiver runs when the app confirms or cancels the result, so the flag shows the
        // alert was settled rather than left pending; its message is repeated as a toast.
        JsResult alert = new JsResult(result -> confirmed[0] = true);
        assertTrue(shadowOf(task.webView).getWebChromeClient().onJsAlert(task.webView, player, "Нажмите «Начать просмотр»", alert));
        assertTrue(confirmed[0]);
        assertEquals("Нажмите «Начать просмотр»", ShadowToast.getTextOfLatestToast());

        // The completion signal is a navigation the app blocks and handles itself, confirming the
        // task.
        assertTrue(navigate(task, "dalvefen://task-complete?type=youtube", true));
        assertEquals("Задание подтверждено", ShadowToast.getTextOfLatestToast());
        assertEquals("Просмотр засчитан. Открываем следующий ролик…", text(task.stateTextView));
        run(task, 1);
        assertTrue(url(task), url(task).contains("/api/mobile/youtube_player.php?") && !url(task).equals(player));
    }

    @Test
    public void vipCardNeedsVipAccess() throws Exception {
        StandInBackend.User user = signIn();
        MainActivity main = open(MainActivity.class);
        main.youtubeVipCard.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Нужна активная VIP-подписка", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        user.vip = true;
        // A new dashboard is opened after the flag changes; its card then starts TaskActivity with
        // premium_mode=premium.
        ActivityController<TaskActivity> screen = fromCard(open(MainActivity.class).youtubeVipCard);
        assertEquals("premium", screen.getIntent().getStringExtra("premium_mode"));
        TaskActivity task = screen.get();
        StandInBackend.Campaign campaign = served(task);
        assertTrue(campaign.premiumOnly);
        // Premium campaigns show the backend's multiplier after the title, e.g. "Title ×2" for a
        // multiplier of 2.
        assertEquals(campaign.title + " ×" + backend.premiumMultiplier, text(task.titleView));
    }

    @Test
    public void rutubeTaskStaysOnTheAppHostAndIgnoresAnotherTasksSignal() throws Exception {
        signIn();
        ActivityController<TaskActivity> screen = fromCard(open(MainActivity.class).rutubeCard);
        TaskActivity task = screen.get();
        assertTrue(url(task), url(task).contains("youtube_player.php?platform=rutube&") && url(task).endsWith("&app_player=114"));
        pageShown(task);
        assertTrue(shadowOf(task.webView).getLastEvaluatedJavascript().endsWith("})(\"rutube\");\n"));
        int toasts = ShadowToast.shownToastCount();
        // A RuTube page in the main frame is blocked without a toast, unlike a YouTube watch page.
        assertTrue(navigate(task, "https://rutube.ru/video/c6cc4d620b1d4338901770a44b3e82f4/", true));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A completion signal naming another type is still blocked but leaves the task unfinished;
        // only type=rutube completes it.
        assertTrue(navigate(task, "dalvefen://task-complete?type=youtube", true));
        assertFalse(task.finished);
        assertTrue(navigate(task, "dalvefen://task-complete?type=rutube", true));
        assertTrue(task.finished);
        assertEquals("Задание подтверждено", ShadowToast.getTextOfLatestToast());

        // Left within the pause before the next task: the next-task step is dropped with the screen.
        screen.pause().stop().destroy();
        // Idling a second after destroy runs whatever the screen left queued on the main looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void noTasksOffersARecheckAndNoSessionSendsHome() throws Exception {
        signIn();
        // Active RuTube campaigns are collected first, then paused, so finally reactivates exactly
        // those and leaves already paused ones alone.
        List<StandInBackend.Campaign> paused = new ArrayList<>();
        TaskActivity task;
        try {
            synchronized (backend) {
                for (StandInBackend.Campaign c : backend.campaigns) {
                    if ("rutube".equals(c.type) && "active".equals(c.state)) paused.add(c);
                }
                for (StandInBackend.Campaign c : paused) c.state = "paused";
            }
            task = taskScreen("rutube").get();
            assertEquals("Заданий пока нет", text(task.stateTitleView));
            assertEquals("Доступных роликов RuTube сейчас нет.", text(task.stateTextView));
            assertEquals("Проверить ещё раз", text(task.stateActionButton));
        } finally {
            synchronized (backend) {
                for (StandInBackend.Campaign c : paused) c.state = "active";
            }
        }
        task.stateActionButton.performClick();
        settle(task);
        assertTrue(url(task), task.webView.getVisibility() == View.VISIBLE && url(task).contains("platform=rutube"));

        // Without a session the screen shows the ended-session state, and its button finishes the
        // activity rather than loading a page.
        signOut();
        TaskActivity guest = taskScreen("serf").get();
        assertEquals("Сессия завершена", text(guest.stateTitleView));
        assertEquals("На главную", text(guest.stateActionButton));
        guest.stateActionButton.performClick();
        assertTrue(guest.isFinishing());
    }

    /** Taps a dashboard card and opens the task screen it starts, with window focus as the system gives it. */
    private ActivityController<TaskActivity> fromCard(View card) throws Exception {
        card.performClick();
        Intent intent = shadowOf((MainActivity) card.getContext()).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
        return show(intent);
    }

    private ActivityController<TaskActivity> taskScreen(String type) throws Exception {
        // Builds the intent a card would send, with the type doubling as title and premium_mode
        // set to any.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("type", type);
        return show(intent.putExtra("title", type).putExtra("premium_mode", "any"));
    }

    private static ActivityController<TaskActivity> show(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; focus is given explicitly,
        // as screen time counts only while the window has focus.
        ActivityController<TaskActivity> screen = Robolectric.buildActivity(TaskActivity.class, intent).setup().windowFocusChanged(true);
        settle(screen.get());
        return screen;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int secondsLeft(TaskActivity task) {
        // Parses the number before " сек."; any other timer text, such as the retry text, throws
        // NumberFormatException.
        return Integer.parseInt(text(task.timerTextView).replace(" сек.", ""));
    }

    private static String url(TaskActivity task) {
        return shadowOf(task.webView).getLastLoadedUrl();
    }

    private static StandInBackend.Campaign served(TaskActivity task) {
        for (StandInBackend.Campaign c : backend.campaigns) {
            // A serf task loads the campaign URL itself; a video task loads the player with a task
            // parameter, and the ampersands on both sides keep id 1 from matching &task=12&.
            if (c.url.equals(url(task)) || url(task).contains("&task=" + c.id + "&")) return c;
        }
        throw new AssertionError("no campaign for " + url(task));
    }

    /** What the WebView does once the page it was given is on screen. */
    private static void pageShown(TaskActivity task) {
        WebViewClient client = shadowOf(task.webView).getWebViewClient();
        client.onPageStarted(task.webView, url(task), null);
        client.onPageCommitVisible(task.webView, url(task));
        client.onPageFinished(task.webView, url(task));
    }

    /** A navigation the page starts, offered to the app's WebViewClient; true means the app blocked it. */
    private static boolean navigate(TaskActivity task, String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every request is a GET with a gesture and no
        // redirect.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(task.webView).getWebViewClient().shouldOverrideUrlLoading(task.webView, request);
    }

    private static void hidden(TaskActivity task, int seconds) throws Exception {
        // One idleFor over the whole span rather than quarter-second steps, then a settle; used
        // for spans the screen should not count.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle(task);
    }

    private static void run(TaskActivity task, int seconds) throws Exception {
        runUntil(task, () -> false, seconds);
    }

    private static void runUntil(TaskActivity task, BooleanSupplier done, int seconds) throws Exception {
        // Checks done before each 250 ms step, for at most seconds * 4 steps, e.g. runUntil(task,
        // done, 20) advances up to 80 steps, 20 s.
        for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            settle(task);
        }
    }
}
