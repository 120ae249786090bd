package app.core;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client that cancels pages with TLS errors, loads http(s) links in the same WebView
 * and ignores other schemes.
 */
public final class SecureWebViewClient extends WebViewClient {
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri targetUri = request.getUrl();
        // Returning true in every branch stops the WebView from handling the link by itself, so
        // only the loadUrl call below ever navigates.
        if (targetUri == null) return true;
        String scheme = targetUri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return true;
        // Links without a host are only followed when they belong to the app's own site.
        if (!ServerApi.isServiceHost(targetUri) && targetUri.getHost() == null) return true;
        view.loadUrl(targetUri.toString());
        return true;
    }

    @Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The page load is cancelled rather than continued past a certificate error.
        handler.cancel();
    }
}
