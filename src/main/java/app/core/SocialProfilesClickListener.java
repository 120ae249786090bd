/*
 * Maps taps on the social-profiles screen to actions: closing, reloading, TikTok bind or unbind,
 * binding VK, Telegram or Instagram from their input fields, and opening the site's social
 * settings in SocialAuthActivity. The TikTok branch picks one of three paths from the loaded
 * profileState. Its background fetch is done by SocialProfilesLoader kind 1, which posts the reply
 * to SocialProfilesUpdater.
 */
package app.core;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.SocialAuthActivity;
import com.dalvefen.mobile.SocialProfilesActivity;

public final class SocialProfilesClickListener implements View.OnClickListener {
    public final SocialProfilesActivity activity;
    public final int kind;

    public SocialProfilesClickListener(SocialProfilesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final void onClick(View ignored) {
        switch (kind) {
            case 0: activity.finish(); break;
            case 1: activity.loadProfiles(true); break;
            case 2:
                // Taps are ignored while another operation runs.
                if (activity.busy) return;
                // Before profiles are loaded there is no TikTok account to inspect, so this
                // triggers a load instead.
                if (activity.profileState == null) {
                    Toast.makeText(activity, Localizer.translate(activity, "Загружаем социальные сети…"), Toast.LENGTH_SHORT).show();
                    activity.loadProfiles(true);
                    return;
                }
                AccountInfo tiktok = activity.profileState.tiktok;
                // When tiktok.success is set, the unbind dialog is offered with PinRequestTask
                // kind 1. Otherwise a non-empty login opens as the auth page, and without one the
                // screen goes busy and fetches a fresh authorization link.
                if (tiktok.success) activity.showUnbindDialog("TikTok", new PinRequestTask(activity, 1));
                else if (!TextUtils.isEmpty(tiktok.login)) activity.openAuthPage(tiktok.login);
                else if (!activity.busy) {
                    activity.setBusy("Получаем ссылку авторизации…", true);
                    activity.executor.execute(new SocialProfilesLoader(activity, 1));
                }
                break;
            // Each bind passes the provider key together with the input field itself, not its
            // text.
            case 3: activity.bindProfile("vk", activity.vkInput); break;
            case 4: activity.bindProfile("telegram", activity.telegramInput); break;
            case 5: activity.bindProfile("instagram", activity.instagramInput); break;
            default:
                // The server-supplied siteUrl wins; the fixed address is used only when state or
                // siteUrl is missing or empty.
                String url = activity.profileState != null && !TextUtils.isEmpty(activity.profileState.siteUrl) ? activity.profileState.siteUrl : "https://portal.example/settings=social-network";
                // The intent carries the chosen URL, a translated title and auto_close set to
                // false for SocialAuthActivity to read.
                Intent intent = new Intent(activity, SocialAuthActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", Localizer.translate(activity, "Социальные сети на сайте"));
                intent.putExtra("auto_close", false);
                activity.startActivity(intent);
                break;
        }
    }
}
