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

    /**
     * Each kind is one button; the view argument is never read.
     */
    @Override public final void onClick(View ignored) {
        switch (kind) {
            case 0: activity.finish(); break;
            case 1: activity.loadProfiles(true); break;
            case 2:
                SocialProfilesActivity current = activity;
                // Taps are ignored while an operation is running.
                if (current.busy) return;
                SocialProfilesActivity active = current;
                // Before profiles are loaded there is no primary account to inspect, so this
                // triggers a load instead.
                if (active.profileState == null) {
                    Toast.makeText(active, Localizer.translate(active, "Загружаем социальные сети…"), Toast.LENGTH_SHORT).show();
                    active.loadProfiles(true);
                    return;
                }
                AccountInfo primary = active.profileState.primary;
                // Order matters: a bound account offers unbinding, a known auth link opens
                // directly, and only otherwise is a fresh link fetched.
                if (primary.success) active.showUnbindDialog("TikTok", new PinRequestTask(active, 1));
                else if (!TextUtils.isEmpty(primary.login)) active.openAuthPage(primary.login);
                else if (!active.busy) {
                    active.setBusy("Получаем ссылку авторизации…", true);
                    active.executor.execute(new SocialProfilesLoader(active, 1));
                }
                break;
            case 3: activity.bindProfile("vk", activity.vkInput); break;
            case 4: activity.bindProfile("telegram", activity.telegramInput); break;
            case 5: activity.bindProfile("instagram", activity.instagramInput); break;
            default:
                SocialProfilesActivity auth = activity;
                // The server-supplied note wins; the fixed address is used only when state or note
                // is missing or empty.
                String url = auth.profileState != null && !TextUtils.isEmpty(auth.profileState.note) ? auth.profileState.note : "https://portal.example/settings=social-network";
                Intent intent = new Intent(auth, SocialAuthActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", Localizer.translate(auth, "Социальные сети на сайте"));
                intent.putExtra("auto_close", false);
                auth.startActivity(intent);
                break;
        }
    }
}
