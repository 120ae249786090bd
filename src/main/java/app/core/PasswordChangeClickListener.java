/*
 * Validates the password-change dialog when its positive button is pressed. On valid input it
 * dismisses the dialog and hands a WalletVerifyTask with mode 0 and all three values to the
 * profile screen. Otherwise it shows a translated toast and leaves the dialog open for correction.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvefen.mobile.ProfileActivity;

public final class PasswordChangeClickListener implements View.OnClickListener {

    public final ProfileActivity activity;

    public final EditText currentPassword;

    public final EditText newPassword;

    public final EditText confirmPassword;

    public final AlertDialog dialog;

    public PasswordChangeClickListener(final AlertDialog dialog, final EditText currentPassword, final EditText newPassword, final EditText confirmPassword, final ProfileActivity activity) {
        this.activity = activity;
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        final String currentValue = this.currentPassword.getText().toString();
        final String newValue = this.newPassword.getText().toString();
        final String confirmValue = this.confirmPassword.getText().toString();
        // The current password must be non-empty, and the new one at least 5 characters long and
        // equal to the confirmation; for example "abcd" fails on length, while "abcde" with a
        // matching confirmation passes.
        if (!currentValue.isEmpty() && newValue.length() >= 5 && newValue.equals(confirmValue)) {
            this.dialog.dismiss();
            this.activity.submitAction("Изменяем пароль…", new WalletVerifyTask(this.activity, currentValue, newValue, confirmValue, 0), false);
            return;
        }
        Toast.makeText(this.activity, Localizer.translate(this.activity, "Проверьте заполнение полей и совпадение паролей"), Toast.LENGTH_SHORT).show();
    }


}
