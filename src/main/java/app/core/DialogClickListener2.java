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
import java.util.regex.Pattern;

public final class DialogClickListener2 implements View.OnClickListener {
    public final BaseActivity owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int type;

    public DialogClickListener2(BaseActivity activity, Object value, Object data, Object data2, int event) {
        this.type = event;
        this.owner = activity;
        this.first = value;
        this.second = data;
        this.third = data2;
    }

    public DialogClickListener2(ProfileActivity profileActivity, EditText editText, EditText editText2, AlertDialog alertDialog) {
        this.type = 2;
        this.owner = profileActivity;
        this.first = editText;
        this.third = editText2;
        this.second = alertDialog;
    }

    @Override
    public void onClick(View view) {
        // The meaning of first, second and third depends on type.
        switch (type) {
            case 0:
                ModerationActivity moderationActivity = (ModerationActivity) owner;
                EditText input = (EditText) first;
                Dialog dialog = (AlertDialog) second;
                UserRecord user = (UserRecord) third;
                String[] moderationTabs = ModerationActivity.QUEUE_TYPES;
                String message = input.getText().toString().trim();
                // An empty or blank reason is not sent; the dialog stays open and the field shows
                // an error.
                if (message.isEmpty()) {
                    input.setError(Localizer.translate(moderationActivity, "Укажите причину отказа"));
                    return;
                }
                dialog.dismiss();
                moderationActivity.checkAction("reject", user, message);
                return;
            case 1:
                ProfileActivity profileActivity = (ProfileActivity) owner;
                Calendar calendar = (Calendar) first;
                boolean[] changed = (boolean[]) second;
                Button button = (Button) third;
                int idx = ProfileActivity.DEFAULT_FLAGS;
                // 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; the picker opens on the
                // date already stored in the calendar.
                new DatePickerDialog(profileActivity, new DateSetListener(profileActivity, calendar, changed, button), calendar.get(1), calendar.get(2), calendar.get(5)).show();
                return;
            case 2:
                ProfileActivity profileActivity2 = (ProfileActivity) owner;
                EditText emailView = (EditText) first;
                EditText passwordView = (EditText) third;
                Dialog dialog2 = (AlertDialog) second;
                int idx2 = ProfileActivity.DEFAULT_FLAGS;
                // The email is trimmed but the password is not, because spaces can be part of a
                // password.
                String email = emailView.getText().toString().trim();
                String password = passwordView.getText().toString();
                Pattern pattern = Patterns.EMAIL_ADDRESS;
                // When either value fails the check, the dialog stays open so the user can correct
                // it.
                if (!pattern.matcher(email).matches() || password.isEmpty()) {
                    Toast.makeText(profileActivity2, Localizer.translate(profileActivity2, "Введите корректный email и текущий пароль"), 0).show();
                    return;
                } else {
                    dialog2.dismiss();
                    profileActivity2.submitAction("Изменяем email…", new EmailUpdateTask(profileActivity2, password, email), true);
                    return;
                }
            default:
                WithdrawActivity withdrawActivity = (WithdrawActivity) owner;
                EditText field = (EditText) first;
                Dialog dialog3 = (AlertDialog) second;
                AccountInfo root = (AccountInfo) third;
                int idx3 = WithdrawActivity.DEFAULT_MODE;
                String password2 = field.getText().toString();
                if (TextUtils.isEmpty(password2)) {
                    Toast.makeText(withdrawActivity, Localizer.translate(withdrawActivity, "Введите пароль от аккаунта."), 0).show();
                    return;
                } else {
                    dialog3.dismiss();
                    // root.login is the account the payment is sent from; the busy state is shown
                    // before the background request starts.
                    String str = root.login;
                    withdrawActivity.setBusy("Отправляем выплату… Не закрывайте приложение.", true);
                    withdrawActivity.executor.execute(new ActionRunnable(withdrawActivity, str, password2, 4));
                    return;
                }
        }
    }
}
