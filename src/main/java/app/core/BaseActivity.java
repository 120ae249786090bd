package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import java.util.Locale;

/**
 * Base for screens that follow the saved app language instead of only the system one.
 */
public abstract class BaseActivity extends Activity {
    public LayoutListener layoutListener;

    @Override
    public final void attachBaseContext(Context base) {
        Locale locale = Localizer.getLocale(base);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    public void onDestroy() {
        if (layoutListener != null) {
            ViewTreeObserver o = getWindow().getDecorView().getViewTreeObserver();
            // A dead observer throws on removal, so liveness is checked first.
            if (o.isAlive()) o.removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroy();
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Added in onPostCreate, after the content view exists, then applied once right away for
        // the first frame.
        layoutListener = new LayoutListener(this);
        getWindow()
                .getDecorView()
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
        Localizer.translateView(this, getWindow().getDecorView());
    }
}
