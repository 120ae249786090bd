/*
 * Drives the register and sign-in forms, the dashboard and the profile screen under the Russian
 * locale, and checks the visible outcome (toasts, field errors, status text, enabled and finishing
 * state) together with what the backend recorded. Each helper fills a form, clicks submit and then
 * calls settle, so the form's background request and the UI update it posts have both run before
 * anything is asserted. Screens are opened directly or from the intent the dashboard started, so
 * the navigation path is checked as well. The backend is one static instance shared by every test
 * class, so tests that switch its flags restore them in finally blocks.
 */
package com.dalvefen.mobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.core.ServerApi;
import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Register, sign in and log out through the screens the app joins. */
@Config(qualifiers = "ru")
public class AuthTest extends AppTestBase {
    /**
     * Kept across tests so that logins stay distinct; the shared backend keeps every account it
     * was given.
     */
    private static int count;

    /**
     * The counter plus the nanoTime remainder keeps logins within the 3 to 15 characters the
     * register form accepts, e.g. the third call at a nanoTime of 123456789 gives "au3_56789",
     * which is 9 characters.
     */
    private static String newLogin() {
        return "au" + (++count) + "_" + (System.nanoTime() % 100000);
    }

    /** The screen a tap on the dashboard's guest button opens, built from the intent the app sent. */
    private <T extends Activity> T openFromDashboard(Class<T> type, boolean register) throws Exception {
        // A fresh dashboard must be in the guest state, or the guest card's buttons being clicked
        // would not be the ones under test.
        MainActivity main = open(MainActivity.class);
        assertEquals(View.VISIBLE, main.guestCard.getVisibility());
        (register ? main.registerButton : main.loginButton).performClick();
        // Robolectric only records the started intent and does not launch the screen, so the
        // screen is built by hand from that same intent.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Returns the same form so that a test can submit it again after a failed attempt.
     */
    private RegisterActivity register(RegisterActivity form, String login, String email, String password) throws Exception {
        form.usernameInput.setText(login);
        form.emailInput.setText(email);
        form.passwordInput.setText(password);
        form.submitButton.performClick();
        settle(form);
        return form;
    }

    private LoginActivity signIn(LoginActivity form, String login, String password) throws Exception {
        form.loginInput.setText(login);
        form.passwordInput.setText(password);
        form.submitButton.performClick();
        settle(form);
        return form;
    }

    /**
     * Presses the positive button of the newest dialog, which is the logout confirmation; settle
     * then waits for the logout request and its result on screen.
     */
    private static void confirm(Activity activity) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    @Test
    public void registerFromDashboardSignsTheNewUserIn() throws Exception {
        String login = newLogin();
        // Registration alone has to leave the new user signed in; no separate login call is made
        // here.
        RegisterActivity form = register(openFromDashboard(RegisterActivity.class, true), login, login + "@mail.test", "pass12");
        assertEquals("Аккаунт создан", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(login + "@mail.test", backend.user(login).email);

        // A new dashboard reads the session that registration stored, so it shows the profile card
        // and the new login.
        MainActivity main = open(MainActivity.class);
        assertEquals(View.VISIBLE, main.profileCard.getVisibility());
        assertEquals(login, main.userName.getText().toString());
    }

    @Test
    public void signInByEmailAfterAWrongPassword() throws Exception {
        String login = newLogin();
        backend.addUser(login, login + "@mail.test", "secret1");
        // The email works in place of the login, and the wrong password must keep the form open
        // with its inputs unlocked for a second try.
        LoginActivity form = signIn(openFromDashboard(LoginActivity.class, false), login + "@mail.test", "wrong1");
        assertEquals("Неверный логин или пароль", form.statusText.getText().toString());
        assertTrue(form.submitButton.isEnabled() && form.loginInput.isEnabled());
        assertFalse(form.isFinishing());

        // The same form is reused, so this also checks that it recovers fully after an error.
        signIn(form, login + "@mail.test", "secret1");
        assertEquals("Вход выполнен", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(login, open(MainActivity.class).userName.getText().toString());
    }

    @Test
    public void logOutFromTheDashboardAndFromTheProfile() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class);
        main.logoutButton.performClick();
        confirm(main);
        assertEquals("Вы вышли из аккаунта", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.guestCard.getVisibility());
        assertEquals(View.GONE, main.profileCard.getVisibility());
        // Asks the backend directly, so this checks that the server-side session ended and not
        // just the screen.
        assertFalse(ServerApi.fetchExtensionState().authorized);

        // The first logout ended the session, so a new account is signed in before the profile
        // path is tested.
        signIn();
        ProfileActivity profile = open(ProfileActivity.class);
        profile.findViewById(R.id.logoutButton).performClick();
        confirm(profile);
        Intent next = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The masked compare only requires that both flags are set, so any other flags on the
        // intent do not matter.
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clearTask, next.getFlags() & clearTask);
        assertTrue(profile.isFinishing());
        assertFalse(ServerApi.fetchExtensionState().authorized);
    }

