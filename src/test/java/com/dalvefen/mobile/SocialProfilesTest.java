/*
 * Covers the social profiles screen against the shared backend. Each test signs in, opens the
 * screen, types an identifier or taps an action, and waits with settle. It then checks both the
 * user's socials map in the backend and the screen's texts. VK, Telegram and Instagram link
 * straight from their input fields, while TikTok goes through an OAuth page in SocialAuthActivity
 * and the screen shows the result once it resumes. Further tests cover refused input, the VK
 * sign-in switch, the settings page on the site, and a retry after the backend refuses a stale
 * csrf token.
 */
package com.dalvefen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.ServerApi;
import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The social profiles screen: VK, Telegram, Instagram and TikTok links, the VK sign-in switch. */
@Config(qualifiers = "ru")
public class SocialProfilesTest extends AppTestBase {
    /**
     * Captured before russian() runs, so restore() can put the JVM-wide default back for later
     * tests.
     */
    private final Locale saved = Locale.getDefault();

    /**
     * The default Locale is set alongside the "ru" resource qualifier so that text formatted with
     * it matches the Russian expectations.
     */
    @Before public void russian() { Locale.setDefault(new Locale("ru", "RU")); }

    @After public void restore() { Locale.setDefault(saved); }

    /**
     * Types the value, taps the matching action and waits, so the caller sees the backend's
     * answer.
     */
    private static void link(SocialProfilesActivity activity, android.widget.EditText input, View button, String value) throws Exception {
        input.setText(value);
        button.performClick();
        settle(activity);
    }

    @Test
    public void linksVkTelegramInstagramAndUnlinksInstagram() throws Exception {
        StandInBackend.User user = signIn();
        ProfileActivity profile = open(ProfileActivity.class);
        profile.socialProfilesButton.performClick();
        Intent next = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(SocialProfilesActivity.class.getName(), next.getComponent().getClassName());
        SocialProfilesActivity activity = open(SocialProfilesActivity.class, next);
        assertEquals("Не подключен", activity.vkStatus.getText().toString());
        // VK and Telegram ids are stored as typed; Instagram's "@my.photos" is stored and shown
        // without the leading "@".
        link(activity, activity.vkInput, activity.vkAction, "123456");
        link(activity, activity.telegramInput, activity.telegramAction, "7654321");
        link(activity, activity.instagramInput, activity.instagramAction, "@my.photos");
        assertEquals("Профиль Instagram успешно сохранён.", ShadowToast.getTextOfLatestToast());
        assertEquals("Привязан: 123456", activity.vkStatus.getText().toString());
        assertEquals("Привязан: 7654321", activity.telegramStatus.getText().toString());
        assertEquals("Привязан: my.photos", activity.instagramStatus.getText().toString());
        // A linked profile hides its input field, leaving the action button to unlink it.
        assertEquals(View.GONE, activity.instagramInput.getVisibility());
        assertEquals("7654321", user.socials.get("telegram").identifier);

        // On a linked Instagram the action unlinks after a confirmation dialog. The stored
        // identifier becomes empty, while VK's link is untouched.
        activity.instagramAction.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("", user.socials.get("instagram").identifier);
        assertEquals("Не подключен", activity.instagramStatus.getText().toString());
        assertEquals("Привязать Instagram", activity.instagramAction.getText().toString());
        assertEquals("123456", user.socials.get("vk").identifier);
    }

