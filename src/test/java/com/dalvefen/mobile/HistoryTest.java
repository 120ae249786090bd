/*
 * Checks the earnings history screen against the entries the backend recorded for the signed-in
 * user. earn completes a task through the same ServerApi calls the task and player screens use,
 * advancing the main looper clock by the task's duration before it sends the closing heartbeat.
 * Other tests cover a guest with no session, a section switched off in the config, and a failed
 * load followed by a retry.
 */
package com.dalvefen.mobile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.ServerApi;
import app.core.StatusResult;
import app.core.TaskResponse;
import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;

/** The earnings history through HistoryActivity as the dashboard opens it. */
@Config(qualifiers = "ru")
public class HistoryTest extends AppTestBase {

    /** Does one task as the task screen and the player page do: next task, then a heartbeat once its timer has run. */
    private static TaskResponse earn(String type, String mode) throws Exception {
        TaskResponse task = ServerApi.fetchNextTask(type, mode);
        // The backend's message becomes the failure text, so a refused task says why.
        assertTrue(task.message, task.success);
        // The looper clock is moved forward by the task's timer, as if the player had kept the
        // page open.
        Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(task.durationSeconds));
        // An empty heartbeat URL in the response falls back to the serf heartbeat path.
        String heartbeat = task.heartbeatUrl.isEmpty() ? "/api/mobile/serf_heartbeat.php" : task.heartbeatUrl;
        // Reports the whole duration as watched, e.g. a 30 s task sends 30000 ms.
        StatusResult done = ServerApi.sendViewProgress(heartbeat, task.taskId, task.visitId, task.token, task.durationSeconds * 1000L);
        assertTrue(done.message, done.ready);
        return task;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsCreditedTasksNewestFirstWithTheirSums() throws Exception {
        StandInBackend.User user = signIn();
        MainActivity main = open(MainActivity.class);
        main.historyButton.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        HistoryActivity history = open(HistoryActivity.class, intent);
        assertEquals("Выполненных заданий пока нет.", history.statusText.getText().toString());
        assertEquals(0, history.historyList.getChildCount());
        assertEquals("0", history.completedValue.getText().toString());

        // Two serf tasks and then one YouTube task, so the newest entry is the YouTube one.
        TaskResponse[] done = {earn("serf", "any"), earn("serf", "any"), earn("youtube", "standard")};
        history.refreshButton.performClick();
        settle(history);

        Context context = RuntimeEnvironment.getApplication();
        double sum = 0;
        // All three tasks were done just now, so the backend's total must match both the today and
        // the week figure.
        for (StandInBackend.HistoryEntry entry : user.history) sum += entry.amount;
        assertEquals(3, user.history.size());
        assertEquals(ServerApi.formatMoney(context, sum), history.todayValue.getText().toString());
        assertEquals(ServerApi.formatMoney(context, sum), history.weekValue.getText().toString());
        assertEquals("3", history.completedValue.getText().toString());
        assertEquals(View.GONE, history.statusText.getVisibility());
        assertEquals(View.GONE, history.emptyState.getVisibility());
        assertEquals(3, history.historyList.getChildCount());
        // The backend stores timestamps in seconds, hence the times 1000; all three entries fall
        // on this one date.
        String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date(user.history.get(0).timestamp * 1000));
        for (int i = 0; i < 3; i++) {
            View row = history.historyList.getChildAt(i);
            // Rows are newest first, so row i shows entry 2 - i, e.g. row 0 is the third task, the
            // YouTube one.
            StandInBackend.HistoryEntry entry = user.history.get(2 - i);
            assertEquals(done[2 - i].title, text(row, R.id.historyTitle));
            assertTrue(text(row, R.id.historyMeta), text(row, R.id.historyMeta).startsWith((i == 0 ? "YouTube" : "Серфинг") + " · " + date + " · "));
            assertEquals("+" + ServerApi.formatMoney(context, entry.amount), text(row, R.id.historyAmount));
        }
    }

    @Test
    public void anExpiredSessionOrADisabledSectionShowsWhyNothingIsListed() throws Exception {
        // Without a session the screen explains why and leaves refresh enabled.
        HistoryActivity guest = open(HistoryActivity.class);
        assertEquals("Сессия завершена. Войдите в аккаунт заново.", guest.statusText.getText().toString());
        assertEquals(0, guest.historyList.getChildCount());
        assertTrue(guest.refreshButton.isEnabled());

        signIn();
        synchronized (backend) { backend.features.put("history", false); }
        try {
            // The config fetched a moment ago is still cached; a refresh fetches it anew.
            HistoryActivity off = open(HistoryActivity.class);
            off.refreshButton.performClick();
            settle(off);
            assertEquals("История отключена администратором.", off.statusText.getText().toString());
            assertEquals(View.VISIBLE, off.emptyState.getVisibility());
            // The same switch also hides the history item in the navigation.
            assertEquals(View.GONE, off.findViewById(R.id.navHistory).getVisibility());
        } finally {
            synchronized (backend) { backend.features.put("history", true); }
        }
    }

    @Test
    public void aFailedLoadOffersARetryThatReloads() throws Exception {
        signIn();
        backend.offline = true;
        HistoryActivity history;
        try {
            history = open(HistoryActivity.class);
            // The failed load is detected while opening, so the retry button must be shown at
            // once.
            assertEquals("Не удалось загрузить историю. Проверьте интернет и серверный файл history.php.", history.statusText.getText().toString());
            assertTrue(history.refreshButton.isEnabled());
            assertEquals(View.VISIBLE, history.findViewById(R.id.retryButton).getVisibility());
        } finally {
            backend.offline = false;
        }
        // The retry runs after the backend is back, and its reload shows the empty-history
        // message.
        history.findViewById(R.id.retryButton).performClick();
        settle(history);
        assertEquals("Выполненных заданий пока нет.", history.statusText.getText().toString());
        Context context = RuntimeEnvironment.getApplication();
        // The reload also stores the backend's exchange rate and its source in the
        // "dalvefen_currency" preferences.
        assertEquals(backend.usdRub, ServerApi.getUsdRubRate(context), 0.0001);
        assertEquals(backend.rateSource, context.getSharedPreferences("dalvefen_currency", Context.MODE_PRIVATE).getString("rate_source", ""));
    }
}
