/*
 * Robolectric tests for the payment-details screen and the withdrawal screen, driven by tapping
 * their buttons and filling their dialogs, then settling so the backend's replies reach the
 * screen. Changing details needs a five-digit PIN that the backend mails and keeps on the user;
 * requestPin and saveWallet chain that flow. A withdrawal goes amount, preview dialog, account
 * password, and the tests check both the screen and the backend user's balance, wallets and
 * withdrawal list. Payment settings altered for one test are put back in finally, since backend is
 * shared.
 */
package com.dalvefen.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment details behind an e-mailed PIN, and withdrawal. */
@Config(qualifiers = "ru")
public class WalletsWithdrawTest extends AppTestBase {
    /**
     * Default locale from before each test, put back by restore.
     */
    private Locale saved;

    @Before
    public void russian() {
        saved = Locale.getDefault();
        // The expected amounts, such as "100,00 ₽", use a comma decimal, so each test runs with a
        // ru-RU default locale.
        Locale.setDefault(new Locale("ru", "RU"));
    }

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** "Получить PIN" and its confirm dialog; returns the PIN the backend mailed. */
    private static String requestPin(WalletsActivity activity) throws Exception {
        activity.requestPinButton.performClick();
        // The request goes through a confirm dialog; only its positive button sends it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        // The backend keeps the last PIN it mailed, so the tests need no inbox.
        return backend.lastPin;
    }

    /** Taps a wallet row, fills the edit dialog and taps "Сохранить"; returns the dialog. */
    private static AlertDialog saveWallet(WalletsActivity activity, android.view.View row, String value, String pin) throws Exception {
        row.performClick();
        // Idles the main looper before taking the latest dialog, so the dialog this tap opened is
        // the one returned.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.walletValueInput)).setText(value);
        ((EditText) dialog.findViewById(R.id.walletPinInput)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        return dialog;
    }

    @Test
    public void pinThenDetailsForTwoSystems() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity profile = open(ProfileActivity.class);
        profile.walletsButton.performClick();
        // Wallets is opened with the very intent the profile button started.
        WalletsActivity activity = open(WalletsActivity.class, Shadows.shadowOf(profile).getNextStartedActivity());
        assertEquals("Не привязан", activity.yoomoneyText.getText().toString());
        assertEquals("Для изменения реквизитов получите PIN на email аккаунта.", activity.pinStatusText.getText().toString());

        String pin = requestPin(activity);
        assertEquals("PIN отправлен на email и действует 60 минут.", ShadowToast.getTextOfLatestToast());
        assertEquals(pin, user.pin);
        assertTrue(activity.pinStatusText.getText().toString().startsWith("PIN активен до "));

        // One PIN serves both saves while it is valid.
        saveWallet(activity, activity.yoomoneyRow, "410011234567", pin);
        assertEquals("Кошелёк YooMoney успешно сохранён.", ShadowToast.getTextOfLatestToast());
        saveWallet(activity, activity.azvoxRow, "W12345", pin);
        assertEquals("410011234567", activity.yoomoneyText.getText().toString());
        assertEquals("W12345", activity.azvoxText.getText().toString());
        // The third system stays unlinked; only the two saved rows change.
        assertEquals("Не привязан", activity.voletText.getText().toString());
        assertEquals("410011234567", user.wallets.get("yoomoney"));
        assertEquals("W12345", user.wallets.get("azvox"));
    }

