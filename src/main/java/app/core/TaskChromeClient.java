/*
 * Chrome callbacks for two WebView screens, chosen by kind. Kind 0 drives the social sign-in
 * screen's progress bar and other kinds the task screen's bar; only kind 1 also turns page alerts
 * into toasts.
 */
package app.core;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalvefen.mobile.SocialAuthActivity;
import com.dalvefen.mobile.TaskActivity;

public final class TaskChromeClient extends WebChromeClient {
    public final BaseActivity owner;
    public final int kind;

    public TaskChromeClient(BaseActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        switch (kind) {
            case 1: {
                TaskActivity activity = (TaskActivity) owner;
                // The alert text goes through Localizer.translate, so messages it knows appear in
                // the app language.
                Toast.makeText(activity, Localizer.translate(activity, message), Toast.LENGTH_LONG)
                        .show();
                // Once true is returned, the page's script stays blocked until the JsResult is
                // confirmed or cancelled, so confirm lets it continue.
                result.confirm();
                return true;
            }
            default:
                // Every kind except 1 keeps the WebView's default alert handling.
                return super.onJsAlert(view, url, message, result);
        }
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        switch (kind) {
            case 0: {
                SocialAuthActivity activity = (SocialAuthActivity) owner;
                activity.progressBar.setProgress(newProgress);
                // The bar hides once progress reaches 100 and shows again when a later load
                // reports less.
                activity.progressBar.setVisibility(
                        newProgress >= 100 ? View.GONE : View.VISIBLE);
                break;
            }
            default: {
                TaskActivity activity = (TaskActivity) owner;
                activity.loadingProgress.setProgress(newProgress);
                activity.loadingProgress.setVisibility(
                        newProgress >= 100 ? View.GONE : View.VISIBLE);
                break;
            }
        }
    }
}