    @Test
    public void formsRefuseBadInputWithoutARequest() throws Exception {
        RegisterActivity form = open(RegisterActivity.class);
        String[][] cases = {
            {"ab", "ab@mail.test", "pass12", "От 3 до 15 символов: латиница, цифры и _"},
            {"good_name", "not-an-email", "pass12", "Введите корректный email"},
            {"good_name", "gn@mail.test", "1234", "Пароль должен содержать минимум 5 символов"},
        };
        for (String[] c : cases) {
            register(form, c[0], c[1], c[2]);
            // Selects the field whose error to read from the expected message: a text with "email"
            // means the email field, one with "Пароль" the password field, and anything else the
            // username field; e.g. "Введите корректный email" selects emailInput.
            android.widget.EditText field = c[3].contains("email") ? form.emailInput : c[3].contains("Пароль") ? form.passwordInput : form.usernameInput;
            assertEquals(c[3], String.valueOf(field.getError()));
            // The error is cleared so that it does not carry over to the next case on the same
            // form.
            field.setError(null);
            assertTrue(form.submitButton.isEnabled());
            // A hidden status view shows that the form never got as far as a request.
            assertEquals(View.GONE, form.statusView.getVisibility());
        }
        // Even the last case, with a valid name and email, must not have created an account.
        assertNull(backend.user("good_name"));

        // A login made only of spaces is refused in the same way as an empty one.
        LoginActivity login = signIn(open(LoginActivity.class), "  ", "secret1");
        assertEquals("Введите логин или email", String.valueOf(login.loginInput.getError()));
        signIn(login, "someone", "");
        assertEquals("Введите пароль", String.valueOf(login.passwordInput.getError()));
        assertTrue(login.submitButton.isEnabled());
        assertEquals(View.GONE, login.statusText.getVisibility());
    }

    @Test
    public void backendRefusesATakenLoginInTheForm() throws Exception {
        String login = newLogin();
        backend.addUser(login, login + "@mail.test", "secret1");
        // The upper-case copy of an existing login is expected to be refused as taken, so the
        // check ignores case.
        RegisterActivity form = register(open(RegisterActivity.class), login.toUpperCase(), "other_" + login + "@mail.test", "pass12");
        assertEquals("Этот логин уже занят", form.statusView.getText().toString());
        assertTrue(form.submitButton.isEnabled() && form.usernameInput.isEnabled());
        assertFalse(form.isFinishing());
        assertNull(backend.user("other_" + login + "@mail.test"));
    }

    @Test
    public void registrationAwaitingActivationOpensSignIn() throws Exception {
        String login = newLogin();
        // The flag is written while holding the backend's monitor, like the other backend changes
        // in these tests, and it is reset in finally so that later registrations are activated at
        // once.
        synchronized (backend) { backend.activationRequired = true; }
        try {
            RegisterActivity form = register(open(RegisterActivity.class), login, login + "@mail.test", "pass12");
            assertEquals("Аккаунт создан. Активируйте его по ссылке из письма.", ShadowToast.getTextOfLatestToast());
            assertTrue(form.isFinishing());
            // With activation pending, the form hands over to sign-in instead of leaving a session
            // behind.
            Intent next = Shadows.shadowOf(form).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            synchronized (backend) { backend.activationRequired = false; }
        }
    }

    @Test
    public void signInOnAnotherDeviceRebindsWithoutAsking() throws Exception {
        String login = newLogin();
        StandInBackend.User user = backend.addUser(login, login + "@mail.test", "secret1");
        // The account is bound to a different installation first; signing in must move it to this
        // device's id without asking.
        user.installation = "an-older-phone";
        LoginActivity form = signIn(open(LoginActivity.class), login, "secret1");
        assertEquals("Вход выполнен", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(ServerApi.getInstallationId(RuntimeEnvironment.getApplication()), user.installation);
    }

    @Test
    public void aFailedConnectionUnlocksEveryForm() throws Exception {
        signIn();
        // Both screens are opened while online so that they hold a signed-in state before the
        // backend stops answering.
        MainActivity main = open(MainActivity.class);
        ProfileActivity profile = open(ProfileActivity.class);
        backend.offline = true;
        try {
            LoginActivity login = signIn(open(LoginActivity.class), "someone", "secret1");
            assertEquals("Не удалось подключиться к серверу", login.statusText.getText().toString());
            assertTrue(login.submitButton.isEnabled() && login.passwordInput.isEnabled());

            RegisterActivity form = register(open(RegisterActivity.class), "someone", "someone@mail.test", "pass12");
            assertEquals("Не удалось подключиться к серверу", form.statusView.getText().toString());
            assertTrue(form.submitButton.isEnabled() && form.emailInput.isEnabled());

            main.logoutButton.performClick();
            confirm(main);
            assertEquals("Не удалось выйти. Проверьте подключение к сети.", main.statusView.getText().toString());
            assertTrue(main.logoutButton.isEnabled());
            // busy must also be cleared, or the screen would refuse the next tap even though its
            // button is enabled.
            assertFalse(main.busy);

            profile.findViewById(R.id.logoutButton).performClick();
            confirm(profile);
            // The profile screen uses its own wording for the same failure.
            assertEquals("Не удалось выйти. Проверьте интернет.", profile.statusView.getText().toString());
            assertFalse(profile.busy);
        } finally {
            backend.offline = false;
        }
        // None of the failed logouts reached the backend, so the session must still be valid once
        // the backend is back.
        assertTrue(ServerApi.fetchExtensionState().authorized);
    }
}