    @Test
    public void emptyInputAndAnIdOfAnotherAccountAreRefused() throws Exception {
        StandInBackend.User other = signIn();
        // The other account claims Telegram id 5550001 before the tested user signs in and becomes
        // the one the screen acts for.
        synchronized (backend) {
            other.socials.get("telegram").identifier = "5550001";
        }
        StandInBackend.User user = signIn();
        SocialProfilesActivity activity = open(SocialProfilesActivity.class);
        // Spaces alone count as empty: the screen shows a toast and starts no request, so busy
        // stays false.
        link(activity, activity.vkInput, activity.vkAction, "   ");
        assertEquals("Заполните данные профиля.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.busy);

        // The backend refuses an id already bound to another account. The status line shows why,
        // the typed value is kept for correction, and nothing is stored.
        link(activity, activity.telegramInput, activity.telegramAction, "5550001");
        assertEquals("Профиль Telegram уже привязан к аккаунту.", activity.statusText.getText().toString());
        assertEquals("Не подключен", activity.telegramStatus.getText().toString());
        assertEquals("5550001", activity.telegramInput.getText().toString());
        assertEquals("", user.socials.get("telegram").identifier);
        assertEquals("", user.socials.get("vk").identifier);
    }

    @Test
    public void tiktokLinksThroughTheOauthPageThenUnlinks() throws Exception {
        StandInBackend.User user = signIn();
        // The controller is kept so the screen can be paused, stopped and brought back, as if the
        // user had left for the OAuth page and returned.
        ActivityController<SocialProfilesActivity> screen = Robolectric.buildActivity(SocialProfilesActivity.class).setup();
        SocialProfilesActivity activity = screen.get();
        settle(activity);
        // Tapping TikTok starts SocialAuthActivity with the provider's URL and with auto_close
        // set.
        activity.tiktokAction.performClick();
        settle(activity);
        Intent auth = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialAuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.getBooleanExtra("auto_close", false));
        String authUrl = auth.getStringExtra("url");

        // What the WebView does: the consent form goes to the provider's callback, which ends on /profile?code=.
        String state = Uri.parse(authUrl).getQueryParameter("state");
        // The state value from the auth URL is sent back with the callback, as the consent form
        // would do. HttpURLConnection follows the redirects, so after the response getURL gives
        // the final address, which must carry the code on /profile.
        HttpURLConnection consent = (HttpURLConnection) new URL(authUrl.replaceFirst("\\?.*", "")
                + "/callback?state=" + state + "&username=tt_" + user.id + "&code=granted").openConnection();
        assertEquals(200, consent.getResponseCode());
        String callback = consent.getURL().toString();
        consent.disconnect();
        assertTrue(callback, callback.contains("/profile?code="));

        screen.pause().stop();
        // The auth page is built from the same intent and told that the callback page finished
        // loading, as its WebView would report after the real redirect.
        SocialAuthActivity page = Robolectric.buildActivity(SocialAuthActivity.class, auth).setup().get();
        Shadows.shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, callback);
        // 700 ms of looper time lets the page's delayed close run, after which it has finished
        // with RESULT_OK.
        Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());

        // Bringing the first screen back shows the TikTok account now stored in the backend.
        screen.restart().start().resume();
        settle(activity);
        assertEquals("tt_" + user.id, user.socials.get("tiktok").identifier);
        assertEquals("Привязан", activity.tiktokStatus.getText().toString());
        assertEquals("Аккаунт: tt_" + user.id, activity.tiktokProfile.getText().toString());

        // Tapping the action of a linked TikTok asks for confirmation and then unlinks it.
        activity.tiktokAction.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("", user.socials.get("tiktok").identifier);
        assertEquals("Привязать TikTok", activity.tiktokAction.getText().toString());
    }

    @Test
    public void vkSwitchSavesSignInWithVk() throws Exception {
        StandInBackend.User user = signIn();
        synchronized (backend) {
            // A linked VK id makes the sign-in switch visible, initially off.
            user.socials.get("vk").identifier = "900100";
        }
        SocialProfilesActivity activity = open(SocialProfilesActivity.class);
        assertEquals(View.VISIBLE, activity.vkLoginSwitch.getVisibility());
        assertFalse(activity.vkLoginSwitch.isChecked());
        // A user tap on the switch saves loginEnabled and confirms it with a toast.
        activity.vkLoginSwitch.performClick();
        settle(activity);
        assertTrue(user.socials.get("vk").loginEnabled);
        assertEquals("Вход через VK включён.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.vkLoginSwitch.isChecked());
    }

    @Test
    public void vkSwitchSendsNothingWithoutVkOrWhenTheScreenSetsIt() throws Exception {
        StandInBackend.User user = signIn();
        SocialProfilesActivity activity = open(SocialProfilesActivity.class);
        // Without a VK link the switch is hidden, and checking it from code sends nothing: busy
        // stays false and the backend flag stays off.
        assertEquals(View.GONE, activity.vkLoginSwitch.getVisibility());
        activity.vkLoginSwitch.setChecked(true);
        settle(activity);
        assertFalse(activity.busy);
        assertFalse(user.socials.get("vk").loginEnabled);
        // No toast at all was shown in this test, so no save was answered.
        assertNull(ShadowToast.getTextOfLatestToast());

        synchronized (backend) {
            user.socials.get("vk").identifier = "900200";
        }
        // Once VK is linked in the backend, the refresh reloads the screen and sets the switch
        // from the backend's value.
        activity.refreshButton.performClick();
        settle(activity);
        // The reload unchecks the switch itself; that change is not sent back.
        assertFalse(activity.vkLoginSwitch.isChecked());
        assertNull(ShadowToast.getTextOfLatestToast());
        // No status text containing "Сохраняем" appears, so no save began.
        assertFalse(activity.statusText.getText().toString().contains("Сохраняем"));
    }

    @Test
    public void openOnTheSiteShowsTheBackendsSettingsPage() throws Exception {
        signIn();
        SocialProfilesActivity activity = open(SocialProfilesActivity.class);
        activity.openSiteButton.performClick();
        Intent site = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialAuthActivity.class.getName(), site.getComponent().getClassName());
        // The site button opens SocialAuthActivity on the backend's social-network settings page.
        // auto_close is read with a default of true, so a false result shows the intent carries
        // false itself.
        assertEquals(backend.baseUrl() + "/profile?settings=social-network", site.getStringExtra("url"));
        assertFalse(site.getBooleanExtra("auto_close", true));
    }

    @Test
    public void refusedCsrfIsRefreshedAndTheRequestSentOnceMore() throws Exception {
        StandInBackend.User user = signIn();
        SocialProfilesActivity activity = open(SocialProfilesActivity.class);
        // The token the screen loaded with is kept for the final comparison.
        String loaded = activity.csrf;
        // Signing in again starts a new session, so the csrf the screen holds is refused.
        ServerApi.authenticate(RuntimeEnvironment.getApplication(),
                "action=login&login=" + user.login + "&password=secret1", false);
        // The first attempt meets the refused token, yet the link still lands. The screen
        // therefore fetched a fresh csrf and sent the request again, and its csrf now differs from
        // the loaded one.
        link(activity, activity.vkInput, activity.vkAction, "424242");
        assertEquals("424242", user.socials.get("vk").identifier);
        assertEquals("Привязан: 424242", activity.vkStatus.getText().toString());
        assertFalse(loaded.equals(activity.csrf));
    }
}
