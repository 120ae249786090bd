package com.dalvefen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.Localizer;
import app.core.ServerApi;
import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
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

/** Language, currency and the update check. */
@Config(qualifiers = "ru")
public class LanguageCurrencyUpdateTest extends AppTestBase {
    /**
     * Locale.setDefault is process-wide, so the previous default is kept here and put back after
     * each test.
     */
    private Locale before;

    /**
     * The "ru" qualifier only selects resources; the JVM default locale, which the app's
     * system-language logic reads, is set separately here.
     */
    @Before
    public void russian() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
    }

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text of a view, any kind of space written as a plain one. */
    private static String text(Activity screen, int id) {
        // Some locales group digits with a no-break or narrow no-break space. \h matches any
        // horizontal whitespace, so expected strings can be written with plain spaces.
        return ((TextView) screen.findViewById(id)).getText().toString().replaceAll("\\h", " ");
    }

    private static void idle() {
        // Runs the main-looper tasks posted so far, such as dialog show listeners and results
        // posted back to the UI.
        shadowOf(getMainLooper()).idle();
    }

    private static int flag(MainActivity main) {
        // The resource id the language button's drawable was created from, compared against the
        // flag drawables.
        return shadowOf(main.languageButton.getDrawable()).getCreatedFromResId();
    }

    /** Picks a row of the language dialog that the given screen opened; returns the restarted dashboard. */
    private MainActivity choose(Activity screen, int row) throws Exception {
        shadowOf(latestDialog()).clickOnItem(row);
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The exact flags are required: a new task with the old one cleared, so every screen is
        // rebuilt in the new language.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(screen.isFinishing());
        return open(MainActivity.class, restart);
    }

    @Test
    public void chosenLanguageRestartsTheAppTranslated() throws Exception {
        StandInBackend.User user = signIn();
        // Backend data is changed under the backend's lock, as everywhere in these tests.
        synchronized (backend) {
            user.balanceMain = 1234.5;
        }
        MainActivity main = open(MainActivity.class);
        assertEquals(R.drawable.dalvefen_lang_ru, flag(main));
        main.languageButton.performClick();
        assertEquals("Выберите язык", shadowOf(latestDialog()).getTitle().toString());
        main = choose(main, 2);
        assertEquals("en", Localizer.getSavedLanguage(app()));
        assertEquals(R.drawable.dalvefen_lang_en, flag(main));
        // 1234.5 follows the chosen language's number format while the device stays Russian.
        // English gives "1,234.50", Ukrainian "1 234,50", German "1.234,50"; the currency stays
        // RUB.
        assertEquals("1,234.50 ₽", text(main, R.id.balanceValue));
        // The trailing newline makes the label end there, so a longer text starting with the same
        // word does not match.
        assertTrue(visibleText(main.getWindow().getDecorView()).contains("Surfing\n"));
        assertTrue(text(main, R.id.lastUpdated).startsWith("Updated at "));
        // A request made after the restart still reports in the chosen language.
        main.refreshButton.performClick();
        settle(main);
        assertEquals("Data updated", text(main, R.id.status));

        main.languageButton.performClick();
        main = choose(main, 3);
        assertEquals(R.drawable.dalvefen_lang_uk, flag(main));
        assertTrue(visibleText(main.getWindow().getDecorView()).contains("Головна"));
        assertEquals("1 234,50 ₽", text(main, R.id.balanceValue));

        // The profile's language button restarts into the dashboard as well, not into the profile.
        ProfileActivity profile = open(ProfileActivity.class);
        profile.findViewById(R.id.languageButton).performClick();
        main = choose(profile, 6);
        assertEquals(R.drawable.dalvefen_lang_de, flag(main));
        assertTrue(visibleText(main.getWindow().getDecorView()).contains("Startseite"));
        assertEquals("1.234,50 ₽", text(main, R.id.balanceValue));

        main.languageButton.performClick();
        main = choose(main, 1);
        assertEquals(R.drawable.dalvefen_lang_ru, flag(main));
        assertTrue(visibleText(main.getWindow().getDecorView()).contains("Серфинг\n"));

        // Picking the language already chosen only closes the dialog.
        main.languageButton.performClick();
        AlertDialog dialog = latestDialog();
        shadowOf(dialog).clickOnItem(1);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void startSkipsTheSplashOnAnyLanguageButRussian() throws Exception {
        // No language is saved in this test, so the device locale decides.
        Locale.setDefault(Locale.GERMAN);
        StartActivity start = open(StartActivity.class);
        assertNull(start.findViewById(R.id.startRoot));
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void translationGoesFromTableToEnglishToPatternsAndKeepsUnknownRussian() {
        Context context = app();
        // The same preferences file and key that Localizer reads the chosen language from.
        context.getSharedPreferences("dalvefen_app", Context.MODE_PRIVATE).edit().putString("app_language", "uk").commit();
        assertEquals("Увійти", Localizer.translate(context, "Войти"));
        // Sentences with a variable time are translated by pattern and keep the time as written.
        assertEquals("PIN активний до 12:30. Його можна використовувати для зміни реквізитів.",
                Localizer.translate(context, "PIN активен до 12:30. Его можно использовать для изменения реквизитов."));
        assertEquals("Оновлено о 10:15", Localizer.translate(context, "Обновлено в 10:15"));
        // Text found in no table and matching no pattern comes back unchanged in Russian.
        assertEquals("Нет такого текста", Localizer.translate(context, "Нет такого текста"));
        // An unsupported saved code reads back as the system language; a device language outside the seven is English.
        context.getSharedPreferences("dalvefen_app", Context.MODE_PRIVATE).edit().putString("app_language", "it").commit();
        // A saved code outside the supported list reads back as "system" instead of being kept.
        assertEquals("system", Localizer.getSavedLanguage(context));
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("en", Localizer.getEffectiveLanguage(context));
        assertEquals("Sign in", Localizer.translate(context, "Войти"));
        assertEquals(R.drawable.dalvefen_lang_en, Localizer.getLanguageFlagRes(context));
    }

    @Test
    public void currencyChoiceShowsAmountsInDollarsAtTheBackendRate() throws Exception {
        StandInBackend.User user = signIn();
        double rate = backend.usdRub;
        // With the rate at zero while the profile loads, the app has no rate to convert with.
        synchronized (backend) {
            user.balanceMain = 185;
            backend.usdRub = 0;
        }
        ProfileActivity profile;
        try {
            profile = open(ProfileActivity.class);
        } finally {
            synchronized (backend) {
                backend.usdRub = rate;
            }
        }
        assertEquals("185,00 ₽", text(profile, R.id.balanceValue));
        profile.findViewById(R.id.currencyButton).performClick();
        // The dialog's checking positive button is installed from its show listener, which runs on
        // the looper.
        idle();
        AlertDialog dialog = latestDialog();
        // Item 0 is RUB and item 1 is USD in this dialog.
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No rate yet: USD is refused, nothing is saved and the dialog stays open.
        assertEquals("Курс пока недоступен", ShadowToast.getTextOfLatestToast());
        assertEquals("RUB", ServerApi.getSelectedCurrency(app()));
        assertTrue(dialog.isShowing());

        // Opening the profile again, now with the backend rate available, lets USD be accepted.
        profile = open(ProfileActivity.class);
        profile.findViewById(R.id.currencyButton).performClick();
        idle();
        dialog = latestDialog();
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("USD", ServerApi.getSelectedCurrency(app()));
        MainActivity main = open(MainActivity.class);
        // 185 ₽ at the backend rate of 92.50 is exactly 2.00 dollars, written with the Russian
        // decimal comma.
        assertEquals("$2,00", text(main, R.id.balanceValue));

        WithdrawActivity withdraw = open(WithdrawActivity.class);
        // The withdraw screen shows the same shared currency choice, and changing it there changes
        // it everywhere.
        assertEquals("USD", withdraw.currencyButton.getText().toString());
        withdraw.currencyButton.performClick();
        idle();
        dialog = latestDialog();
        dialog.getListView().setItemChecked(0, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("RUB", ServerApi.getSelectedCurrency(app()));
    }

    @Test
    public void moneyFormatKeepsRublesWithoutARateAndWidensSmallAmounts() {
        Context context = app();
        context.getSharedPreferences("dalvefen_currency", Context.MODE_PRIVATE).edit().putString("selected", "USD").commit();
        // USD is selected but no rate is saved yet, so the amount stays in rubles.
        assertEquals("12,50 ₽", ServerApi.formatMoney(context, 12.5));
        ServerApi.saveUsdRubRate(context, 90, "ЦБ РФ", 0);
        // 150 / 90 = 1.666…, shown as $1,67.
        assertEquals("$1,67", ServerApi.formatMoney(context, 150));
        // 40 / 90 = 0.4444…, so small amounts get more decimals: $0,44444.
        assertEquals("$0,44444", ServerApi.formatMoney(context, 40));
        // 0.004 / 90 = 0.0000444…, shown as $0,000044.
        assertEquals("$0,000044", ServerApi.formatMoney(context, 0.004));
        // A zero rate does not replace the saved 90, so the next amount converts as before.
        ServerApi.saveUsdRubRate(context, 0, "", 0);
        assertEquals("$1,67", ServerApi.formatMoney(context, 150));
    }

    @Test
    public void dashboardOffersANewerVersionAtMostEverySixHours() throws Exception {
        synchronized (backend) {
            // Above the 51 the backend returns to in the finally block, so the dashboard sees a
            // newer version.
            backend.versionCode = 52;
            backend.versionName = "1.1";
            backend.downloadUrl = "https://downloads.example/dalvefen-52.apk";
        }
        try {
            MainActivity main = open(MainActivity.class);
            AlertDialog dialog = latestDialog();
            assertEquals("Доступно обновление 1.1", shadowOf(dialog).getTitle().toString());
            // An optional update can be dismissed and offers "Later".
            assertTrue(shadowOf(dialog).isCancelable());
            assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertEquals("Позже", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent download = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("https://downloads.example/dalvefen-52.apk", download.getDataString());

            // Reopening the dashboard right after a check must not ask again: the check time was
            // stored.
            ShadowAlertDialog.reset();
            open(MainActivity.class);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            synchronized (backend) {
                backend.versionRequired = true;
            }
            // Clearing the stored check time lets the next open check again despite the six-hour
            // limit.
            app().getSharedPreferences("dalvefen_app", Context.MODE_PRIVATE).edit().putLong("last_update_check", 0).commit();
            open(MainActivity.class);
            dialog = latestDialog();
            // A required update cannot be dismissed and has no "Later" button.
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        } finally {
            // Puts back the version values the other tests expect.
            synchronized (backend) {
                backend.versionCode = 51;
                backend.versionName = "1.0";
                backend.versionRequired = false;
                backend.downloadUrl = "";
            }
        }
    }

    @Test
    public void profileButtonChecksOnDemandAndRecoversFromAFailedCheck() throws Exception {
        signIn();
        ProfileActivity profile = open(ProfileActivity.class);
        ShadowAlertDialog.reset();
        profile.updateButton.performClick();
        settle(profile);
        // An on-demand check with nothing newer only shows a toast and re-enables the button.
        assertEquals("Установлена актуальная версия 1.0", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(profile.updateButton.isEnabled());

        synchronized (backend) {
            backend.versionCode = 52;
            backend.versionRequired = true;
            backend.downloadUrl = "https://downloads.example/dalvefen-52.apk";
        }
        try {
            profile.updateButton.performClick();
            settle(profile);
        } finally {
            synchronized (backend) {
                backend.versionCode = 51;
                backend.versionRequired = false;
                backend.downloadUrl = "";
            }
        }
        // A required update found from the profile gets the same non-cancelable dialog as on the
        // dashboard.
        AlertDialog dialog = latestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://downloads.example/dalvefen-52.apk", shadowOf(profile).getNextStartedActivity().getDataString());

        backend.offline = true;
        try {
            profile.updateButton.performClick();
            // The button stays disabled while the check runs.
            assertFalse(profile.updateButton.isEnabled());
            settle(profile);
        } finally {
            backend.offline = false;
        }
        assertEquals("Не удалось проверить обновление", ShadowToast.getTextOfLatestToast());
        // After a failed check, the button is usable again and its label is restored.
        assertTrue(profile.updateButton.isEnabled());
        assertEquals("Проверить обновление", profile.updateButton.getText().toString());
    }
}
