package app.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.R;
import com.dalvefen.mobile.SocialProfilesActivity;
import com.dalvefen.mobile.WalletsActivity;

import java.util.Calendar;

/**
 * One click handler per profile-screen button; the action code picked at construction decides
 * which branch of onClick runs.
 */
public final class ProfileActionListener implements View.OnClickListener {

    public final int action;

    public final ProfileActivity activity;

    public ProfileActionListener(final ProfileActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        // Copies fields into locals so every branch reads the same action and activity.
        final int action = this.action;
        final ProfileActivity activity = this.activity;
        switch (action) {
            case 0: {
                // An empty pendingMessage is treated as "profile not loaded yet", so the PIN
                // request is refused until a refresh fills it.
                if (TextUtils.isEmpty(activity.pendingMessage)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(Localizer.translate(activity, "Получить PIN-код?"))
                            .setMessage(Localizer.translate(activity, "Пятизначный PIN будет отправлен на email аккаунта и будет действовать 60 минут."))
                            .setNegativeButton(Localizer.translate(activity, "Отмена"), null)
                            .setPositiveButton(Localizer.translate(activity, "Отправить"), new ProfileDialogClickListener(activity, 1)).show();
                }
                break;
            }
            case 1: {
                // isFeatureEnabled returns false whenever the app as a whole is unavailable, so
                // this toast also shows during blocks or maintenance.
                if (!activity.settings.isFeatureEnabled("wallets")) {
                    Toast.makeText(activity, Localizer.translate(activity, "Раздел финансов отключён администратором."), Toast.LENGTH_SHORT).show();
                } else {
                    activity.startActivity(new Intent(activity, WalletsActivity.class));
                }
                break;
            }
            case 2: {
                if (!activity.settings.isFeatureEnabled("social_profiles")) {
                    Toast.makeText(activity, Localizer.translate(activity, "Привязка социальных сетей отключена администратором."), Toast.LENGTH_SHORT).show();
                } else {
                    activity.startActivity(new Intent(activity, SocialProfilesActivity.class));
                }
                break;
            }
            case 3: {
                Localizer.showLanguageDialog(activity);
                break;
            }
            case 4: {
                activity.finish();
                break;
            }
            case 5: {
                ServerApi.showCurrencyDialog(activity);
                break;
            }
            case 6: {
                // The button stays disabled until ProfileTask mode 1 re-enables it; a second tap
                // cannot start a parallel check.
                activity.updateButton.setEnabled(false);
                activity.updateButton.setText("Проверяем…");
                activity.executor.execute(new ProfileTask(activity, 1));
                break;
            }
            case 7: {
                new AlertDialog.Builder(activity)
                        .setTitle(Localizer.translate(activity, "Выйти из аккаунта?"))
                        .setMessage(Localizer.translate(activity, "Для следующего входа потребуется логин и пароль."))
                        .setNegativeButton(Localizer.translate(activity, "Отмена"), null)
                        .setPositiveButton(Localizer.translate(activity, "Выйти"), new ProfileDialogClickListener(activity, 0)).show();
                break;
            }
            case 8: {
                activity.refreshProfile(true);
                break;
            }
            case 9: {
                // Ignores taps while another request runs, with no toast.
                if (activity.busy) {
                    break;
                }
                if (TextUtils.isEmpty(activity.pendingMessage)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                try {
                    // 1191 is the request code the activity must match in onActivityResult to
                    // receive the picked image.
                    activity.startActivityForResult(intent, 1191);
                } catch (final ActivityNotFoundException ex) {
                    Toast.makeText(activity, Localizer.translate(activity, "Не найдено приложение для выбора изображения"), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 10: {
                final UserProfile personalInfo = activity.personalInfo;
                // Both a missing profile and a locked one show the same "already filled" toast.
                if (personalInfo == null || !personalInfo.premium) {
                    Toast.makeText(activity, Localizer.translate(activity, "Личные данные уже заполнены"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_personal, null, false);
                Localizer.translateView(activity, inflate);
                final EditText editText = (EditText)inflate.findViewById(R.id.personalName);
                final Spinner spinner = (Spinner)inflate.findViewById(R.id.personalSex);
                final Button button = (Button)inflate.findViewById(R.id.personalBirthDate);
                spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, new String[] { Localizer.translate(activity, "Выберите пол"), Localizer.translate(activity, "Мужчина"), Localizer.translate(activity, "Женщина") }));
                if (!TextUtils.isEmpty(activity.personalInfo.avatarUrl)) {
                    editText.setText(activity.personalInfo.avatarUrl);
                }
                // Only 0..2 map onto the three spinner entries; other values leave the "choose
                // sex" placeholder selected.
                final int d = activity.personalInfo.followers;
                if (d >= 0 && d <= 2) {
                    spinner.setSelection(d);
                }
                final Calendar instance = Calendar.getInstance();
                // Field 1 is Calendar.YEAR: the picker defaults to eighteen years before today
                // when no birth date is stored.
                instance.add(1, -18);
                if (activity.personalInfo.lastSeen > 0L) {
                    // lastSeen holds the birth date in seconds; for example 946684800 becomes 946684800000 ms.
                    instance.setTimeInMillis(activity.personalInfo.lastSeen * 1000L);
                }
                // One-element array so the date listener can flip the "date chosen" flag and the
                // show listener can read it later.
                final boolean[] array = { activity.personalInfo.lastSeen > 0L };
                activity.setBirthdayButtonText(button, instance, array[0]);
                button.setOnClickListener(new DialogClickListener2(activity, instance, array, button, 1));
                // A null positive listener plus a later setOnShowListener lets the listener
                // replace the button handler, so invalid input can keep the dialog open.
                final AlertDialog show = new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "Личные данные")).setView(inflate).setNegativeButton(Localizer.translate(activity, "Отмена"), null).setPositiveButton(Localizer.translate(activity, "Сохранить"), null).create();
                show.setOnShowListener(new DialogShowListener2(1, activity, show, spinner, editText, array, instance));
                show.show();
                break;
            }
            case 11: {
                if (TextUtils.isEmpty(activity.pendingMessage)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final View inflate2 = LayoutInflater.from(activity).inflate(R.layout.dialog_email, null, false);
                Localizer.translateView(activity, inflate2);
                final EditText editText2 = (EditText)inflate2.findViewById(R.id.newEmail);
                final EditText editText3 = (EditText)inflate2.findViewById(R.id.emailCurrentPassword);
                if (activity.personalInfo != null && !TextUtils.isEmpty(activity.personalInfo.login)) {
                    editText2.setText(activity.personalInfo.login);
                }
                final AlertDialog show2 = new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "Изменить email")).setView(inflate2).setNegativeButton(Localizer.translate(activity, "Отмена"), null).setPositiveButton(Localizer.translate(activity, "Изменить"), null).create();
                show2.setOnShowListener(new DialogShowListener(activity, show2, editText2, editText3, 1));
                show2.show();
                break;
            }
            // Any action code above 11 opens the password-change dialog.
            default: {
                if (TextUtils.isEmpty(activity.pendingMessage)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final View inflate3 = LayoutInflater.from(activity).inflate(R.layout.dialog_password, null, false);
                Localizer.translateView(activity, inflate3);
                final EditText editText4 = (EditText)inflate3.findViewById(R.id.currentPassword);
                final EditText editText5 = (EditText)inflate3.findViewById(R.id.newPassword);
                final EditText editText6 = (EditText)inflate3.findViewById(R.id.confirmPassword);
                final AlertDialog show3 = new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "Изменить пароль")).setView(inflate3).setNegativeButton(Localizer.translate(activity, "Отмена"), null).setPositiveButton(Localizer.translate(activity, "Изменить"), null).create();
                show3.setOnShowListener(new PasswordDialogShowListener(show3, editText4, editText5, editText6, activity));
                show3.show();
                break;
            }
        }
    }
}
