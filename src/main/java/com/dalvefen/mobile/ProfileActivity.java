/*
 * Shows the signed-in user's profile screen. onCreate binds the views, gives each button a
 * ProfileActionListener carrying this activity and an integer selector, and starts a profile
 * refresh. HistoryLoadTask, SubmitTask, BitmapLoader and UiTask all run on one single-thread
 * executor, so they run one at a time in the order they were submitted. The busy flag is set
 * through setLoading and stops refreshProfile and submitAction from queueing a second job.
 * bindProfile turns the public profile and personalInfo fields into display text. loadGeneration
 * is advanced by each avatar load and by onDestroy.
 */
package com.dalvefen.mobile;

import app.core.AppConfig;
import app.core.BaseActivity;
import app.core.BitmapLoader;
import app.core.HistoryLoadTask;
import app.core.ProfileActionListener;
import app.core.ProfileState;
import app.core.ResultLoader;
import app.core.ServerApi;
import app.core.SubmitTask;
import app.core.Localizer;
import app.core.UiTask;
import app.core.UserProfile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * One worker thread runs every background task of this screen. onDestroy calls shutdownNow on
     * it, which interrupts a running task and drops queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CircleImageView avatarView;
    public TextView userName;
    public TextView emailValue;
    public TextView joinedValue;
    public TextView personalValue;
    public TextView personalSubtitle;
    public TextView pinSubtitle;
    public TextView balanceValue;
    public TextView adsBalanceValue;
    public TextView ratingValue;
    public TextView todayValue;
    public TextView statusView;
    public TextView languageValue;
    public ImageView languageIcon;
    public TextView currencyValue;
    public ImageButton refreshButton;
    public Button updateButton;
    public View personalButton;
    public View emailButton;
    public View passwordButton;
    public View pinButton;
    public View walletsButton;
    public View socialProfilesButton;

    /**
     * bindProfile does nothing while this is null or not authorized.
     */
    public ProfileState profile;
    /**
     * When this is null, bindProfile shows a fallback text and uses only profile.avatarUrl, and
     * setLoading ignores canEditPersonal.
     */
    public UserProfile personalInfo;
    /**
     * Feature flags start from ServerApi.defaultConfig(); setLoading and updateSectionVisibility
     * read them to decide which sections are usable.
     */
    public AppConfig settings = ServerApi.defaultConfig();
    /**
     * Stays true from setLoading(..., true) until a later setLoading(..., false); while it is set,
     * refreshProfile and submitAction return at once.
     */
    public boolean busy;
    public boolean firstResume = true;
    /**
     * Each avatar load captures the value it produces here as its token.
     */
    public int loadGeneration;
    public String csrf = "";

    // Each call bumps the generation so that older pending avatar loads can be recognised as stale.
    public final void loadAvatar(String avatarUrl) {
        // Example: with loadGeneration at 4, this call uses token 5, and any later call or
        // onDestroy moves the counter to 6 or beyond.
        final int token = ++loadGeneration;
        // The placeholder is set before the empty check, so a null or empty URL ends with the
        // placeholder and the old picture is cleared before a new load is queued.
        avatarView.setImageResource(R.drawable.ic_user_placeholder);
        if (TextUtils.isEmpty(avatarUrl)) return;
        executor.execute(new BitmapLoader(this, avatarUrl, token, 1));
    }


    /**
     * Binds views, installs listeners, shows the saved language and currency, then starts a
     * non-explicit refresh. onResume skips its first call because this refresh has already
     * started.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ServerApi.setupBottomNav(this, "profile");

        avatarView = findViewById(R.id.avatarView);
        userName = findViewById(R.id.userName);
        emailValue = findViewById(R.id.emailValue);
        joinedValue = findViewById(R.id.joinedValue);
        personalValue = findViewById(R.id.personalValue);
        personalSubtitle = findViewById(R.id.personalSubtitle);
        pinSubtitle = findViewById(R.id.pinSubtitle);
        balanceValue = findViewById(R.id.balanceValue);
        adsBalanceValue = findViewById(R.id.adsBalanceValue);
        ratingValue = findViewById(R.id.ratingValue);
        todayValue = findViewById(R.id.todayValue);
        statusView = findViewById(R.id.status);

        languageValue = findViewById(R.id.languageValue);
        languageIcon = findViewById(R.id.languageIcon);
        currencyValue = findViewById(R.id.currencyValue);

        refreshButton = findViewById(R.id.refreshButton);
        updateButton = findViewById(R.id.updateButton);
        personalButton = findViewById(R.id.personalButton);
        emailButton = findViewById(R.id.emailButton);
        passwordButton = findViewById(R.id.passwordButton);
        pinButton = findViewById(R.id.pinButton);
        walletsButton = findViewById(R.id.walletsButton);
        socialProfilesButton = findViewById(R.id.socialProfilesButton);

        // All thirteen click listeners wrap this activity plus a distinct selector from 0 to 12.
        findViewById(R.id.backButton).setOnClickListener(new ProfileActionListener(this, 4));
        refreshButton.setOnClickListener(new ProfileActionListener(this, 8));
        avatarView.setOnClickListener(new ProfileActionListener(this, 9));
        personalButton.setOnClickListener(new ProfileActionListener(this, 10));
        emailButton.setOnClickListener(new ProfileActionListener(this, 11));
        passwordButton.setOnClickListener(new ProfileActionListener(this, 12));
        pinButton.setOnClickListener(new ProfileActionListener(this, 0));
        walletsButton.setOnClickListener(new ProfileActionListener(this, 1));
        socialProfilesButton.setOnClickListener(new ProfileActionListener(this, 2));
        findViewById(R.id.languageButton).setOnClickListener(new ProfileActionListener(this, 3));
        languageValue.setText(Localizer.getLanguageName(this, Localizer.getSavedLanguage(this)));
        // The null check lets the screen work with a layout that has no languageIcon. Clearing the
        // colour filter and tint lets the flag drawable keep its own colours.
        if (languageIcon != null) {
            languageIcon.clearColorFilter();
            languageIcon.setImageTintList(null);
            languageIcon.setImageResource(Localizer.getLanguageFlagRes(this));
        }

        findViewById(R.id.currencyButton).setOnClickListener(new ProfileActionListener(this, 5));
        currencyValue.setText(ServerApi.currencyLabel(this));
        updateButton.setOnClickListener(new ProfileActionListener(this, 6));
        findViewById(R.id.logoutButton).setOnClickListener(new ProfileActionListener(this, 7));

        refreshProfile(false);
    }

    /**
     * Re-reads the language name and flag on every resume, so they match the currently saved
     * language.
     */
    @Override public final void onResume() {
        super.onResume();
        languageValue.setText(Localizer.getLanguageName(this, Localizer.getSavedLanguage(this)));
        if (languageIcon != null) {
            languageIcon.clearColorFilter();
            languageIcon.setImageTintList(null);
            languageIcon.setImageResource(Localizer.getLanguageFlagRes(this));
        }
        // The first resume follows onCreate, which already started a refresh.
        if (firstResume) {
            firstResume = false;
            return;
        }
        // On later resumes this refresh is still ignored if a job has set busy.
        refreshProfile(false);
    }

    @Override public final void onDestroy() {
        // Bumping the generation before shutdown makes every token issued earlier differ from the
        // current value.
        loadGeneration++;
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1191 is the request code of the avatar image picker.
        if (requestCode == 1191 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // setLoading marks the screen busy before the UiTask with selector 13 is queued. Until
            // setLoading(..., false) is called again, no refresh or submit can start.
            Uri imageUri = data.getData();
            setLoading("\u041f\u043e\u0434\u0433\u043e\u0442\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u0438 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0430\u0432\u0430\u0442\u0430\u0440\u2026", true);
            executor.execute(new UiTask(this, imageUri, 13));
        }
    }

    /**
     * Because of the busy guard, a call made while a job is pending is ignored, not queued.
     */
    public final void refreshProfile(boolean explicit) {
        if (busy) return;
        setLoading("\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u043f\u0440\u043e\u0444\u0438\u043b\u044c\u2026", true);
        executor.execute(new HistoryLoadTask(this, explicit, 3));
    }

    /**
     * Fills the profile views from profile and, when present, personalInfo. It returns with the
     * views unchanged when profile is null or unauthorized.
     */
    public final void bindProfile() {
        if (profile == null || !profile.authorized) return;
        // The rate is saved first and then read back through getUsdRubRate, so the screen shows
        // whatever ServerApi holds after this save.
        ServerApi.saveUsdRubRate(this, profile.usdRubRate, profile.rateSource, profile.rateUpdatedAt);
        String currencyText = ServerApi.currencyLabel(this) + " \u00b7 ";
        double usdRub = ServerApi.getUsdRubRate(this);
        String rateText;
        // A rate of zero or below counts as unknown, and a translated notice replaces the number.
        if (usdRub <= 0.0) {
            rateText = Localizer.translate(this, "\u041a\u0443\u0440\u0441 \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
        } else {
            // Example: a rate of 92.5 is shown with two to four fraction digits, as 92.50 in an
            // English locale or 92,50 in a Russian one.
            NumberFormat rateFormat = NumberFormat.getNumberInstance(Localizer.getLocale(this));
            rateFormat.setMinimumFractionDigits(2);
            rateFormat.setMaximumFractionDigits(4);
            // The source text comes from the dalvefen_currency preferences, not directly from
            // profile.rateSource. It is appended, trimmed, only when it has non-blank text.
            String rateSource = getSharedPreferences("dalvefen_currency", MODE_PRIVATE).getString("rate_source", "");
            rateText = "1 USD = " + rateFormat.format(usdRub) + " \u20bd";
            if (rateSource != null && !rateSource.trim().isEmpty()) {
                rateText = rateText + " \u00b7 " + rateSource.trim();
            }
        }
        currencyValue.setText(currencyText + rateText);
        // Ratings use two to five fraction digits, so 4.1 shows as 4.10 and 4.123456 as 4.12346.
        NumberFormat number = NumberFormat.getNumberInstance(Localizer.getLocale(this));
        number.setMinimumFractionDigits(2);
        number.setMaximumFractionDigits(5);
        userName.setText(TextUtils.isEmpty(profile.login) ? Localizer.translate(this, "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c") : profile.login);
        emailValue.setText(TextUtils.isEmpty(profile.email) ? Localizer.translate(this, "\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d") : profile.email);
        balanceValue.setText(ServerApi.formatMoney(this, profile.mainBalance));
        adsBalanceValue.setText(ServerApi.formatMoney(this, profile.adsBalance));
        ratingValue.setText(number.format(profile.userRating));
        todayValue.setText(ServerApi.formatMoney(this, profile.earnedToday));
        // joinedAt is in seconds, hence the factor of 1000L for Date, and zero or below counts as
        // unknown. Example: 86400 formats as 02.01.1970 in a UTC time zone.
        if (profile.joinedAt > 0) {
            joinedValue.setText(new SimpleDateFormat("dd.MM.yyyy", Localizer.getLocale(this)).format(new Date(profile.joinedAt * 1000L)));
        } else {
            joinedValue.setText(Localizer.translate(this, "\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u0430"));
        }
        // The personalInfo values overwrite parts of what the lines above set from profile.
        if (personalInfo != null) {
            UserProfile user = personalInfo;
            if (!TextUtils.isEmpty(user.email)) {
                // The email replaces the earlier text only when it is non-empty.
                emailValue.setText(user.email + Localizer.translate(this, user.emailConfirmed ? " \u00b7 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d" : " \u00b7 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d"));
            }
            // The summary is built when a name or a birth date exists, and a missing part gets its
            // own translated placeholder.
            if (!TextUtils.isEmpty(user.fullName) || user.birthDate > 0) {
                String fullName = TextUtils.isEmpty(user.fullName) ? Localizer.translate(this, "\u0418\u043c\u044f \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u043e") : user.fullName;
                String gender;
                // Only sex values 1 and 2 select a specific word; any other value, including 0,
                // takes the third one.
                if (user.sex == 1) {
                    gender = "\u043c\u0443\u0436\u0447\u0438\u043d\u0430";
                } else if (user.sex == 2) {
                    gender = "\u0436\u0435\u043d\u0449\u0438\u043d\u0430";
                } else {
                    gender = "\u043f\u043e\u043b \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d";
                }
                String birthday;
                if (user.birthDate > 0) {
                    birthday = new SimpleDateFormat("dd.MM.yyyy", Localizer.getLocale(this)).format(new Date(user.birthDate * 1000L));
                } else {
                    birthday = Localizer.translate(this, "\u0434\u0430\u0442\u0430 \u0440\u043e\u0436\u0434\u0435\u043d\u0438\u044f \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u0430");
                }
                // The gender word is translated here, while the name and date are used as they
                // are.
                personalValue.setText(fullName + " \u00b7 " + Localizer.translate(this, gender) + " \u00b7 " + birthday);
            } else {
                personalValue.setText(Localizer.translate(this, "\u041d\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u044b"));
            }
            // Editing stays possible only while canEditPersonal is true; otherwise the button is disabled
            // and dimmed to 0.64 alpha.
            personalButton.setEnabled(user.canEditPersonal);
            personalButton.setAlpha(user.canEditPersonal ? 1f : 0.64f);
            personalSubtitle.setText(Localizer.translate(this, user.canEditPersonal ?
                    "\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0438\u043c\u044f, \u043f\u043e\u043b \u0438 \u0434\u0430\u0442\u0443 \u0440\u043e\u0436\u0434\u0435\u043d\u0438\u044f" :
                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u044b \u0438 \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u044b \u043e\u0442 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f"));
            // Three cases: no active PIN; an active PIN with a positive pinExpiresAt, in seconds,
            // shown as HH:mm; or an active PIN with no known expiry.
            pinSubtitle.setText(!user.pinActive ? Localizer.translate(this, "\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c PIN \u043d\u0430 email") :
                    user.pinExpiresAt > 0 ? Localizer.translate(this, "PIN \u0430\u043a\u0442\u0438\u0432\u0435\u043d \u0434\u043e ") + new SimpleDateFormat("HH:mm", Localizer.getLocale(this)).format(new Date(user.pinExpiresAt * 1000L)) :
                            Localizer.translate(this, "PIN \u0430\u043a\u0442\u0438\u0432\u0435\u043d"));
            // Falls back to profile.avatarUrl when the user record has no value; either way
            // loadAvatar restarts the generation.
            loadAvatar(!TextUtils.isEmpty(user.avatarUrl) ? user.avatarUrl : profile.avatarUrl);
        } else {
            // Without personalInfo, the personal button's enabled state and both subtitles keep
            // whatever they showed before.
            personalValue.setText(Localizer.translate(this, "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b"));
            loadAvatar(profile.avatarUrl);
        }
    }

    /**
     * Sections whose feature is off are set to GONE, so they leave no gap. Enabled sections are
     * clickable only when not busy, matching what setLoading computes for the same two buttons.
     */
    public final void updateSectionVisibility() {
        boolean walletsEnabled = settings.isFeatureEnabled("wallets");
        walletsButton.setVisibility(walletsEnabled ? View.VISIBLE : View.GONE);
        walletsButton.setEnabled(walletsEnabled && !busy);
        boolean socialEnabled = settings.isFeatureEnabled("social_profiles");
        socialProfilesButton.setVisibility(socialEnabled ? View.VISIBLE : View.GONE);
        socialProfilesButton.setEnabled(socialEnabled && !busy);
    }

    /**
     * Ignored while busy. Otherwise it sets busy and shows the message before SubmitTask is queued
     * with the ResultLoader and requiresResume.
     */
    public final void submitAction(String message, ResultLoader task, boolean requiresResume) {
        if (busy) return;
        setLoading(message, true);
        executor.execute(new SubmitTask(this, task, requiresResume));
    }

    /**
     * The single place that sets busy and the enabled state of the actions. The status line
     * changes only when loading is true, so setLoading(..., false) leaves the last message
     * visible.
     */
    public final void setLoading(String message, boolean loading) {
        busy = loading;
        refreshButton.setEnabled(!loading);
        boolean profileEnabled = settings.isFeatureEnabled("profile");
        // Without personalInfo the personal button follows only the loading and feature flags;
        // with it, canEditPersonal must also be true.
        boolean personalEnabled = !loading && profileEnabled && (personalInfo == null || personalInfo.canEditPersonal);
        personalButton.setEnabled(personalEnabled);
        emailButton.setEnabled(!loading && profileEnabled);
        passwordButton.setEnabled(!loading && profileEnabled);
        pinButton.setEnabled(!loading && profileEnabled);
        walletsButton.setEnabled(!loading && settings.isFeatureEnabled("wallets"));
        socialProfilesButton.setEnabled(!loading && settings.isFeatureEnabled("social_profiles"));
        if (loading) showStatus(message, false);
    }


    /**
     * Shows the message as an error and disables every account action. busy and refreshButton are
     * left unchanged.
     */
    public final void showSessionExpired() {
        showStatus("\u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u0437\u0430\u043d\u043e\u0432\u043e.", true);
        personalButton.setEnabled(false);
        emailButton.setEnabled(false);
        passwordButton.setEnabled(false);
        pinButton.setEnabled(false);
        walletsButton.setEnabled(false);
        socialProfilesButton.setEnabled(false);
    }

    /**
     * The message goes through Localizer.translate, so callers pass untranslated text. error picks
     * the danger colour; otherwise the muted one is used.
     */
    public final void showStatus(String message, boolean error) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(Localizer.translate(this, message));
        statusView.setTextColor(getColor(error ? R.color.danger : R.color.muted));
    }

    public final void setBirthdayButtonText(Button button, Calendar date, boolean hasDate) {
        // The ternary reads date only when hasDate is true, so date may be null when hasDate is
        // false.
        button.setText(hasDate ? new SimpleDateFormat("dd.MM.yyyy", Localizer.getLocale(this)).format(date.getTime())
                : Localizer.translate(this, "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0434\u0430\u0442\u0443 \u0440\u043e\u0436\u0434\u0435\u043d\u0438\u044f"));
    }

}
