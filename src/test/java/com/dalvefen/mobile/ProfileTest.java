/*
 * Exercises the profile screen for a signed-in user against the shared backend. Each test checks
 * the loaded values or drives one dialog or the avatar picker, then asserts both the backend user
 * and the on-screen text. Small helpers open, fill and confirm the dialogs, and the avatar helper
 * answers the document picker with a PNG built in memory. The default locale is switched to
 * Russian for each test and restored after it. The failure tests check that bad input keeps
 * dialogs open and leaves the backend untouched.
 */
package com.dalvefen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import backend.StandInBackend;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The profile screen: view, avatar, personal data, email, password and PIN. */
@Config(qualifiers = "ru")
public class ProfileTest extends AppTestBase {
    /**
     * Captured when the test instance is built, before russian() changes it, so restore() can
     * reset the JVM-wide default for later tests.
     */
    private final Locale saved = Locale.getDefault();

    /**
     * Besides the "ru" resource qualifier, the default Locale is set so that text formatted with
     * the default locale matches the expected values, such as the comma in "12,50 ₽".
     */
    @Before public void russian() { Locale.setDefault(new Locale("ru", "RU")); }

    @After public void restore() { Locale.setDefault(saved); }

    /** Taps the dialog's positive button and waits for the request it starts. */
    private static void confirm(ProfileActivity activity, AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    private static AlertDialog dialogAfter(ProfileActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The dialog's checking button handler is set by its OnShowListener, which runs from the looper.
        Shadows.shadowOf(getMainLooper()).idle();
        // Returns the newest dialog, which is the one the tapped button just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The personal-data dialog with the name typed, "Мужчина" chosen and 07.04.1990 picked. */
    private static AlertDialog personalDialog(ProfileActivity activity, String name) {
        AlertDialog dialog = dialogAfter(activity, R.id.personalButton);
        ((EditText) dialog.findViewById(R.id.personalName)).setText(name);
        ((Spinner) dialog.findViewById(R.id.personalSex)).setSelection(1);
        // Position 1 of the sex spinner, set just above, is "Мужчина". Tapping the birth-date
        // field then opens a DatePickerDialog, which becomes the latest dialog.
        dialog.findViewById(R.id.personalBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Calendar.APRIL is the zero-based month constant, so the picked date reads 07.04.1990.
        picker.updateDate(1990, Calendar.APRIL, 7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper delivers the picked date to the personal dialog before that dialog is
        // returned.
        Shadows.shadowOf(getMainLooper()).idle();
        return dialog;
    }

    /** A real PNG made with Bitmap.compress, served to the app as the picker's content Uri. */
    private static Uri image(ProfileActivity activity, String name, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills every pixel with one opaque colour; the tests only look at the resulting sizes.
        bitmap.eraseColor(0xFF2878C8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // The name gives each picture its own content Uri, so two pictures in one test do not
        // collide.
        Uri uri = Uri.parse("content://media/picker/" + name);
        // The app opens the Uri twice (bounds, then pixels), so each open gets a fresh stream.
        Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Taps the avatar, then answers the picker with the image. */
    private static void pickAvatar(ProfileActivity activity, Uri uri) throws Exception {
        // The avatar tap must start an ACTION_OPEN_DOCUMENT request for a result. The test then
        // delivers RESULT_OK with the Uri as data, and settle waits for the upload that follows.
        activity.avatarView.performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle(activity);
    }

    @Test
    public void showsTheProfileAndRefreshReloadsIt() throws Exception {
        StandInBackend.User user = signIn();
        MainActivity main = open(MainActivity.class);
        main.avatarView.performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ProfileActivity activity = open(ProfileActivity.class, next);
        // The header shows the login, and a confirmed email is followed by "подтверждён".
        assertEquals(user.login, activity.userName.getText().toString());
        assertEquals(user.email + " · подтверждён", activity.emailValue.getText().toString());
        assertEquals("Не заполнены", activity.personalValue.getText().toString());
        // With no PIN requested yet, the PIN row offers to send one by email.
        assertEquals("Получить PIN на email", activity.pinSubtitle.getText().toString());
        assertEquals("0,00 ₽", activity.balanceValue.getText().toString());
        assertTrue(activity.currencyValue.getText().toString().contains("1 USD = 92,50 ₽"));
        synchronized (backend) {
            // The backend value changes only after the first load, so the refreshed "12,50 ₽"
            // proves that the refresh button fetches the profile again.
            user.balanceMain = 12.5;
        }
        activity.refreshButton.performClick();
        settle(activity);
        assertEquals("12,50 ₽", activity.balanceValue.getText().toString());
    }

    @Test
    public void expiredSessionShowsItsTextAndRefusesActions() throws Exception {
        // There is no signIn here, so the screen loads without a session: it shows the
        // session-ended text and disables the PIN button.
        ProfileActivity activity = open(ProfileActivity.class);
        assertEquals("Сессия завершена. Войдите в аккаунт заново.", activity.statusView.getText().toString());
        assertFalse(activity.pinButton.isEnabled());
        // The avatar tap is answered with a toast, and no picker is started, as the null result
        // request shows.
        activity.avatarView.performClick();
        assertEquals("Сначала обновите профиль", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void avatarIsResizedUploadedAndShown() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity activity = open(ProfileActivity.class);
        // A 400×300 image passes the size checks and is uploaded; the backend then stores a path
        // under /uploads/avatars/.
        pickAvatar(activity, image(activity, "photo", 400, 300));
        assertEquals("Аватар обновлён", ShadowToast.getTextOfLatestToast());
        assertTrue(user.avatar.startsWith("/uploads/avatars/"));
        // 400x300 fits into 210x185 as 210x158; the profile shows what the backend now serves.
        Bitmap shown = ((BitmapDrawable) activity.avatarView.getDrawable()).getBitmap();
        // Worked numbers: 210/400 = 0.525 is the smaller ratio (185/300 ≈ 0.617), and 300 × 0.525
        // = 157.5, which gives the height of 158 checked next.
        assertEquals(210, shown.getWidth());
        assertEquals(158, shown.getHeight());
        // The dashboard also loads the uploaded avatar, seen from the same 210-pixel width.
        MainActivity main = open(MainActivity.class);
        assertEquals(210, ((BitmapDrawable) main.avatarView.getDrawable()).getBitmap().getWidth());
        // An avatar on another host is fetched without the session cookie.
        List<String> cookies = new ArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each request's Cookie
        // header and answers 404 with no body (length -1).
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // getFirst returns null when no Cookie header was sent, and String.valueOf records
            // that as "null".
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        synchronized (backend) {
            // Pointing the user's avatar at this server makes the next dashboard load fetch it
            // from a host other than the backend.
            user.avatar = "http://localhost:" + other.getAddress().getPort() + "/avatar.jpg";
        }
        open(MainActivity.class);
        // The list must hold exactly one request, and that request carried no Cookie header.
        other.stop(0);
        assertEquals(List.of("null"), cookies);
    }

    @Test
    public void avatarTooSmallOrTooNarrowIsRefusedBeforeUpload() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity activity = open(ProfileActivity.class);
        // 40×40 is under the 60×60 minimum. 1000×200 is large enough but has a 5:1 shape, which is
        // refused as too elongated.
        pickAvatar(activity, image(activity, "small", 40, 40));
        assertEquals("Минимальный размер аватара — 60×60 пикселей", activity.statusView.getText().toString());
        pickAvatar(activity, image(activity, "strip", 1000, 200));
        assertEquals("Изображение слишком вытянуто. Выберите более квадратную фотографию.", activity.statusView.getText().toString());
        // Neither picture reached the backend, so the avatar stays empty, and the screen's busy
        // flag is cleared again after the refusals.
        assertEquals("", user.avatar);
        assertFalse(activity.busy);
    }

    @Test
    public void personalDataIsSavedOnceThenLocked() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity activity = open(ProfileActivity.class);
        // confirm waits for the save. The backend then holds the name and sex 1, and the summary
        // joins name, sex and date with " · ".
        AlertDialog dialog = personalDialog(activity, "Ян");
        confirm(activity, dialog);
        assertEquals("Личные данные сохранены.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ян", user.fio);
        assertEquals(1, user.sex);
        assertEquals("Ян · мужчина · 07.04.1990", activity.personalValue.getText().toString());
        // After saving, the button is disabled, yet performClick still runs its handler, which
        // answers with the "already filled" toast.
        assertFalse(activity.personalButton.isEnabled());
        activity.personalButton.performClick();
        assertEquals("Личные данные уже заполнены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailIsChangedAndShownUnconfirmed() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity activity = open(ProfileActivity.class);
        AlertDialog dialog = dialogAfter(activity, R.id.emailButton);
        ((EditText) dialog.findViewById(R.id.newEmail)).setText("new_" + user.login + "@mail.test");
        ((EditText) dialog.findViewById(R.id.emailCurrentPassword)).setText("secret1");
        // "secret1" is the signed-in user's password, as the checkPassword calls below confirm.
        // The new address is stored and shown as "не подтверждён".
        confirm(activity, dialog);
        assertEquals("Email изменён. Подтвердите новый адрес по ссылке из письма.", ShadowToast.getTextOfLatestToast());
        assertEquals("new_" + user.login + "@mail.test", user.email);
        assertEquals(user.email + " · не подтверждён", activity.emailValue.getText().toString());
    }

    @Test
    public void passwordChangeAsksToSignInAgain() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity activity = open(ProfileActivity.class);
        AlertDialog dialog = dialogAfter(activity, R.id.passwordButton);
        ((EditText) dialog.findViewById(R.id.currentPassword)).setText("secret1");
        ((EditText) dialog.findViewById(R.id.newPassword)).setText("better2");
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText("better2");
        // A successful change opens a dialog asking to sign in again; its positive button opens
        // LoginActivity and finishes this screen.
        confirm(activity, dialog);
        assertTrue(user.checkPassword("better2"));
        AlertDialog relogin = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(relogin.isShowing());
        relogin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handling complete before the started intent is
        // read.
        Shadows.shadowOf(getMainLooper()).idle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinIsRequestedAndItsExpiryShown() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity activity = open(ProfileActivity.class);
        // The PIN dialog only needs confirming. The backend then creates a 5-character PIN, and
        // the subtitle switches to its expiry time.
        confirm(activity, dialogAfter(activity, R.id.pinButton));
        assertEquals("PIN отправлен на email и действует 60 минут.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, user.pin.length());
        assertTrue(activity.pinSubtitle.getText().toString().startsWith("PIN активен до "));
    }

    @Test
    public void dialogsKeepBadInputAndSendNothing() throws Exception {
        StandInBackend.User user = signIn();
        String email = user.email;
        ProfileActivity activity = open(ProfileActivity.class);

        // " Я " is refused with the fill-in toast, and the dialog stays open so the input can be
        // corrected.
        AlertDialog personal = personalDialog(activity, " Я ");
        confirm(activity, personal);
        assertEquals("Заполните имя, пол и дату рождения", ShadowToast.getTextOfLatestToast());
        assertTrue(personal.isShowing());

        AlertDialog mail = dialogAfter(activity, R.id.emailButton);
        ((EditText) mail.findViewById(R.id.newEmail)).setText("abc");
        ((EditText) mail.findViewById(R.id.emailCurrentPassword)).setText("secret1");
        // "abc" is not an email address, so the dialog refuses it even with the right password.
        confirm(activity, mail);
        assertEquals("Введите корректный email и текущий пароль", ShadowToast.getTextOfLatestToast());
        assertTrue(mail.isShowing());

        AlertDialog password = dialogAfter(activity, R.id.passwordButton);
        ((EditText) password.findViewById(R.id.currentPassword)).setText("secret1");
        ((EditText) password.findViewById(R.id.newPassword)).setText("better2");
        ((EditText) password.findViewById(R.id.confirmPassword)).setText("better3");
        // The new and confirmation passwords differ, so the dialog refuses before sending
        // anything.
        confirm(activity, password);
        assertEquals("Проверьте заполнение полей и совпадение паролей", ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());

        // None of the three dialogs reached the backend: name, email and password are all as they
        // were.
        assertEquals("", user.fio);
        assertEquals(email, user.email);
        assertTrue(user.checkPassword("secret1"));
    }

    @Test
    public void wrongCurrentPasswordIsRefusedByTheBackendWithoutSigningOut() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity activity = open(ProfileActivity.class);
        AlertDialog password = dialogAfter(activity, R.id.passwordButton);
        ((EditText) password.findViewById(R.id.currentPassword)).setText("wrong1");
        ((EditText) password.findViewById(R.id.newPassword)).setText("better2");
        ((EditText) password.findViewById(R.id.confirmPassword)).setText("better2");
        // Here the dialog's own checks pass and the backend refuses the wrong current password.
        // Its message goes to the status line, the password stays "secret1", and the screen is not
        // closed the way it is after a successful change.
        confirm(activity, password);
        assertEquals("Текущий пароль указан неверно.", activity.statusView.getText().toString());
        assertTrue(user.checkPassword("secret1"));
        assertFalse(activity.isFinishing());
    }
}
