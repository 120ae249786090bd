/*
 * Screen for linking and unlinking TikTok, VK, Telegram and Instagram accounts. onCreate binds the
 * views, attaches click listeners that each carry an index, and starts a load; later resumes
 * reload silently. Every server call goes through setBusy plus the single-thread executor, and the
 * busy flag rejects new requests until setBusy is called with false. Loaded data sits in
 * profileState and updateViews draws it. bindProfile either asks to confirm an unlink when the
 * account is already linked or sends the trimmed input as a bind request.
 */
package com.dalvefen.mobile;

import app.core.BindProfileTask;
import app.core.BaseActivity;
import app.core.ChoiceClickListener;
import app.core.CheckChangeListener;
import app.core.AccountInfo;
import app.core.HistoryLoadTask;
import app.core.ProfileData;
import app.core.RemoteRequest;
import app.core.ServerApi;
import app.core.SocialProfilesClickListener;
import app.core.Localizer;
import app.core.UiTask;
import app.core.UnbindRequest;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocialProfilesActivity extends BaseActivity {
    public static final int RESERVED;

    static {
        RESERVED = 0;
    }

    /**
     * One worker thread, so submitted tasks run one at a time in submission order; onDestroy calls
     * shutdownNow, which interrupts the running task and drops queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ImageButton refreshButton;
    public TextView statusText;
    public TextView tiktokStatus;
    public TextView tiktokProfile;
    public Button tiktokAction;
    public TextView vkStatus;
    public Button vkAction;
    public EditText vkInput;
    public TextView telegramStatus;
    public Button telegramAction;
    public EditText telegramInput;
    public TextView instagramStatus;
    public Button instagramAction;
    public EditText instagramInput;
    public Button openSiteButton;
    public Switch vkLoginSwitch;

    /**
     * Stays null until a load succeeds; bindProfile and updateViews both check for null before
     * reading it.
     */
    public ProfileData profileState;

    public boolean busy;
    public boolean firstResume = true;
    /**
     * True only while updateViews runs, which covers the vkLoginSwitch.setChecked call; that call
     * fires the checked-change listener whenever the state actually changes.
     */
    public boolean updatingUi;
    public String csrf = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_profiles);
        ServerApi.setupBottomNav(this, "profile");

        refreshButton = findViewById(R.id.refreshButton);
        statusText = findViewById(R.id.status);
        tiktokStatus = findViewById(R.id.tiktokStatus);
        tiktokProfile = findViewById(R.id.tiktokProfile);
        vkStatus = findViewById(R.id.vkStatus);
        telegramStatus = findViewById(R.id.telegramStatus);
        instagramStatus = findViewById(R.id.instagramStatus);

        tiktokAction = findViewById(R.id.tiktokAction);
        vkAction = findViewById(R.id.vkAction);
        telegramAction = findViewById(R.id.telegramAction);
        instagramAction = findViewById(R.id.instagramAction);

        openSiteButton = findViewById(R.id.openSiteButton);
        vkLoginSwitch = findViewById(R.id.vkLoginSwitch);
        vkInput = findViewById(R.id.vkInput);
        telegramInput = findViewById(R.id.telegramInput);
        instagramInput = findViewById(R.id.instagramInput);

        findViewById(R.id.backButton).setOnClickListener(new SocialProfilesClickListener(this, 0));
        refreshButton.setOnClickListener(new SocialProfilesClickListener(this, 1));

        tiktokAction.setOnClickListener(new SocialProfilesClickListener(this, 2));
        vkAction.setOnClickListener(new SocialProfilesClickListener(this, 3));
        telegramAction.setOnClickListener(new SocialProfilesClickListener(this, 4));
        instagramAction.setOnClickListener(new SocialProfilesClickListener(this, 5));
        openSiteButton.setOnClickListener(new SocialProfilesClickListener(this, 6));
        vkLoginSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 4));

        // Initial load is not silent; later reloads from onResume and bindProfile pass true.
        loadProfiles(false);
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onCreate has already started a load, so the first resume is skipped to avoid a duplicate
        // request; every later resume, for example on returning from SocialAuthActivity, reloads.
        if (firstResume) {
            firstResume = false;
            return;
        }
        loadProfiles(true);
    }

    public final void loadProfiles(boolean silent) {
        // A call made while busy is dropped, not queued.
        if (busy) return;
        setBusy("Загружаем социальные сети…", true);
        executor.execute(new HistoryLoadTask(this, silent, 4));
    }

    public final void bindProfile(String network, EditText input) {
        if (busy) return;
        // Nothing is loaded yet, so the linked state is unknown; show the loading toast and start
        // a silent reload instead of binding.
        if (profileState == null) {
            Toast.makeText(this, Localizer.translate(this, "Загружаем социальные сети…"), Toast.LENGTH_SHORT).show();
            loadProfiles(true);
            return;
        }
        // Any network other than "vk" or "telegram" selects the Instagram entry.
        AccountInfo current = "vk".equals(network) ? profileState.vk
                : "telegram".equals(network) ? profileState.telegram
                : profileState.instagram;
        // For a linked account the same button unlinks, but only after the confirmation dialog.
        if (current.success) {
            String title = network.equals("vk") ? "VK" : network.equals("telegram") ? "Telegram" : "Instagram";
            showUnbindDialog(title, new UnbindRequest(this, network));
            return;
        }
        // Trimmed, so input made only of whitespace counts as empty.
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            Toast.makeText(this, Localizer.translate(this, "Заполните данные профиля."), Toast.LENGTH_SHORT).show();
            return;
        }
        runInBackground("Привязываем профиль…", new BindProfileTask(this, network, value));
    }

    public final void showUnbindDialog(String platform, RemoteRequest request) {
        // The negative button has a null listener and so just dismisses the dialog; the positive
        // button hands the request to ChoiceClickListener. The platform name is appended
        // untranslated after the translated prefix.
        new AlertDialog.Builder(this)
                .setTitle(Localizer.translate(this, "Отвязать профиль?"))
                .setMessage(Localizer.translate(this, "После отвязки некоторые профили нельзя будет использовать повторно. Отвязать ") + platform + "?")
                .setNegativeButton(Localizer.translate(this, "Отмена"), null)
                .setPositiveButton(Localizer.translate(this, "Отвязать"), new ChoiceClickListener(this, request, 4))
                .show();
    }

    public final void openAuthPage(String url) {
        // Covers both a null and an empty URL.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, Localizer.translate(this, "Ссылка авторизации не получена от сервера."), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SocialAuthActivity.class);
        intent.putExtra("url", url);
        // The title is always built for TikTok, whichever caller passed the URL.
        intent.putExtra("title", Localizer.translate(this, "Привязка ") + "TikTok");
        intent.putExtra("auto_close", true);
        startActivity(intent);
    }

    public final void updateViews() {
        // Nothing is drawn before the first load. TikTok is drawn inline because it has an extra
        // profile line; the other three networks share updatePlatformViews.
        if (profileState == null) return;
        updatingUi = true;
        AccountInfo tiktok = profileState.tiktok;
        tiktokStatus.setText(Localizer.translate(this, tiktok != null && tiktok.success ? "Привязан" : "Не подключен"));
        tiktokStatus.setTextColor(getColor(tiktok != null && tiktok.success ? R.color.success : R.color.muted));
        String tiktokName = tiktok == null ? "" : tiktok.code;
        // The account line shows only when TikTok is linked and its code is non-empty; otherwise
        // it is GONE and takes no space.
        tiktokProfile.setVisibility(tiktok != null && tiktok.success && !TextUtils.isEmpty(tiktokName) ? View.VISIBLE : View.GONE);
        tiktokProfile.setText(tiktok != null && tiktok.success ? Localizer.translate(this, "Аккаунт: ") + tiktokName : "");
        styleButton(tiktokAction, tiktok != null && tiktok.success, tiktok != null && tiktok.success ? "Отвязать TikTok" : "Привязать TikTok");

        updatePlatformViews(profileState.vk, vkStatus, vkInput, vkAction, "Привязать VK", "Отвязать VK");
        // The VK login switch appears only for a linked VK account.
        vkLoginSwitch.setVisibility(profileState.vk.success ? View.VISIBLE : View.GONE);
        vkLoginSwitch.setChecked(profileState.vk.enabled);
        updatePlatformViews(profileState.telegram, telegramStatus, telegramInput, telegramAction, "Привязать Telegram", "Отвязать Telegram");
        updatePlatformViews(profileState.instagram, instagramStatus, instagramInput, instagramAction, "Привязать Instagram", "Отвязать Instagram");
        updatingUi = false;
    }

    public final void updatePlatformViews(AccountInfo item, TextView status, EditText input, Button action, String bind, String unbind) {
        // A null item counts as unlinked and shows the bind label. The input field is hidden while
        // linked because there is nothing to enter.
        boolean bound = item != null && item.success;
        String name = item == null ? "" : item.code;
        // Falls back to the label (name) when there is no identifier (code). A linked item with neither shows
        // "Linked: " with an empty name.
        if (TextUtils.isEmpty(name) && item != null) name = item.name;
        status.setText(bound ? Localizer.translate(this, "Привязан: ") + name : Localizer.translate(this, "Не подключен"));
        status.setTextColor(getColor(bound ? R.color.success : R.color.muted));
        input.setVisibility(bound ? View.GONE : View.VISIBLE);
        styleButton(action, bound, bound ? unbind : bind);
    }

    /**
     * dangerous is true when the account is linked, so the unlink button gets the danger
     * background; both label and colours are reset on every call because the state can flip after
     * a reload.
     */
    public final void styleButton(Button button, boolean dangerous, String label) {
        button.setText(Localizer.translate(this, label));
        button.setBackgroundResource(dangerous ? R.drawable.button_danger_bg : R.drawable.button_primary_bg);
        button.setTextColor(getColor(dangerous ? R.color.text : R.color.bg));
    }

    public final void runInBackground(String status, RemoteRequest task) {
        // Uses the same busy gate as loadProfiles, so a bind or unlink cannot overlap a load. The
        // task is wrapped in UiTask with index 21.
        if (busy) return;
        setBusy(status, true);
        executor.execute(new UiTask(this, task, 21));
    }

    public final void setBusy(String status, boolean isBusy) {
        busy = isBusy;
        refreshButton.setEnabled(!isBusy);
        setControlsEnabled(!isBusy);
        // Status text is set only when entering busy; leaving busy leaves the last message
        // visible.
        if (isBusy) showStatus(status, false);
    }

    /**
     * Covers every action button, input and the VK switch; the back button is not stored in a
     * field and stays enabled.
     */
    public final void setControlsEnabled(boolean enabled) {
        tiktokAction.setEnabled(enabled);
        vkAction.setEnabled(enabled);
        telegramAction.setEnabled(enabled);
        instagramAction.setEnabled(enabled);
        openSiteButton.setEnabled(enabled);
        vkLoginSwitch.setEnabled(enabled);
        vkInput.setEnabled(enabled);
        telegramInput.setEnabled(enabled);
        instagramInput.setEnabled(enabled);
    }

    public final void showStatus(String text, boolean error) {
        // Made visible on each call because the view may start hidden; error selects the danger
        // colour, otherwise muted.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(Localizer.translate(this, text));
        statusText.setTextColor(getColor(error ? R.color.danger : R.color.muted));
    }

    public final void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so Back cannot return to this
        // screen; finish() also ends this instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
