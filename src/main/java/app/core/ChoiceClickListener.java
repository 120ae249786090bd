/*
 * Dispatches dialog clicks for several screens. Depending on kind, it changes the app language and
 * restarts, opens an update or profile link in an external app, approves a moderated user, or runs
 * a background request for the social profiles screen. Each branch only reads host and arg and
 * calls back into the hosting activity, so the listener keeps no state beyond its three final
 * fields.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.SocialProfilesActivity;

/**
 * Handles several dialogs; kind picks the branch and fixes the runtime types of host and arg,
 * so a wrong pairing fails with ClassCastException on click.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final Object host;
    public final Object arg;
    public final int kind;

    public ChoiceClickListener(Object host, Object arg, int kind) {
        this.kind = kind;
        this.host = host;
        this.arg = arg;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Language picker: host is the language code array in list order, arg the activity
            // that showed it.
            case 0: {
                String[] values = (String[]) host;
                Activity activity = (Activity) arg;
                // which is the tapped row index, so the array must follow the dialog's item order;
                // an index past its end throws.
                String selected = values[which];
                String current = Localizer.getSavedLanguage(activity);
                // Tapping the language that is already saved only dismisses the dialog, e.g.
                // choosing "en" while "en" is saved causes no restart.
                if (!selected.equals(current)) {
                    // Unknown languages fall back to the system language
                    if (!"system".equals(selected) && !Localizer.isSupportedLanguage(selected)) {
                        selected = "system";
                    }
                    SharedPreferences prefs =
                            activity
                                    .getSharedPreferences(
                                            "dalvefen_app", Context.MODE_PRIVATE);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    prefs.edit().putString("app_language", selected).apply();
                    dialog.dismiss();

                    // Restart the app so the new locale is applied everywhere
                    Intent intent = new Intent(activity, MainActivity.class);
                    // CLEAR_TASK together with NEW_TASK drops every activity in the task, so every
                    // screen is rebuilt instead of keeping views made under the old locale.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(
                            android.R.anim.fade_in, android.R.anim.fade_out);
                    activity.finish();
                } else {
                    // Same language chosen: nothing is saved and nothing restarts.
                    dialog.dismiss();
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) host;
                WalletInfo update = (WalletInfo) arg;
                String link = update.link;
                // A null or empty link only shows a toast; otherwise an ACTION_VIEW intent hands
                // the URL to whichever installed app handles it.
                if (TextUtils.isEmpty(link)) {
                    Toast.makeText(
                                    activity,
                                    Localizer.translate(activity, "Ссылка на APK не настроена"),
                                    Toast.LENGTH_SHORT)
                            .show();
                } else {
                    try {
                        // ActivityNotFoundException means no installed app can view this URI, so
                        // it is reported with a toast instead of crashing.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(
                                        activity,
                                        Localizer.translate(
                                                activity,
                                                "Не найдено приложение для открытия ссылки"),
                                        Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            }
            case 2: {
                ModerationActivity activity = (ModerationActivity) host;
                UserRecord item = (UserRecord) arg;
                // Approval goes through the moderation screen's checkAction with an empty third
                // argument.
                activity.checkAction("approve", item, "");
                break;
            }
            case 3: {
                // Same link handling as kind 1, but hosted by the profile screen and with its own
                // empty-link message.
                ProfileActivity activity = (ProfileActivity) host;
                WalletInfo update = (WalletInfo) arg;
                String link = update.link;
                if (TextUtils.isEmpty(link)) {
                    Toast.makeText(
                                    activity,
                                    Localizer.translate(activity, "Ссылка не настроена"),
                                    Toast.LENGTH_SHORT)
                            .show();
                } else {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(
                                        activity,
                                        Localizer.translate(
                                                activity,
                                                "Не найдено приложение для открытия ссылки"),
                                        Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            }
            default: {
                // Every kind other than 0 to 3 lands here, so any unexpected kind value is cast as
                // a social profiles screen and a RemoteRequest.
                SocialProfilesActivity activity = (SocialProfilesActivity) host;
                RemoteRequest request = (RemoteRequest) arg;
                // The request is handed to the screen's runInBackground together with the progress
                // text to show while it runs.
                activity.runInBackground(
                        "Отвязываем профиль…",
                        request);
                break;
            }
        }
    }
}
