/*
 * Shows the moderation web page in an in-app WebView: onCreate sets up JavaScript, DOM storage,
 * cookies and a custom client, then loads the URL passed in the "url" extra or a fixed fallback
 * when it is missing or empty. Back navigation walks the page history before leaving the activity,
 * and onDestroy stops and destroys the WebView.
 */
package com.dalvefen.mobile;

import app.core.Localizer;
import app.core.NavBackClickListener;
import app.core.BaseActivity;
import app.core.SecureWebViewClient;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class ModerationWebActivity extends BaseActivity {

    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moderation_web);
        webView = findViewById(R.id.webView);
        findViewById(R.id.backButton).setOnClickListener(new NavBackClickListener(this, 0));
        TextView title = findViewById(R.id.title);
        title.setText(Localizer.translate(this, "Модерация"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content-provider URLs are blocked, and mixed content is refused, so an HTTPS
        // page cannot load plain-HTTP resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends an app marker to the stock user agent so the server can tell requests come from
        // this app.
        settings.setUserAgentString(settings.getUserAgentString() + " NimbusAndroid/1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies keep the site session; third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new SecureWebViewClient());
        String target = getIntent().getStringExtra("url");
        webView.loadUrl(TextUtils.isEmpty(target) ? "https://nimbus.example/moder" : target);
    }

    @Override
    public final void onBackPressed() {
        // The null check covers a back press before setContentView has assigned the WebView.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // Stops the load before destroy so no pending callback reaches a destroyed view.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

}
