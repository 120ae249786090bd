/*
 * Runs ProfileActivity's update check and logout. Each network mode calls the server on a worker
 * thread, then posts either a UiTask with the reply (17 for the version, 18 for logout) or a new
 * ProfileTask in its failure mode. The failure mode resets the button or the loading state and
 * shows an error.
 */
package app.core;

import android.widget.Toast;

import com.dalvefen.mobile.ProfileActivity;

public final class ProfileTask implements Runnable {
    public final ProfileActivity activity;
    public final int mode;

    public ProfileTask(ProfileActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Modes 1 (update check) and 3 (logout) run network calls off the UI thread; modes 0 and 2 are
     * their failure steps on the UI thread.
     */
    @Override public final void run() {
        ProfileActivity act = activity;
        switch (mode) {
            case 0:
                act.updateButton.setEnabled(true);
                act.updateButton.setText("Проверить обновление");
                Toast.makeText(act, Localizer.translate(act, "Не удалось проверить обновление"), Toast.LENGTH_SHORT).show();
                return;
            case 1:
                try {
                    WalletInfo info = ServerApi.fetchVersion();
                    act.runOnUiThread(new UiTask(act, info, 17));
                } catch (Exception e) {
                    act.runOnUiThread(new ProfileTask(act, 0));
                }
                return;
            case 3:
                try {
                    // A reply that rejects the logout still goes to UiTask 18; only an exception
                    // leads to mode 2.
                    SessionState result = ServerApi.authenticate(act, "action=logout", false);
                    act.runOnUiThread(new UiTask(act, result, 18));
                } catch (Exception e) {
                    act.runOnUiThread(new ProfileTask(act, 2));
                }
                return;
            // Mode 2 and any other unlisted mode land here, the logout failure step.
            default:
                act.setLoading("", false);
                act.showStatus("Не удалось выйти. Проверьте интернет.", true);
        }
    }
}
