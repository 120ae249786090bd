/*
 * Runs the TikTok authorization-link fetch and shows the social screen's failure messages. Kind 1
 * makes the network call and posts either SocialProfilesUpdater kind 1 with the reply or this
 * class with kind 2. Kinds 0, 2 and the default run on the UI thread: each clears busy and shows
 * an error, for a failed profile load, a failed link fetch and a failed action respectively.
 */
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

    @Override public final void run() {
        switch (kind) {
            case 0:
                activity.setBusy("", false);
                activity.showStatus("Не удалось загрузить социальные сети. Проверьте интернет и social_profiles.php.", true);
                break;
            case 1:
                try { ProfileData fetched = ServerApi.fetchTiktokProfiles(); activity.runOnUiThread(new SocialProfilesUpdater(activity, fetched)); }
                catch (Exception exception) { activity.runOnUiThread(new SocialProfilesLoader(activity, 2)); }
                break;
            case 2:
                activity.setBusy("", false);
                activity.showStatus("Не удалось получить ссылку авторизации. Проверьте серверный social_profiles.php.", true);
                // The same translated text goes to both the status line and a long toast.
                Toast.makeText(activity, Localizer.translate(activity, "Не удалось получить ссылку авторизации. Проверьте серверный social_profiles.php."), Toast.LENGTH_LONG).show();
                break;
            default:
                activity.setBusy("", false);
                activity.showStatus("Не удалось выполнить действие. Проверьте интернет.", true);
                // The default kind also redraws the views, so the controls match the unchanged
                // profileState after the failed action.
                activity.updateViews();
                break;
        }
    }
}
