/*
 * Shows an authorization page in an embedded WebView. onCreate reads the url, title and auto_close
 * extras and finishes at once with a toast when the url is null or blank. Otherwise it sets up
 * cookies and web settings before loading the page. TaskChromeClient and TaskWebViewClient receive
 * the page events. handleExternalUri returns false for http and https URIs and sends any other
 * scheme to an external app. Back navigation walks the WebView history before closing the screen.
 */
package com.dalvefen.mobile;

import app.core.BaseActivity;
import app.core.NavBackClickListener;
import app.core.TaskChromeClient;
import app.core.TaskWebViewClient;
import app.core.Localizer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class SocialAuthActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    public WebView webView;
    public ProgressBar progressBar;
    public boolean finishing;

    /**
     * True unless the intent passes auto_close as false.
     */
    public boolean autoClose;
    @Override public final void onBackPressed() {
        // webView stays null when onCreate finished early, so back then just closes the screen.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else finish();
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_auth);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        autoClose = getIntent().getBooleanExtra("auto_close", true);
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, Localizer.translate(this, "\u0421\u0441\u044b\u043b\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430."), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title)).setText(Localizer.translate(this, title == null || title.trim().isEmpty() ? "\u0410\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u044f" : title));
        progressBar = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);
        findViewById(R.id.backButton).setOnClickListener(new NavBackClickListener(this, 1));
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, so cookies set by another domain
        // during sign-in are kept.
        cookies.setAcceptThirdPartyCookies(webView, true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // With these settings, pages cannot read local files or content providers, an https page
        // loads no http subresources, and scripts cannot open extra windows.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // The app marker is appended to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " DalvefenAndroid/1.0");
        webView.setWebChromeClient(new TaskChromeClient(this, 0));
        webView.setWebViewClient(new TaskWebViewClient(this, 0));
        webView.loadUrl(url);
    }

    /**
     * Stops loading and detaches both clients before destroy, so their callbacks are no longer
     * attached. This is skipped when onCreate returned before the WebView was looked up.
     */
    @Override public final void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    public static boolean handleExternalUri(SocialAuthActivity activity, Uri uri) {
        // A null URI counts as handled and returns true without acting.
        if (uri == null) return true;
        // The scheme is lower-cased, so HTTPS and Http also return false. A URI with no scheme
        // becomes an empty string and goes to the external-app path.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if ("http".equals(scheme) || "https".equals(scheme)) return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, Localizer.translate(activity, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u043d\u0435\u0448\u043d\u0435\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435."), Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
