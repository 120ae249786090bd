/*
 * Handles the confirm button of three input dialogs and one date button, choosing the branch by
 * type: 0 checks a reject reason, 1 opens a date picker, 2 validates an email change, and any
 * other type takes the account password before a payout. The general constructor stores its three
 * values in first, second and third. The four-argument constructor fixes type 2 and puts the
 * password field in third and the dialog in second, which is what branch 2 reads. Each validating
 * branch returns with the dialog still open on bad input and dismisses it only right before
 * starting the work.
 */
package app.core;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.WithdrawActivity;

import java.util.Calendar;

public final class DialogClickListener2 implements View.OnClickListener {
    public final BaseActivity owner;
    /**
     * Untyped slots cast per type; in type 0, for example, first is the reason field, second the
     * dialog and third the user.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int type;

    public DialogClickListener2(BaseActivity activity, Object first, Object second, Object third, int type) {
        this.type = type;
        this.owner = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public DialogClickListener2(ProfileActivity profileActivity, EditText emailInput, EditText passwordInput, AlertDialog dialog) {
        this.type = 2;
        this.owner = profileActivity;
        this.first = emailInput;
        this.third = passwordInput;
        this.second = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0: {
                ModerationActivity moderationActivity = (ModerationActivity) owner;
                EditText input = (EditText) first;
                Dialog dialog = (AlertDialog) second;
                UserRecord user = (UserRecord) third;
                // The reason is trimmed, so text made only of spaces counts as empty, sets an
                // error on the field and leaves the dialog open.
                String message = input.getText().toString().trim();
                if (message.isEmpty()) {
                    input.setError(Localizer.translate(moderationActivity, "Укажите причину отказа"));
                    return;
                }
                // The dialog closes first, and the trimmed text then goes to checkAction as the
                // reason for "reject".
                dialog.dismiss();
                moderationActivity.checkAction("reject", user, message);
                return;
            }
            case 1: {
                ProfileActivity profileActivity = (ProfileActivity) owner;
                Calendar calendar = (Calendar) first;
                boolean[] changed = (boolean[]) second;
                Button button = (Button) third;
                // The picker opens on the date already stored in the calendar.
                new DatePickerDialog(profileActivity, new DateSetListener(profileActivity, calendar, changed, button), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                return;
            }
            case 2: {
                ProfileActivity profileActivity = (ProfileActivity) owner;
                EditText emailView = (EditText) first;
                EditText passwordView = (EditText) third;
                Dialog dialog = (AlertDialog) second;
                // Only the email is trimmed; the password is sent exactly as typed.
                String email = emailView.getText().toString().trim();
                String password = passwordView.getText().toString();
                // Both checks must pass: an address that fails the platform email pattern, or an
                // empty password, shows a toast and keeps the dialog open.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.isEmpty()) {
                    Toast.makeText(profileActivity, Localizer.translate(profileActivity, "Введите корректный email и текущий пароль"), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    dialog.dismiss();
                    // EmailUpdateTask receives the password and the trimmed email, and
                    // submitAction is given the progress text.
                    profileActivity.submitAction("Изменяем email…", new EmailUpdateTask(profileActivity, password, email), true);
                    return;
                }
            }
            default: {
                WithdrawActivity withdrawActivity = (WithdrawActivity) owner;
                EditText field = (EditText) first;
                Dialog dialog = (AlertDialog) second;
                AccountInfo root = (AccountInfo) third;
                // Only emptiness is checked here, so a password made of spaces passes and is sent.
                String password = field.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(withdrawActivity, Localizer.translate(withdrawActivity, "Введите пароль от аккаунта."), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    dialog.dismiss();
                    // root.login holds the confirmation token; the busy state is shown before the
                    // background request starts.
                    String confirmationToken = root.login;
                    withdrawActivity.setBusy("Отправляем выплату… Не закрывайте приложение.", true);
                    // ActionRunnable mode 4 receives the token and the password and runs on the
                    // screen's executor.
                    withdrawActivity.executor.execute(new ActionRunnable(withdrawActivity, confirmationToken, password, 4));
                    return;
                }
            }
        }
    }
}
