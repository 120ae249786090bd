/*
 * Shows the login form: login and password fields, a submit button and a status line. Back,
 * open-register and submit taps go to LoginClickListener with indexes 0 to 2. setBusy locks or
 * unlocks the form while a request runs on the single background executor, which is shut down when
 * the activity is destroyed.
 */
package com.dalvefen.mobile;

import app.core.BaseActivity;
import app.core.LoginClickListener;
import app.core.Localizer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends BaseActivity {
    public static final int defaultState = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public EditText loginInput;
    public EditText passwordInput;
    public Button submitButton;
    public TextView statusText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginInput = findViewById(R.id.loginInput);
        passwordInput = findViewById(R.id.passwordInput);
        submitButton = findViewById(R.id.loginSubmitButton);
        statusText = findViewById(R.id.loginStatus);

        findViewById(R.id.loginBackButton).setOnClickListener(new LoginClickListener(this, 0));
        findViewById(R.id.openRegisterButton).setOnClickListener(new LoginClickListener(this, 1));
        submitButton.setOnClickListener(new LoginClickListener(this, 2));
    }

    @Override
    public final void onDestroy() {
        // Stops any running login request so it does not act on a destroyed screen.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Disables all three inputs while busy is true. A null or empty text hides the status line;
     * otherwise the text is translated and shown. For example, setBusy("", false) re-enables the
     * form and shows no message.
     */
    public final void setBusy(String text, boolean busy) {
        submitButton.setEnabled(!busy);
        loginInput.setEnabled(!busy);
        passwordInput.setEnabled(!busy);
        statusText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        statusText.setText(Localizer.translate(this, text));
    }
}
