/*
 * Handles the registration screen's buttons: closing it, switching to login, or checking the form
 * and starting a RegisterTask on the screen's executor. Checks run field by field and stop at the
 * first failure, which gets an error and focus.
 */
package app.core;

import android.content.Intent;
import android.util.Patterns;
import android.view.View;

import com.dalvefen.mobile.LoginActivity;
import com.dalvefen.mobile.RegisterActivity;

/**
 * kind 0 closes the screen, 1 switches to login, any other value submits the form.
 */
public final class RegisterClickListener implements View.OnClickListener {
    public final RegisterActivity activity;
    public final int kind;

    public RegisterClickListener(RegisterActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                // Finishing after starting login replaces this screen rather than stacking both.
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
                break;
            }
            default: {
                // Username, email and referral code are trimmed; the password is not, so its
                // spaces count toward the length rule.
                String login = activity.usernameInput.getText().toString().trim();
                String email = activity.emailInput.getText().toString().trim();
                String password = activity.passwordInput.getText().toString();
                String referer = activity.refererInput.getText().toString().trim();
                // matches requires the whole string to fit: 3 to 15 ASCII letters, digits or
                // underscores, e.g. "ab" and "john.doe" fail while "john_doe1" passes.
                if (!login.matches("^[A-Za-z0-9_]{3,15}$")) {
                    activity.usernameInput.setError(
                            Localizer.translate(
                                    activity,
                                    "От 3 до 15 символов: латиница, цифры и _"));
                    activity.usernameInput.requestFocus();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    activity.emailInput.setError(
                            Localizer.translate(activity, "Введите корректный email"));
                    activity.emailInput.requestFocus();
                } else if (password.length() < 5) {
                    activity.passwordInput.setError(
                            Localizer.translate(
                                    activity,
                                    "Пароль должен содержать минимум 5 символов"));
                    activity.passwordInput.requestFocus();
                } else {
                    activity.setFormEnabled("Создаём аккаунт…", true);
                    // The referral field's text becomes the task's inviteCode.
                    activity.executor.execute(
                            new RegisterTask(
                                    activity, login, email, password, referer));
                }
                break;
            }
        }
    }
}
