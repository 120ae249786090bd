/*
 * Routes taps on the main screen's buttons to navigation, tasks and dialogs, with the kind given
 * at construction choosing each button's action. Several actions read state the main activity
 * keeps: access decides whether login and registration may open, while userProfile and busy gate
 * the VIP and logout actions. The logout confirmation hands off to DialogClickListener kind 0,
 * which starts the background logout.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.dalvefen.mobile.AdvertiserActivity;
import com.dalvefen.mobile.HistoryActivity;
import com.dalvefen.mobile.LoginActivity;
import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.RegisterActivity;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final void onClick(View ignored) {
        // Kinds 3, 5, 7 and the VIP path of 6 call openTask with three strings. Kinds 0, 1 and the
        // default call openSection with a key and an activity class.
        switch (kind) {
            case 0: activity.openSection("history", HistoryActivity.class); break;
            case 1: activity.openSection("moderation", ModerationActivity.class); break;
            case 2: activity.startActivity(new Intent(activity, AdvertiserActivity.class)); break;
            case 3: activity.openTask("serf", "Серфинг", "any"); break;
            case 4:
                // When access reports the service unavailable, its status message is shown instead
                // of the login screen; kind 8 applies the same rule to registration.
                if (!activity.access.isAvailable()) activity.showStatus(activity.access.getStatusMessage(), true, true);
                else activity.startActivity(new Intent(activity, LoginActivity.class));
                break;
            case 5: activity.openTask("youtube", "YouTube", "standard"); break;
            case 6:
                ProfileState youtubeProfile = activity.userProfile;
                // Nothing happens without an authorized profile or while busy. With vipAccess the
                // premium YouTube task opens; otherwise a dialog gives the reason.
                if (youtubeProfile != null && youtubeProfile.authorized && !activity.busy) {
                    if (youtubeProfile.vipAccess) activity.openTask("youtube", "YouTube VIP", "premium");
                    else {
                        // A server-supplied vipReason is shown as the denial reason when present;
                        // otherwise a generic VIP message is shown.
                        String message = TextUtils.isEmpty(youtubeProfile.vipReason) ? Localizer.translate(activity, "Для доступа нужна активная VIP-подписка.") : Localizer.translate(activity, activity.userProfile.vipReason);
                        new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "YouTube VIP")).setMessage(message).setPositiveButton(Localizer.translate(activity, "Понятно"), null).show();
                    }
                }
                break;
            case 7: activity.openTask("rutube", "RuTube", "any"); break;
            case 8:
                if (!activity.access.isAvailable()) activity.showStatus(activity.access.getStatusMessage(), true, true);
                else activity.startActivity(new Intent(activity, RegisterActivity.class));
                break;
            case 9: Localizer.showLanguageDialog(activity); break;
            case 10: activity.refresh(true); break;
            case 11:
                ProfileState exitProfile = activity.userProfile;
                // Logout first asks for confirmation, and only for an authorized profile that is
                // not busy; the negative button just dismisses the dialog.
                if (exitProfile != null && exitProfile.authorized && !activity.busy) new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "Выйти из аккаунта?")).setMessage(Localizer.translate(activity, "Для следующего входа потребуется логин и пароль.")).setNegativeButton(Localizer.translate(activity, "Отмена"), null).setPositiveButton(Localizer.translate(activity, "Выйти"), new DialogClickListener(activity, 0)).show();
                break;
            // Any kind not listed above, including negative values and 12 or more, opens the
            // profile section.
            default: activity.openSection("profile", ProfileActivity.class); break;
        }
    }
}
