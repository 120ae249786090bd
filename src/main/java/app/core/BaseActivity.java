/*
 * Base for the app's screens that applies the saved language in two ways. attachBaseContext swaps
 * in a context configured with the locale from Localizer. onPostCreate hooks a LayoutListener that
 * retranslates the view tree after each layout, and onDestroy removes it again. openPage checks
 * the remote feature config before starting another screen.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.dalvefen.mobile.MainActivity;

import java.util.Locale;

public abstract class BaseActivity extends Activity {
    public LayoutListener layoutListener;

    @Override
    public final void attachBaseContext(Context base) {
        Locale locale = Localizer.getLocale(base);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        // The activity's resources resolve against this locale-overridden context; the method is
        // final so no subclass can bypass the chosen language.
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    public void onDestroy() {
        if (layoutListener != null) {
            ViewTreeObserver o = getWindow().getDecorView().getViewTreeObserver();
            // Removing a listener from a dead observer throws, hence the isAlive check;
            // unregistering stops layout callbacks reaching a destroyed activity.
            if (o.isAlive()) o.removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroy();
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered after onCreate has run, so the decor view already holds the screen's content
        // when the first translation pass below walks it.
        layoutListener = new LayoutListener(this);
        getWindow()
                .getDecorView()
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
        Localizer.translateView(this, getWindow().getDecorView());
    }

    /**
     * Opens a section screen, page being its remote feature name.
     */
    public final void openPage(String page, Class target) {
        AppConfig config = ServerApi.getRemoteConfig(this);
        // "home" is always allowed; any other page must be enabled in the remote config, otherwise
        // a toast is shown and no screen starts.
        if (!"home".equals(page) && !config.isFeatureEnabled(page)) {
            Toast.makeText(this, Localizer.translate(this, "Раздел отключён администратором."), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, target);
        // The main screen clears activities above an existing instance and reuses it; other
        // screens already in the task are brought to the front instead of being stacked again.
        if (target == MainActivity.class) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(intent);
    }
}
