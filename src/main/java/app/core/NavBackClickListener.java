/*
 * The kind decides both the type that target is cast to and the action taken. Kinds 0 and 1 step
 * the web view back through its history and finish the screen once there is nothing left to go
 * back to. Any other kind launches the main screen from the start screen.
 */
package app.core;

import android.view.View;

import com.dalvefen.mobile.ModerationWebActivity;
import com.dalvefen.mobile.SocialAuthActivity;
import com.dalvefen.mobile.StartActivity;

/** Back navigation for the web screens and the start screen's button action. */
public final class NavBackClickListener implements View.OnClickListener {
    public final int kind;
    public final BaseActivity target;

    public NavBackClickListener(BaseActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                ModerationWebActivity mwa = (ModerationWebActivity) target;
                if (mwa.webView.canGoBack()) mwa.webView.goBack(); else mwa.finish();
                return;
            case 1:
                SocialAuthActivity saa = (SocialAuthActivity) target;
                // Unlike kind 0, this screen's webView may be null, in which case the screen
                // simply finishes.
                if (saa.webView != null && saa.webView.canGoBack()) saa.webView.goBack(); else saa.finish();
                return;
            default:
                StartActivity sa = (StartActivity) target;
                sa.launchMain();
        }
    }
}
