/*
 * Stand-in for the device's launcher (README's start command): brings up the stand-in backend on
 * 127.0.0.1, launches StartActivity in Robolectric as the home screen would, in the device language
 * given by -Dlang (ru by default), follows it to MainActivity once the first load has finished and
 * prints the texts that the screen shows.
 */
package launcher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StandInBackend;

import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.R;
import com.dalvefen.mobile.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() throws Exception {
        StandInBackend backend = StandInBackend.start(0);
        System.setProperty("dalvefen.base_url", backend.baseUrl());
        String lang = System.getProperty("lang", "ru");
        RuntimeEnvironment.setQualifiers(lang);
        Locale.setDefault(new Locale(lang));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        View splash = start.findViewById(R.id.startRoot);
        if (splash != null) {
            print("StartActivity", splash);
            splash.performClick();
        }
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A device lets loading run freely; here it gets only five rounds of executor wait plus
        // main-looper idling before the screen is printed.
        for (int i = 0; i < 5; i++) {
            main.executor.submit(() -> { }).get();
            shadowOf(main.getMainLooper()).idle();
        }
        print("MainActivity", main.getWindow().getDecorView());
        backend.stop();
    }

    private static void print(String screen, View root) {
        System.out.println("== " + screen);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
