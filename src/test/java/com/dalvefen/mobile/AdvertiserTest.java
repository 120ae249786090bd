/*
 * Drives the advertiser screens end to end under Robolectric with the ru qualifier. Each test
 * signs in with signIn, seeds the shared backend and opens MainActivity. It then follows the
 * advertiser card to AdvertiserActivity and on to a form or list card, and checks both the views
 * and the backend objects. Activities started by a click are picked up with getNextStartedActivity
 * and opened with open. settle is called between a click and the assertions that depend on its
 * reply. The backend is changed under synchronized (backend), the same lock the helpers take.
 */
package com.dalvefen.mobile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** The advertiser's campaigns, from the dashboard's advertiser card. */
@Config(qualifiers = "ru")
public class AdvertiserTest extends AppTestBase {

    /**
     * The test user gets 50 on the main balance and 30 on the advertising balance. The top-up
     * tests read these back: 30 and 50 in the dialog, and 50 − 12.5 = 37.5 after a top-up.
     */
    private StandInBackend.User advertiser() throws Exception {
        StandInBackend.User user = signIn();
        synchronized (backend) {
            user.balanceMain = 50;
            user.balanceAds = 30;
        }
        return user;
    }

    /**
     * Adds a serf campaign for owner and then overwrites its state, so a test can start from
     * draft, paused or active without the form or moderation.
     */
    private StandInBackend.Campaign campaign(StandInBackend.User owner, String state, double budget) {
        synchronized (backend) {
            StandInBackend.Campaign c = backend.addCampaign(owner, "serf", "Мой сайт", "https://" + owner.login + ".example/", 20, 0.07, budget);
            c.state = state;
            return c;
        }
    }

    /**
     * Takes the last element of backend.campaigns as the campaign most recently added.
     */
    private StandInBackend.Campaign last() {
        synchronized (backend) {
            return backend.campaigns.get(backend.campaigns.size() - 1);
        }
    }

    /**
     * Opens the dashboard, clicks the advertiser card and opens whatever that click started as an
     * AdvertiserActivity.
     */
    private AdvertiserActivity menu() throws Exception {
        MainActivity main = open(MainActivity.class);
        main.advertiserCard.performClick();
        return open(AdvertiserActivity.class, Shadows.shadowOf(main).getNextStartedActivity());
    }

    /**
     * The menu stays open after a card click, so one menu can launch several screens in a test.
     */
    private <T extends android.app.Activity> T pick(AdvertiserActivity menu, int card, Class<T> type) throws Exception {
        menu.findViewById(card).performClick();
        return open(type, Shadows.shadowOf(menu).getNextStartedActivity());
    }

