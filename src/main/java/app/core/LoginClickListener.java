/*
 * Handles the login screen's buttons: closing, switching to registration, or checking the typed
 * credentials and handing them to a background ActionRunnable on the screen's executor.
 */
package app.core;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.dalvefen.mobile.LoginActivity;
import com.dalvefen.mobile.RegisterActivity;

/**
 * kind 0 closes, 1 opens registration, any other value signs in.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int kind;

    public LoginClickListener(LoginActivity activity, int kind) {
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
                // Finishing after starting registration replaces this screen rather than leaving
                // both on the back stack.
                activity.startActivity(new Intent(activity, RegisterActivity.class));
                activity.finish();
                break;
            }
            default: {
                // The login is trimmed but the password is kept exactly as typed, so surrounding
                // spaces count as part of it.
                String login = activity.loginInput.getText().toString().trim();
                String pass = activity.passwordInput.getText().toString();
                // Checks stop at the first empty field, which gets the error and focus; with both
                // fields empty, only the login is marked.
                if (TextUtils.isEmpty(login)) {
                    activity.loginInput.setError(
                            Localizer.translate(
                                    activity,
                                    "Введите логин или email"));
                    activity.loginInput.requestFocus();
                } else if (TextUtils.isEmpty(pass)) {
                    activity.passwordInput.setError(
                            Localizer.translate(activity, "Введите пароль"));
                    activity.passwordInput.requestFocus();
                } else {
                    // The screen enters its busy state with a progress text before the worker is
                    // queued, so the request is only sent once both fields are non-empty.
                    activity.setBusy("Проверяем данные…", true);
                    // ActionRunnable kind 0 carries the login and password to the worker thread.
                    activity.executor.execute(new ActionRunnable(activity, login, pass, 0));
                }
                break;
            }
        }
    }
}