    @Test
    public void pinAndDetailsChecks() throws Exception {
        // Without a session the load leaves no token: PIN and edits ask for a refresh first.
        WalletsActivity guest = open(WalletsActivity.class);
        assertEquals("Сессия завершена. Войдите заново.", guest.statusText.getText().toString());
        guest.requestPinButton.performClick();
        assertEquals("Сначала обновите страницу", ShadowToast.getTextOfLatestToast());
        guest.azvoxRow.performClick();
        assertEquals("Сначала обновите реквизиты", ShadowToast.getTextOfLatestToast());

        StandInBackend.User user = signIn();
        WalletsActivity activity = open(WalletsActivity.class);
        String pin = requestPin(activity);
        // A second request right away hits the resend wait and leaves the first PIN in force.
        requestPin(activity);
        assertTrue(activity.statusText.getText().toString().startsWith("Повторная отправка PIN будет доступна через "));
        assertEquals(pin, user.pin);

        // Dropping the first digit leaves four, which the dialog rejects with a toast while
        // staying open; it is then dismissed by hand.
        AlertDialog dialog = saveWallet(activity, activity.azvoxRow, "W1", pin.substring(1));
        assertEquals("Введите реквизиты и пятизначный PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // A five-digit PIN that surely differs: e.g. "01234" gives "01235" and "99999" wraps to
        // "00000".
        String wrong = String.format("%05d", (Integer.parseInt(pin) + 1) % 100000);
        saveWallet(activity, activity.azvoxRow, "W1", wrong);
        // A well-formed but wrong PIN is refused by the backend, and no wallet is stored.
        assertEquals("PIN-код неверный или срок его действия истёк.", activity.statusText.getText().toString());
        assertEquals("Не привязан", activity.azvoxText.getText().toString());
        assertNull(user.wallets.get("azvox"));
    }

    /** A signed-in user with a linked YooMoney wallet and a balance of 100 ₽. */
    private StandInBackend.User linkedUser() throws Exception {
        StandInBackend.User user = signIn();
        synchronized (backend) {
            // A wallet value unique per user id, e.g. id 7 gives "410011000007".
            user.wallets.put("yoomoney", "41001" + (1000000 + user.id));
            user.balanceMain = 100;
        }
        return user;
    }

    /** Wallets' withdraw button, then the withdraw screen it starts. */
    private WithdrawActivity openWithdraw(WalletsActivity wallets) throws Exception {
        wallets.withdrawButton.performClick();
        Intent started = Shadows.shadowOf(wallets).getNextStartedActivity();
        assertEquals(WithdrawActivity.class.getName(), started.getComponent().getClassName());
        return open(WithdrawActivity.class, started);
    }

    /** Types the amount, taps "Рассчитать" and returns the confirm dialog, if one came up. */
    private static AlertDialog preview(WithdrawActivity activity, String amount) throws Exception {
        // Clearing the dialog record makes null mean this tap opened no dialog, instead of
        // returning one from an earlier call.
        ShadowAlertDialog.reset();
        activity.amountInput.setText(amount);
        activity.previewButton.performClick();
        settle(activity);
        return latestDialog();
    }

    private static void confirm(WithdrawActivity activity, AlertDialog dialog, String password) throws Exception {
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    @Test
    public void withdrawToLinkedSystem() throws Exception {
        StandInBackend.User user = linkedUser();
        WithdrawActivity activity = openWithdraw(open(WalletsActivity.class));
        assertEquals("100,00 ₽", activity.balanceText.getText().toString());
        assertTrue(visibleText(activity.requestsContainer).contains("Заявок на вывод пока нет."));

        AlertDialog dialog = preview(activity, "40");
        assertTrue(dialog.isShowing());
        shadowOf(getMainLooper()).idle();
        // 3% of 40 is 1.20, so 38.80 is paid out while the full 40 leaves the balance.
        assertEquals("Система: YooMoney\nРеквизиты: " + user.wallets.get("yoomoney") + "\nС баланса: 40,00 ₽\nКомиссия: 3,00%\nК получению: 38,80 RUB",
            ((TextView) dialog.findViewById(R.id.confirmDetails)).getText().toString());
        confirm(activity, dialog, "secret1");
        assertEquals("Заявка принята и передана на проверку.", ShadowToast.getTextOfLatestToast());
        // 100 − 40 leaves 60 on the backend user, with exactly one withdrawal record.
        assertEquals(60, user.balanceMain, 0.001);
        assertEquals(1, user.withdrawals.size());
        // The screen reloads: new balance, the next allowed time and the request in the list.
        assertEquals("60,00 ₽", activity.balanceText.getText().toString());
        assertTrue(activity.dailyStatusText.getText().toString().startsWith("Следующий вывод: "));
        assertFalse(activity.previewButton.isEnabled());
        String requests = visibleText(activity.requestsContainer);
        assertTrue(requests, requests.startsWith("YooMoney\nНа проверке\n40,00 ₽ → 38,80 RUB\n"));
    }

    @Test
    public void withdrawRefusals() throws Exception {
        StandInBackend.User user = linkedUser();
        synchronized (backend) {
            // The screens are opened inside try so they load while azvox is closed to withdrawal
            // and volet is hidden; finally restores both for later tests.
            backend.payments.get("azvox").withdrawEnabled = false;
            backend.payments.get("volet").visible = false;
        }
        WithdrawActivity activity;
        try {
            WalletsActivity wallets = open(WalletsActivity.class);
            assertEquals(android.view.View.GONE, wallets.voletRow.getVisibility());
            activity = openWithdraw(wallets);
        } finally {
            synchronized (backend) {
                backend.payments.get("azvox").withdrawEnabled = true;
                backend.payments.get("volet").visible = true;
            }
        }
        // Hidden systems are left out; unlinked and unavailable ones are offered but marked.
        android.widget.SpinnerAdapter systems = activity.systemSpinner.getAdapter();
        // Three entries with volet hidden; entry 0 is not checked here.
        assertEquals(3, systems.getCount());
        assertEquals("FaucetPay USDT — нет реквизитов", systems.getItem(1));
        assertEquals("Azvox — недоступно", systems.getItem(2));

        // A blank amount is refused before any dialog, with a toast.
        assertNull(preview(activity, " "));
        assertEquals("Укажите сумму вывода.", ShadowToast.getTextOfLatestToast());
        // "150,5" is read with its comma decimal and exceeds the balance of 100; the refusal goes
        // to the status text and no dialog opens.
        assertNull(preview(activity, "150,5"));
        assertEquals("Недостаточно средств на балансе.", activity.statusText.getText().toString());

        AlertDialog dialog = preview(activity, "20");
        shadowOf(getMainLooper()).idle();
        // An empty password is refused on the device and the dialog stays open; the wrong one
        // below is refused by the backend.
        confirm(activity, dialog, "");
        assertEquals("Введите пароль от аккаунта.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        confirm(activity, dialog, "wrong-password");
        assertEquals("Неверный пароль от аккаунта.", activity.statusText.getText().toString());
        // Neither refusal moved money: the balance is still 100 and no withdrawal is stored.
        assertEquals(100, user.balanceMain, 0.001);
        assertTrue(user.withdrawals.isEmpty());
    }
}
