package com.dalvefen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AuthPrefs;
import app.core.ServerApi;
import backend.StandInBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Looper.getMainLooper;

/** Runs the app's activities in Robolectric against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInBackend backend;
    private static int userCount;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The backend is static and started only once per JVM, so every test class shares it, its
        // users and its flags. Port 0 takes any free port, and the property hands the real URL to
        // the app.
        if (backend == null) {
            backend = StandInBackend.start(0);
            System.setProperty("dalvefen.base_url", backend.baseUrl());
        }
    }

    @Before
    public void signOut() throws Exception {
        // This must come before the cookie clear, so a worker from the previous test cannot write
        // its cookie after it.
        awaitAuthWorkers();
        // Each test is a fresh install (Robolectric clears the preferences): no config kept in memory either.
        ServerApi.cachedConfig = null;
        // Clears the session cookie so each test starts signed out. The null callback means no
        // completion is awaited.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }

    /** A report or session refresh still running (from this test or the one before) would set its cookie late. */
    private static void awaitAuthWorkers() throws InterruptedException {
        for (AtomicBoolean worker : new AtomicBoolean[] {AuthPrefs.reportInFlight, AuthPrefs.refreshInFlight, AuthPrefs.loginReportInFlight}) {
            awaitIdle(worker);
        }
    }

    /** Waits for AuthPrefs' worker thread of that kind to finish. */
    protected static void awaitIdle(AtomicBoolean worker) throws InterruptedException {
        // 600 polls of 50 ms give the 30 s limit named in the message.
        for (int i = 0; i < 600 && worker.get(); i++) Thread.sleep(50);
        org.junit.Assert.assertFalse("AuthPrefs worker still running after 30 s", worker.get());
    }

    /** A new account on the backend, signed in through the app's own login call. */
    protected StandInBackend.User signIn() throws Exception {
        // A late worker would otherwise overwrite the session this login sets.
        awaitAuthWorkers();
        // A shared counter plus a time suffix, e.g. "user3_41872", keeps logins distinct on the
        // long-lived backend.
        String login = "user" + (++userCount) + "_" + (System.nanoTime() % 100000);
        StandInBackend.User user = backend.addUser(login, login + "@mail.test", "secret1");
        ServerApi.authenticate(org.robolectric.RuntimeEnvironment.getApplication(),
                "action=login&login=" + login + "&password=secret1", false);
        return user;
    }

    protected <T extends Activity> T open(Class<T> type) throws Exception {
        return open(type, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** Waits until the activity's background executors are idle and the main looper has run what they posted. */
    protected static void settle(Activity activity) throws Exception {
        // This repeats because main-looper work may queue new background work. It stops after 20
        // rounds even if work remains.
        for (int round = 0; round < 20; round++) {
            boolean ran = false;
            // Walks up to, but not including, Activity, so executor fields declared in the app's
            // own base classes are drained too.
            for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!ExecutorService.class.isAssignableFrom(field.getType())) continue;
                    field.setAccessible(true);
                    ExecutorService executor = (ExecutorService) field.get(activity);
                    // Null and shut-down executors are skipped. Submitting to a shut-down executor
                    // would throw.
                    if (executor != null && !executor.isShutdown()) {
                        // On a single-thread executor, the empty task finishes only after
                        // everything queued ahead of it.
                        executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
                    }
                }
            }
            if (!Shadows.shadowOf(getMainLooper()).isIdle()) {
                Shadows.shadowOf(getMainLooper()).idle();
                ran = true;
            }
            // Only main-looper work counts as progress, so a round with an already idle looper
            // ends the wait.
            if (!ran) return;
        }
    }

    /** The texts a person sees on the screen, one per line. */
    protected static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
