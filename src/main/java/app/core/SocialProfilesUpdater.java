/*
 * Applies a server ProfileData reply to the social-profiles screen on the UI thread. Kind 0
 * handles a full profile load, kind 1 a TikTok authorization-link reply, and any other kind the
 * reply to an action after which the input fields are cleared. Each kind first clears busy and
 * sends an unauthorized reply to the login screen. Kind 0 and the default then store the reply as
 * profileState, while kind 1 only updates the TikTok entry and opens its auth page.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.SocialProfilesActivity;

public final class SocialProfilesUpdater implements Runnable {
    public final SocialProfilesActivity activity;
    public final ProfileData result;
    public final int kind;

    public SocialProfilesUpdater(SocialProfilesActivity activity, AppConfig config, ProfileData result, int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    /**
     * The two-argument form always builds kind 1, the TikTok link reply posted by
     * SocialProfilesLoader.
     */
    public SocialProfilesUpdater(SocialProfilesActivity activity, ProfileData result) {
        this.activity = activity;
        this.result = result;
        this.kind = 1;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                SocialProfilesActivity current = activity;
                ProfileData fetched = result;
                ServerApi.updateNavVisibility(current);
                current.setBusy("", false);
                // An unauthorized result always sends the user to log in, and no state is changed.
                if (!fetched.authorized) current.openLogin();
                else {
                    // On an authorized load, profileState and csrf are replaced even when success
                    // is false, so later requests use the new csrf. updateViews runs before the
                    // status update, so the screen shows the new state either way.
                    current.profileState = fetched;
                    current.csrf = fetched.csrf;
                    current.updateViews();
                    if (!fetched.success) current.showStatus(fetched.message, true);
                    else { current.statusText.setText(""); current.statusText.setVisibility(View.GONE); }
                }
                break;
            }
            case 1: {
                SocialProfilesActivity current = activity;
                ProfileData fetched = result;
                current.setBusy("", false);
                if (!fetched.authorized) current.openLogin();
                else {
                    AccountInfo tiktok = fetched.tiktok;
                    // A missing TikTok entry or an empty login means no link came back, so the
                    // error is both shown in the status line and toasted.
                    if (tiktok == null || TextUtils.isEmpty(tiktok.login)) {
                        String message = fetched.message;
                        // The reply's message falls back to the TikTok account's extra value, then
                        // to a fixed text; blank strings count as missing.
                        if ((message == null || message.trim().isEmpty()) && tiktok != null) message = (String) tiktok.extra;
                        if (message == null || message.trim().isEmpty()) message = "Сервер не сформировал ссылку авторизации. Обновите social_profiles.php.";
                        current.showStatus(message, true);
                        Toast.makeText(current, Localizer.translate(current, message), Toast.LENGTH_LONG).show();
                    } else { if (current.profileState != null) current.profileState.tiktok = tiktok; current.openAuthPage(tiktok.login); }
                }
                break;
            }
            default: {
                SocialProfilesActivity current = activity;
                ProfileData fetched = result;
                ServerApi.updateNavVisibility(current);
                current.setBusy("", false);
                if (!fetched.authorized) current.openLogin();
                else if (!fetched.success) { current.showStatus(fetched.message, true); current.updateViews(); }
                else {
                    current.profileState = fetched;
                    // The stored text is replaced only by a non-empty csrf, keeping the old value
                    // otherwise.
                    if (!TextUtils.isEmpty(fetched.csrf)) current.csrf = fetched.csrf;
                    // The three bind inputs are cleared only after a successful action, so a
                    // failed one keeps what the user typed.
                    current.vkInput.setText("");
                    current.telegramInput.setText("");
                    current.instagramInput.setText("");
                    current.updateViews();
                    // The server's message is toasted briefly and the status line is emptied and
                    // hidden.
                    Toast.makeText(current, Localizer.translate(current, fetched.message), Toast.LENGTH_SHORT).show();
                    current.statusText.setText(""); current.statusText.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
