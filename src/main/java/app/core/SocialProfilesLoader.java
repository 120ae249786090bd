package app.core;

import android.widget.Toast;

import com.dalvefen.mobile.SocialProfilesActivity;

public final class SocialProfilesLoader implements Runnable {
    public final SocialProfilesActivity activity;
    public final int kind;

    public SocialProfilesLoader(SocialProfilesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * Kinds 0, 2 and default are UI-thread error handlers; kind 1 runs the network fetch and must
     * run on the executor.
     */
    @Override public final void run() {
        switch (kind) {
            case 0:
                SocialProfilesActivity current = activity;
                current.setBusy("", false);
                current.showStatus("Не удалось загрузить социальные сети. Проверьте интернет и social_profiles.php.", true);
                break;
            case 1:
                SocialProfilesActivity loader = activity;
                // Success and failure each post exactly one UI task, so busy is always cleared.
                try { ProfileData fetched = ServerApi.fetchTiktokProfiles(); loader.runOnUiThread(new SocialProfilesUpdater(loader, fetched)); }
                catch (Exception exception) { loader.runOnUiThread(new SocialProfilesLoader(loader, 2)); }
                break;
            case 2:
                SocialProfilesActivity auth = activity;
                auth.setBusy("", false);
                auth.showStatus("Не удалось получить ссылку авторизации. Проверьте серверный social_profiles.php.", true);
                Toast.makeText(auth, Localizer.translate(auth, "Не удалось получить ссылку авторизации. Проверьте серверный social_profiles.php."), Toast.LENGTH_LONG).show();
                break;
            default:
                SocialProfilesActivity failed = activity;
                failed.setBusy("", false);
                failed.showStatus("Не удалось выполнить действие. Проверьте интернет.", true);
                failed.updateViews();
                break;
        }
    }
}
