/*
 * Dispatches the profile screen's button clicks by a fixed action code given at construction.
 * Depending on the code, it opens confirmation dialogs whose positive choice goes to
 * ProfileDialogClickListener, or starts other screens after checking AppConfig feature flags. It
 * can also queue ProfileTask work on the activity's executor, launch the system image picker, or
 * build input dialogs for personal data, email and password. The input dialogs create their
 * positive button with no listener and attach the real handler in an OnShowListener. Several
 * actions first require a non-empty csrf from a loaded profile.
 */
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

public final class ProfileActionListener implements View.OnClickListener {

    public final int action;

    public final ProfileActivity activity;

    public ProfileActionListener(final ProfileActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        // Codes 0 to 11 each have a branch; every other value, including negative ones, opens the
        // password dialog.
        switch (action) {
            case 0: {
                // An empty csrf is treated as "profile not loaded yet", so the PIN
                // request is refused until a refresh fills it.
                if (TextUtils.isEmpty(activity.csrf)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                } else {
                    // The positive choice passes action 1 to ProfileDialogClickListener, which
                    // submits a PinRequestTask; the negative button only closes the dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle(Localizer.translate(activity, "Получить PIN-код?"))
                            .setMessage(Localizer.translate(activity, "Пятизначный PIN будет отправлен на email аккаунта и будет действовать 60 минут."))
                            .setNegativeButton(Localizer.translate(activity, "Отмена"), null)
                            .setPositiveButton(Localizer.translate(activity, "Отправить"), new ProfileDialogClickListener(activity, 1)).show();
                }
                break;
            }
            case 1: {
                // isFeatureEnabled returns false whenever the whole app is unavailable, so this
                // toast also appears during maintenance or when the app is inactive.
                if (!activity.settings.isFeatureEnabled("wallets")) {
                    Toast.makeText(activity, Localizer.translate(activity, "Раздел финансов отключён администратором."), Toast.LENGTH_SHORT).show();
                } else {
                    activity.startActivity(new Intent(activity, WalletsActivity.class));
                }
                break;
            }
            case 2: {
                // Same gate as above, on the social_profiles key.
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
                // The button is disabled before ProfileTask with action 1 is queued, so repeat
                // taps cannot queue more tasks meanwhile.
                activity.updateButton.setEnabled(false);
                activity.updateButton.setText("Проверяем…");
                activity.executor.execute(new ProfileTask(activity, 1));
                break;
            }
            case 7: {
                // Confirming passes action 0 to ProfileDialogClickListener, which queues
                // ProfileTask action 3 unless the activity is busy.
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
                // A busy activity ignores the tap silently, unlike the empty-csrf case, which
                // explains itself with a toast.
                if (activity.busy) {
                    break;
                }
                if (TextUtils.isEmpty(activity.csrf)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                try {
                    // The picked image comes back to the activity's onActivityResult tagged with
                    // 1191, so the value must match there.
                    activity.startActivityForResult(intent, 1191);
                } catch (final ActivityNotFoundException ex) {
                    Toast.makeText(activity, Localizer.translate(activity, "Не найдено приложение для выбора изображения"), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 10: {
                final UserProfile personalInfo = activity.personalInfo;
                // A missing profile and a profile that forbids editing get the same toast.
                if (personalInfo == null || !personalInfo.canEditPersonal) {
                    Toast.makeText(activity, Localizer.translate(activity, "Личные данные уже заполнены"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_personal, null, false);
                Localizer.translateView(activity, dialogView);
                final EditText nameInput = dialogView.findViewById(R.id.personalName);
                final Spinner sexSpinner = dialogView.findViewById(R.id.personalSex);
                final Button birthDateButton = dialogView.findViewById(R.id.personalBirthDate);
                // The positions hold the prompt, then the two choices; the stored sex value is
                // used directly as a position below, so 0 shows the prompt.
                sexSpinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, new String[] { Localizer.translate(activity, "Выберите пол"), Localizer.translate(activity, "Мужчина"), Localizer.translate(activity, "Женщина") }));
                // A null or empty stored name leaves the field as inflated.
                if (!TextUtils.isEmpty(activity.personalInfo.fullName)) {
                    nameInput.setText(activity.personalInfo.fullName);
                }
                final int sexIndex = activity.personalInfo.sex;
                // Values outside 0 to 2 leave the spinner on the prompt and avoid an out-of-range
                // selection.
                if (sexIndex >= 0 && sexIndex <= 2) {
                    sexSpinner.setSelection(sexIndex);
                }
                final Calendar birthDate = Calendar.getInstance();
                // The picker defaults to eighteen years before today when no birth date is stored.
                birthDate.add(Calendar.YEAR, -18);
                if (activity.personalInfo.birthDate > 0L) {
                    // birthDate is in seconds; for example 946684800 becomes 946684800000 ms.
                    birthDate.setTimeInMillis(activity.personalInfo.birthDate * 1000L);
                }
                // A one-element array, so one listener can set it and another can read it later;
                // it starts true only when a birth date is stored.
                final boolean[] dateChosen = { activity.personalInfo.birthDate > 0L };
                activity.setBirthdayButtonText(birthDateButton, birthDate, dateChosen[0]);
                // birthDate and dateChosen are the same objects passed to DialogShowListener2
                // below, so both listeners see the same picked date.
                birthDateButton.setOnClickListener(new DialogClickListener2(activity, birthDate, dateChosen, birthDateButton, 1));
                // Save starts with no listener; DialogShowListener2 with action 1 supplies its
                // handler once the dialog is showing.
                final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "Личные данные")).setView(dialogView).setNegativeButton(Localizer.translate(activity, "Отмена"), null).setPositiveButton(Localizer.translate(activity, "Сохранить"), null).create();
                dialog.setOnShowListener(new DialogShowListener2(1, activity, dialog, sexSpinner, nameInput, dateChosen, birthDate));
                dialog.show();
                break;
            }
            case 11: {
                if (TextUtils.isEmpty(activity.csrf)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_email, null, false);
                Localizer.translateView(activity, dialogView);
                final EditText emailInput = dialogView.findViewById(R.id.newEmail);
                final EditText passwordInput = dialogView.findViewById(R.id.emailCurrentPassword);
                // The email is prefilled only when a profile is loaded and has one; unlike case
                // 10, a null personalInfo is tolerated here.
                if (activity.personalInfo != null && !TextUtils.isEmpty(activity.personalInfo.email)) {
                    emailInput.setText(activity.personalInfo.email);
                }
                final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "Изменить email")).setView(dialogView).setNegativeButton(Localizer.translate(activity, "Отмена"), null).setPositiveButton(Localizer.translate(activity, "Изменить"), null).create();
                // Action code 1 selects a branch in DialogShowListener, which receives the dialog
                // and both inputs.
                dialog.setOnShowListener(new DialogShowListener(activity, dialog, emailInput, passwordInput, 1));
                dialog.show();
                break;
            }
            default: {
                if (TextUtils.isEmpty(activity.csrf)) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала обновите профиль"), Toast.LENGTH_SHORT).show();
                    break;
                }
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_password, null, false);
                Localizer.translateView(activity, dialogView);
                final EditText currentPasswordInput = dialogView.findViewById(R.id.currentPassword);
                final EditText newPasswordInput = dialogView.findViewById(R.id.newPassword);
                final EditText confirmPasswordInput = dialogView.findViewById(R.id.confirmPassword);
                final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(Localizer.translate(activity, "Изменить пароль")).setView(dialogView).setNegativeButton(Localizer.translate(activity, "Отмена"), null).setPositiveButton(Localizer.translate(activity, "Изменить"), null).create();
                // The three fields are checked by PasswordChangeClickListener, which this show
                // listener attaches to the positive button.
                dialog.setOnShowListener(new PasswordDialogShowListener(dialog, currentPasswordInput, newPasswordInput, confirmPasswordInput, activity));
                dialog.show();
                break;
            }
        }
    }
}
