package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the install report (authorized false) or the session refresh (authorized true) to auth.php
 * on a worker thread, one at a time, and records each success in the "dalvefen_install_report"
 * preferences that StartActivity and MainActivity read. Each guard keeps a second call of the
 * same kind from starting while one is in flight.
 */
public final class AuthPrefs implements Runnable {
    public static final AtomicBoolean reportInFlight = new AtomicBoolean();
    public static final AtomicBoolean refreshInFlight = new AtomicBoolean();
    public static final AtomicBoolean loginReportInFlight = new AtomicBoolean();

    public final Context context;
    public final boolean authorized;
    public final AtomicBoolean guard;

    public AuthPrefs(Context context, boolean authorized, AtomicBoolean guard) {
        // The application context is kept, so a worker thread that outlives the screen does not
        // hold the activity.
        this.context = context.getApplicationContext();
        this.authorized = authorized;
        this.guard = guard;
    }

    public static void reportInstall(Context context, boolean authorized) {
        // compareAndSet lets only one caller start a thread; a call made while one is running is
        // dropped, not queued.
        if (reportInFlight.compareAndSet(false, true)) new Thread(new AuthPrefs(context, authorized, reportInFlight)).start();
    }

    public static void refreshSession(Context context, boolean authorized) {
        if (refreshInFlight.compareAndSet(false, true)) new Thread(new AuthPrefs(context, authorized, refreshInFlight)).start();
    }

    /** Called right after a sign-in; reports the now authorized session. */
    public static void setLoggedIn(Context context, boolean authorized) {
        if (loginReportInFlight.compareAndSet(false, true)) new Thread(new AuthPrefs(context, authorized, loginReportInFlight)).start();
    }

    @Override public final void run() {
        try {
            // The class lock makes the three kinds run one after another, so their requests and
            // preference writes never interleave.
            synchronized (AuthPrefs.class) {
                SessionState state = ServerApi.authenticate(context, authorized ? "action=refresh" : "action=install_report", false);
                if (state.success) {
                    long now = System.currentTimeMillis();
                    SharedPreferences.Editor editor = context.getSharedPreferences("dalvefen_install_report", Context.MODE_PRIVATE).edit()
                            .putLong("last_success_at", now)
                            .putInt("last_version_code", ServerApi.APP_VERSION_CODE);
                    // Only a reply for a signed-in session counts for the six-hour refresh on the
                    // dashboard.
                    if (state.authorized) editor.putLong("last_authorized_success_at", now);
                    // apply writes to disk in the background; readers in this process see the new
                    // values at once.
                    editor.apply();
                }
            }
        } catch (Exception ignored) {
            // A failed report is sent again on the next start or dashboard load.
        } finally {
            // Cleared in finally on success, failure or any thrown error, so the next call of this
            // kind can start.
            guard.set(false);
        }
    }
}
