/*
 * Drives the moderation screens against the shared backend object. Helpers seed campaigns in the
 * "moderation" state and make the signed-in user a moderator, and each test then works the list by
 * row title. The main path is take, then approve or reject through a dialog. After that the
 * campaign's state changes in the backend and its row leaves the list. Other tests cover the queue
 * spinner, the preview and web-panel intents, the refusal for non-moderators, the required
 * rejection reason, and a take made under a raised shield difficulty that is put back afterwards.
 */
package com.dalvefen.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** The moderation queue as a moderator works it, behind the shield's proof of work. */
@Config(qualifiers = "ru")
public class ModerationTest extends AppTestBase {

    /**
     * Creates a campaign owned by the given user and puts it straight into the "moderation" state
     * so it shows up in the queue. The change is made under the backend's lock, as the other
     * backend edits here are.
     */
    private StandInBackend.Campaign waiting(StandInBackend.User owner, String title, double budget) {
        synchronized (backend) {
            StandInBackend.Campaign c = backend.addCampaign(owner, "serf", title, "https://" + owner.login + ".example/", 20, 0.05, budget);
            c.state = "moderation";
            return c;
        }
    }

    /**
     * Signs in a fresh user and flags it as a moderator. Screens opened after this act for that
     * user, so owners signed in earlier stay ordinary users.
     */
    private StandInBackend.User moderator() throws Exception {
        StandInBackend.User user = signIn();
        synchronized (backend) {
            user.moderator = true;
        }
        return user;
    }

    /** The row of the campaign with this title in the moderation list. */
    private static View row(ModerationActivity screen, String title) {
        for (int i = 0; i < screen.moderationList.getChildCount(); i++) {
            View row = screen.moderationList.getChildAt(i);
            // Matching the title followed by a line break requires the title to end a line of the
            // row's text, so a longer title that merely starts with it does not match.
            if (visibleText(row).contains(title + "\n")) return row;
        }
        // Failing with the whole list's text shows which titles were present instead.
        throw new AssertionError(title + " is not listed:\n" + visibleText(screen.moderationList));
    }

    private static void click(ModerationActivity screen, String title, int button) throws Exception {
        // The row is looked up again on every call because actions rebuild the list. settle lets
        // the started request finish before the caller asserts.
        row(screen, title).findViewById(button).performClick();
        settle(screen);
    }

