/*
 * Runs the registration request off the UI thread on the executor that RegisterClickListener uses.
 * It posts the outcome back to the activity's UI thread, either as a UiTask carrying the returned
 * session or as an ActivityTask on failure.
 */
package app.core;

import com.dalvefen.mobile.RegisterActivity;

public final class RegisterTask implements Runnable {
    public final RegisterActivity activity;
    public final String username;
    public final String email;
    public final String password;
    public final String inviteCode;

    public RegisterTask(
            RegisterActivity activity,
            String username,
            String email,
            String password,
            String inviteCode) {
        this.activity = activity;
        this.username = username;
        this.email = email;
        this.password = password;
        this.inviteCode = inviteCode;
    }

    @Override
    public final void run() {
        try {
            // Blocking call made on the worker thread; views are only touched in the tasks posted
            // through runOnUiThread.
            SessionState state =
                    ServerApi.register(
                            activity,
                            username,
                            email,
                            password,
                            inviteCode);
            // Success goes through UiTask kind 19 with the returned session.
            activity.runOnUiThread(new UiTask(activity, state, 19));
        } catch (Exception error) {
            // Any exception, runtime ones included, becomes ActivityTask kind 4; the exception
            // itself is not passed on.
            activity.runOnUiThread(new ActivityTask(activity, 4));
        }
    }
}
