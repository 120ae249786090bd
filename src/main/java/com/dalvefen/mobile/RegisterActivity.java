/*
 * Hosts the registration form. onCreate binds the four inputs, the submit button and the status
 * line, and gives the back, open-login and submit controls RegisterClickListener instances with
 * selectors 0, 1 and 2. setFormEnabled locks or unlocks the whole form and shows or hides the
 * status message. onDestroy calls shutdownNow on the activity's single-thread executor.
 */
package com.dalvefen.mobile;

import app.core.RegisterClickListener;
import app.core.BaseActivity;
import app.core.Localizer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegisterActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public EditText usernameInput;
    public EditText emailInput;
    public EditText passwordInput;
    public EditText refererInput;
    public Button submitButton;
    public TextView statusView;



    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameInput = findViewById(R.id.registerUsernameInput);
        emailInput = findViewById(R.id.registerEmailInput);
        passwordInput = findViewById(R.id.registerPasswordInput);
        refererInput = findViewById(R.id.registerRefererInput);
        submitButton = findViewById(R.id.registerSubmitButton);
        statusView = findViewById(R.id.registerStatus);

        findViewById(R.id.registerBackButton).setOnClickListener(new RegisterClickListener(this, 0));
        findViewById(R.id.openLoginButton).setOnClickListener(new RegisterClickListener(this, 1));
        submitButton.setOnClickListener(new RegisterClickListener(this, 2));
    }

    @Override public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * When loading is true, the submit button and all four inputs are disabled. A null or empty
     * message hides the status line, but its text is still set to the translated message.
     */
    public final void setFormEnabled(String message, boolean loading) {
        boolean enabled = !loading;
        submitButton.setEnabled(enabled);
        usernameInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
        refererInput.setEnabled(enabled);
        statusView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        statusView.setText(Localizer.translate(this, message));
    }
}