    /**
     * Clicks a button in the first list row and returns the latest dialog, which is the
     * confirmation or top-up dialog that button opened.
     */
    private static AlertDialog press(NativeAdvertiserListActivity list, int button) throws Exception {
        list.itemsContainer.getChildAt(0).findViewById(button).performClick();
        settle(list);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the positive button and settles before returning, so the caller's assertions see the
     * result.
     */
    private static void confirm(NativeAdvertiserListActivity list, AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(list);
    }

    @Test
    public void createsASerfAndAYoutubeCampaign() throws Exception {
        StandInBackend.User me = advertiser();
        AdvertiserActivity menu = menu();
        NativeAdvertiserFormActivity serf = pick(menu, R.id.addSerfCard, NativeAdvertiserFormActivity.class);
        serf.titleInput.setText("Мой блог");
        serf.descriptionInput.setText("Заметки о путешествиях");
        serf.urlInput.setText("https://blog.example/");
        serf.tosCheck.setChecked(true);
        serf.submitButton.performClick();
        settle(serf);
        // A successful create shows the toast and finishes the form, leaving the menu free for the
        // next card.
        assertEquals("Кампания создана.", ShadowToast.getTextOfLatestToast());
        assertTrue(serf.isFinishing());
        StandInBackend.Campaign created = last();
        assertEquals(me.id, created.ownerId);
        assertEquals("serf", created.type);
        // A new campaign starts as a draft. With no timer chosen, the serf form stores 20.
        assertEquals("draft", created.state);
        assertEquals(20, created.timer);

        NativeAdvertiserFormActivity video = pick(menu, R.id.addYoutubeCard, NativeAdvertiserFormActivity.class);
        video.titleInput.setText("Мой ролик");
        video.urlInput.setText("https://youtu.be/M7lc1UVf-VE");
        video.tosCheck.setChecked(true);
        video.submitButton.performClick();
        settle(video);
        assertTrue(video.isFinishing());
        assertEquals("youtube", last().type);

        NativeAdvertiserListActivity list = pick(menu, R.id.manageYoutubeCard, NativeAdvertiserListActivity.class);
        String shown = visibleText(list.itemsContainer);
        // The list rewrites the youtu.be link into the watch?v= form. It is the YouTube list, so
        // the serf campaign must not appear in it.
        assertTrue(shown, shown.contains("Мой ролик\nЧерновик\nhttps://www.youtube.com/watch?v=M7lc1UVf-VE\n"));
        assertTrue(shown, shown.contains("Кампания создана. Отправьте её на модерацию."));
        assertFalse(shown, shown.contains("Мой блог"));
    }

    @Test
    public void formChecksItsFieldsAndPricesTheOptions() throws Exception {
        advertiser();
        int campaigns = backend.campaigns.size();
        AdvertiserActivity menu = menu();
        NativeAdvertiserFormActivity serf = pick(menu, R.id.addSerfCard, NativeAdvertiserFormActivity.class);
        // The serf price starts at 0.05 per view; with VIP, colour and active switched on it
        // becomes 0.09.
        assertEquals("0.05 ₽ за просмотр", serf.priceValue.getText().toString());
        serf.vipSwitch.setChecked(true);
        serf.colorSwitch.setChecked(true);
        serf.activeSwitch.setChecked(true);
        assertEquals("0.09 ₽ за просмотр", serf.priceValue.getText().toString());
        serf.submitButton.performClick();
        // Each empty field blocks the submit with an error on that field, in the order title,
        // description, link. The unchecked terms box is reported last, by toast.
        assertEquals("Укажите название", String.valueOf(serf.titleInput.getError()));
        serf.titleInput.setText("Сайт");
        serf.submitButton.performClick();
        assertEquals("Укажите описание", String.valueOf(serf.descriptionInput.getError()));
        serf.descriptionInput.setText("Описание");
        serf.submitButton.performClick();
        assertEquals("Укажите ссылку", String.valueOf(serf.urlInput.getError()));
        serf.urlInput.setText("https://site.example/");
        serf.submitButton.performClick();
        assertEquals("Подтвердите согласие с правилами.", ShadowToast.getTextOfLatestToast());
        settle(serf);
        assertFalse(serf.isFinishing());

        // YouTube: the VIP multiplier scales the timer's price, the add-ons come on top: 0.08 × 1.5 + 0.03 + 0.01.
        NativeAdvertiserFormActivity video = pick(menu, R.id.addYoutubeCard, NativeAdvertiserFormActivity.class);
        video.premiumSwitch.setChecked(true);
        video.vipSwitch.setChecked(true);
        video.colorSwitch.setChecked(true);
        assertEquals("0.16 ₽ за просмотр", video.priceValue.getText().toString());
        // With the add-ons fixed at 0.03 + 0.01 = 0.04, the price of 0.34 means the third timer's
        // base is 0.20: 0.20 × 1.5 + 0.04.
        video.timerSpinner.setSelection(2);
        settle(video);
        assertEquals("0.34 ₽ за просмотр", video.priceValue.getText().toString());
        // Neither form completed a submit, so the count taken before opening them is unchanged.
        assertEquals(campaigns, backend.campaigns.size());
    }

    @Test
    public void sendsToModerationThenStartsAndPauses() throws Exception {
        StandInBackend.User me = advertiser();
        StandInBackend.Campaign mine = campaign(me, "draft", 0);
        NativeAdvertiserListActivity list = pick(menu(), R.id.manageSerfCard, NativeAdvertiserListActivity.class);
        // Confirming the moderate dialog moves the draft to moderation, and a campaign under
        // review hides its top-up button.
        confirm(list, press(list, R.id.moderateButton));
        assertEquals("moderation", mine.state);
        String shown = visibleText(list.itemsContainer);
        assertTrue(shown, shown.contains("На модерации\n") && shown.contains("Ссылка проверяется модератором."));
        assertEquals(View.GONE, list.itemsContainer.getChildAt(0).findViewById(R.id.topupButton).getVisibility());

        // The test approves the campaign directly in the backend with a balance of 5. reload then
        // fetches the list again.
        synchronized (backend) {
            mine.state = "active";
            mine.balance = 5;
        }
        list.reload();
        settle(list);
        AlertDialog pause = press(list, R.id.toggleButton);
        // Cancelling the pause dialog must leave the campaign active; only the positive button
        // sends the toggle.
        pause.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(list);
        assertEquals("active", mine.state);
        // The same toggle button pauses an active campaign and starts a paused one.
        confirm(list, press(list, R.id.toggleButton));
        assertEquals("paused", mine.state);
        assertTrue(visibleText(list.itemsContainer).contains("Остановлена\n"));
        confirm(list, press(list, R.id.toggleButton));
        assertEquals("Кампания запущена.", ShadowToast.getTextOfLatestToast());
        assertEquals("active", mine.state);
    }

    @Test
    public void topUpMovesMoneyFromTheChosenBalance() throws Exception {
        StandInBackend.User me = advertiser();
        StandInBackend.Campaign mine = campaign(me, "paused", 0);
        NativeAdvertiserListActivity list = pick(menu(), R.id.manageSerfCard, NativeAdvertiserListActivity.class);
        // A paused campaign with a zero balance shows the hint to top up at least one view's
        // worth.
        assertTrue(visibleText(list.itemsContainer).contains("Для запуска пополните бюджет минимум на один просмотр."));
        AlertDialog dialog = press(list, R.id.topupButton);
        // The dialog lists both balances as advertiser() seeded them.
        assertEquals("Рекламный счёт: 30 ₽\nОсновной счёт: 50 ₽", ((TextView) dialog.findViewById(R.id.topupBalances)).getText().toString());
        ((EditText) dialog.findViewById(R.id.topupAmount)).setText("12,5");
        // The amount is typed with a comma and is read as 12.5. sourceMain switches the source to
        // the main balance.
        dialog.findViewById(R.id.sourceMain).performClick();
        confirm(list, dialog);
        assertEquals("Бюджет пополнен.", ShadowToast.getTextOfLatestToast());
        // 12.5 moves from the main balance (50 → 37.5) into the campaign, the advertising balance
        // stays at 30, and the row shows the budget with a dot.
        assertEquals(12.5, mine.balance, 0.0001);
        assertEquals(37.5, me.balanceMain, 0.0001);
        assertEquals(30, me.balanceAds, 0.0001);
        assertTrue(visibleText(list.itemsContainer).contains("Бюджет: 12.5 ₽"));
    }

    @Test
    public void topUpRefusesWrongAmountsAndKeepsTheDialogOpen() throws Exception {
        StandInBackend.User me = advertiser();
        StandInBackend.Campaign mine = campaign(me, "active", 1);
        NativeAdvertiserListActivity list = pick(menu(), R.id.manageSerfCard, NativeAdvertiserListActivity.class);
        AlertDialog dialog = press(list, R.id.topupButton);
        EditText amount = dialog.findViewById(R.id.topupAmount);
        // 40 fails although the main balance holds 50, which shows that the default source is the
        // advertising balance of 30. 9.5 falls under the 10 minimum.
        String[][] cases = {
            {"abc", "Укажите корректную сумму"},
            {"0", "Сумма должна быть больше нуля"},
            {"9.5", "Минимум: 10 ₽"},
            {"40", "Недостаточно средств на выбранном счёте"},
        };
        for (String[] c : cases) {
            amount.setText(c[0]);
            // Each case presses OK on the same dialog, which stays showing, so the next case types
            // into the same field.
            confirm(list, dialog);
            assertEquals(c[0], c[1], String.valueOf(amount.getError()));
            assertTrue(dialog.isShowing());
        }
        // No case moved any money: the campaign balance is still 1 and the advertising balance
        // still 30.
        assertEquals(1, mine.balance, 0.0001);
        assertEquals(30, me.balanceAds, 0.0001);
    }
}
