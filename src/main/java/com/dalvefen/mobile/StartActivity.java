/*
 * Launch screen that first resends the install report when the stored version differs or the last
 * success is at least a day old, then goes fullscreen. Only when the effective language is "ru"
 * does it show the start layout in immersive mode and wait for a tap on the root view; any other
 * language goes straight to MainActivity. The launched flag stops MainActivity from being started
 * twice.
 */
package com.dalvefen.mobile;

import app.core.AuthPrefs;
import app.core.BaseActivity;
import app.core.NavBackClickListener;
import app.core.Localizer;
import app.core.ServerApi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public final class StartActivity extends BaseActivity {
    public static final int RESERVED;

    static {
        RESERVED = 0;
    }

    public boolean launched;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Повторяем отчёт об установке, если прошли сутки с последнего успеха или сменилась версия.
        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("dalvefen_install_report", MODE_PRIVATE);
        long lastSuccessAt = prefs.getLong("last_success_at", 0L);
        int lastVersion = prefs.getInt("last_version_code", 0);
        long now = System.currentTimeMillis();
        // Resend the install report when the stored version code differs from APP_VERSION_CODE, or
        // when 24 * 60 * 60 * 1000 = 86,400,000 ms have passed since the last success. Both keys
        // default to 0, so a fresh install always reports.
        boolean needRetry = lastVersion != ServerApi.APP_VERSION_CODE || (now - lastSuccessAt) >= 24 * 60 * 60 * 1000L;
        if (needRetry) {
            AuthPrefs.reportInstall(appContext, false);
        }
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The splash is shown only for Russian; every other language skips it before
        // setContentView.
        if (!"ru".equals(Localizer.getEffectiveLanguage(this))) {
            launchMain();
            return;
        }
        setContentView(R.layout.activity_start);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // A tap anywhere on the root view goes to NavBackClickListener with index 2.
        findViewById(R.id.startRoot).setOnClickListener(new NavBackClickListener(this, 2));
    }

    public final void launchMain() {
        // Guards against repeated taps or calls starting MainActivity more than once before
        // finish() takes effect.
        if (launched) return;
        launched = true;
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be cleared when the window loses focus, for example to a dialog or
        // the notification shade, so they are set again each time focus returns.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