    @Test
    public void moderatorApprovesRejectsTakesAndReleasesFromTheDashboard() throws Exception {
        StandInBackend.Campaign first = waiting(signIn(), "Первый сайт", 5);
        StandInBackend.Campaign second = waiting(signIn(), "Второй сайт", 5);
        moderator();
        MainActivity main = open(MainActivity.class);
        assertEquals(View.VISIBLE, main.moderationCard.getVisibility());
        // The dashboard's task count is read before any approval, so the final check can expect
        // exactly one more.
        int serfTasks = Integer.parseInt(main.serfCount.getText().toString());
        main.moderationCard.performClick();
        // The card tap only starts an intent; opening the activity with that intent checks that
        // the card leads to this screen.
        ModerationActivity screen = open(ModerationActivity.class, Shadows.shadowOf(main).getNextStartedActivity());
        // "Свободно" marks a row that no moderator has taken yet.
        assertTrue(visibleText(row(screen, "Первый сайт")).contains("Свободно"));
        row(screen, "Второй сайт");

        // Taking pins the row to the current moderator ("Закреплено за вами") and raises the
        // "mine" counter to 1. Releasing sets the campaign's moderatorId back to 0 and frees the
        // row again.
        click(screen, "Второй сайт", R.id.takeButton);
        assertTrue(visibleText(row(screen, "Второй сайт")).contains("Закреплено за вами"));
        assertEquals("1", screen.mineValue.getText().toString());
        click(screen, "Второй сайт", R.id.releaseButton);
        assertEquals(0, second.moderatorId);
        assertTrue(visibleText(row(screen, "Второй сайт")).contains("Свободно"));

        click(screen, "Первый сайт", R.id.takeButton);
        click(screen, "Первый сайт", R.id.approveButton);
        // Approval asks for confirmation first; its positive button sends the request, after which
        // the campaign turns "active" and drops out of the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        assertEquals("Материал одобрен.", ShadowToast.getTextOfLatestToast());
        assertEquals("active", first.state);
        assertFalse(visibleText(screen.moderationList).contains("Первый сайт"));

        click(screen, "Второй сайт", R.id.takeButton);
        click(screen, "Второй сайт", R.id.rejectButton);
        // The reject dialog's content view holds the reason field as its first child.
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) Shadows.shadowOf(reason).getView()).getChildAt(0)).setText("Сайт не открывается");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        // Rejection stores the typed reason as the campaign's comment.
        assertEquals("rejected", second.state);
        assertEquals("Сайт не открывается", second.comment);
        assertFalse(visibleText(screen.moderationList).contains("Второй сайт"));

        // The approved campaign is offered to the other users: the dashboard counts one more task.
        MainActivity again = open(MainActivity.class);
        assertEquals(String.valueOf(serfTasks + 1), again.serfCount.getText().toString());
    }

    @Test
    public void queuesPreviewAndWebPanel() throws Exception {
        StandInBackend.Campaign video;
        StandInBackend.User owner = signIn();
        synchronized (backend) {
            video = backend.addCampaign(owner, "youtube", "Видео на проверке", "https://www.youtube.com/watch?v=M7lc1UVf-VE", 30, 0.11, 5);
            video.state = "moderation";
        }
        moderator();
        ModerationActivity screen = open(ModerationActivity.class);
        // Spinner position 2 is the queue that lists this youtube campaign. Position 3 holds
        // nothing here and shows the empty-queue text.
        screen.queueSpinner.setSelection(2);
        settle(screen);
        // Preview hands the campaign's URL to ModerationWebActivity in the "url" extra.
        click(screen, "Видео на проверке", R.id.previewButton);
        Intent preview = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ModerationWebActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(video.url, preview.getStringExtra("url"));

        screen.queueSpinner.setSelection(3);
        settle(screen);
        assertEquals(0, screen.moderationList.getChildCount());
        assertEquals("В этой очереди пока нет объектов.", screen.statusText.getText().toString());

        // The web-panel button points ModerationWebActivity at the backend's /moder page, and the
        // activity loads that address into its WebView.
        screen.findViewById(R.id.openWebButton).performClick();
        Intent panel = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(backend.baseUrl() + "/moder", panel.getStringExtra("url"));
        ModerationWebActivity web = open(ModerationWebActivity.class, panel);
        assertEquals(backend.baseUrl() + "/moder", Shadows.shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void nonModeratorHasNoCardAndNoQueue() throws Exception {
        // The campaign is owned by one user, and the screens then act for a second user who is not
        // a moderator.
        StandInBackend.Campaign item = waiting(signIn(), "Чужой сайт", 5);
        signIn();
        MainActivity main = open(MainActivity.class);
        // The dashboard hides the moderation card for this user. Opening the screen anyway yields
        // only the permission message and an empty list.
        assertEquals(View.GONE, main.moderationCard.getVisibility());
        ModerationActivity screen = open(ModerationActivity.class);
        assertEquals("Недостаточно прав для модерации.", screen.statusText.getText().toString());
        assertEquals(0, screen.moderationList.getChildCount());
        // The campaign stays in "moderation" because nothing could be done to it.
        assertEquals("moderation", item.state);
    }

    @Test
    public void rejectNeedsAReason() throws Exception {
        StandInBackend.Campaign item = waiting(signIn(), "Сайт без причины", 5);
        moderator();
        ModerationActivity screen = open(ModerationActivity.class);
        click(screen, "Сайт без причины", R.id.takeButton);
        click(screen, "Сайт без причины", R.id.rejectButton);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((ViewGroup) Shadows.shadowOf(reason).getView()).getChildAt(0);
        // A reason made of spaces counts as empty: the field gets an error and the dialog stays
        // open instead of sending the rejection. String.valueOf turns the CharSequence error into
        // a comparable string, or "null" if none was set.
        input.setText("   ");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        assertEquals("Укажите причину отказа", String.valueOf(input.getError()));
        assertTrue(reason.isShowing());
        assertEquals("moderation", item.state);
    }

    @Test
    public void takeSolvesAHarderShieldChallenge() throws Exception {
        StandInBackend.Campaign item = waiting(signIn(), "Сайт под защитой", 5);
        StandInBackend.User checker = moderator();
        // The original difficulty is kept so the finally block can restore it even when the take
        // fails, leaving later tests at the usual setting.
        int difficulty = backend.shieldDifficulty;
        try {
            // 17 bits: two whole zero bytes and one bit of the third, more than the app's default.
            synchronized (backend) {
                backend.shieldDifficulty = 17;
            }
            ModerationActivity screen = open(ModerationActivity.class);
            click(screen, "Сайт под защитой", R.id.takeButton);
            // The campaign belongs to the moderator only if the take went through despite the
            // harder challenge.
            assertEquals(checker.id, item.moderatorId);
        } finally {
            synchronized (backend) {
                backend.shieldDifficulty = difficulty;
            }
        }
    }
}
