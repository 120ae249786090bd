/*
 * Navigation and page-lifecycle hooks for two WebView screens, chosen by kind. Kind 0 serves
 * SocialAuthActivity: it leaves link decisions to handleExternalUri and closes the screen once
 * sign-in returns to the service. Every other kind serves TaskActivity: it catches the app's
 * task-complete URL, keeps the two video task types on the service host, sends non-web schemes to
 * other apps, and runs the serf countdown or automation script on page events. onPageStarted and
 * onPageCommitVisible act only for kind 1.
 */
package app.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalvefen.mobile.SocialAuthActivity;
import com.dalvefen.mobile.TaskActivity;

public final class TaskWebViewClient extends WebViewClient {
    public final BaseActivity owner;
    public final int kind;

    public TaskWebViewClient(BaseActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true means the app handled the URL and the WebView must not load it; false
        // lets the WebView load it.
        return switch (kind) {
            case 0 -> SocialAuthActivity.handleExternalUri(
                    (SocialAuthActivity) owner, request.getUrl());
            default -> {
                TaskActivity activity = (TaskActivity) owner;
                Uri uri = request.getUrl();
                // A request without a URI is swallowed.
                if (uri == null) {
                    yield true;
                } else if ("dalvefen".equalsIgnoreCase(uri.getScheme())
                        && "task-complete".equalsIgnoreCase(uri.getHost())) {
                    // The app's task-complete callback, matched case-insensitively on scheme and
                    // host, passes its type query parameter (null if absent) to the task and is
                    // never loaded.
                    activity.onTaskCompleted(uri.getQueryParameter("type"));
                    yield true;
                }
                // A missing scheme becomes "", so no null checks are needed below and such a URI
                // falls through to the external-link branch.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                if ("https".equals(scheme) || "http".equals(scheme)) {
                    // Subframe loads such as embedded players are always left to the WebView.
                    if (!request.isForMainFrame()) yield false;
                    // serf tasks may browse anywhere; among other types only the two video types
                    // are restricted.
                    if (!"serf".equals(activity.taskType)) {
                        // Video tasks stay on the app's own host
                        if ("rutube".equals(activity.taskType)
                                && !ServerApi.isServiceHost(uri)) yield true;
                        // Off-host navigation for this video type is blocked with a toast, while
                        // the type above is blocked silently.
                        if ("youtube".equals(activity.taskType)
                                && !ServerApi.isServiceHost(uri)) {
                            Toast.makeText(
                                            activity,
                                            Localizer.translate(
                                                    activity,
                                                    "Ролик воспроизводится внутри приложения"),
                                            Toast.LENGTH_SHORT)
                                    .show();
                            yield true;
                        }
                    }
                    yield false;
                }
                // about: URLs such as about:blank load normally; any other scheme goes to
                // openExternalLink and stays out of the WebView.
                if ("about".equalsIgnoreCase(scheme)) yield false;
                TaskActivity.openExternalLink(activity, uri);
                yield true;
            }
        };
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // String-based variant of the same routing: it loads allowed URLs itself with loadUrl and
        // returns true, and it has no main-frame check and no toast for a blocked video URL.
        switch (kind) {
            case 0:
                return SocialAuthActivity.handleExternalUri(
                        (SocialAuthActivity) owner, Uri.parse(url));
            default:
                TaskActivity activity = (TaskActivity) owner;
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                // The scheme was lowercased above, so this match ignores case just as the request
                // variant does.
                if ("dalvefen".equals(scheme)
                        && "task-complete".equalsIgnoreCase(uri.getHost())) {
                    activity.onTaskCompleted(uri.getQueryParameter("type"));
                } else if ("http".equals(scheme)
                        || "https".equals(scheme)) {
                    if ("serf".equals(activity.taskType)) {
                        view.loadUrl(url);
                    } else {
                        boolean video =
                                "youtube".equals(activity.taskType)
                                        || "rutube".equals(activity.taskType);
                        // Non-video types load any http or https URL; video types load only
                        // service-host URLs, and anything else returns true without loading.
                        if (!video || ServerApi.isServiceHost(uri)) view.loadUrl(url);
                    }
                } else if (!"about".equals(scheme)) {
                    TaskActivity.openExternalLink(activity, uri);
                } else {
                    // Only about: URLs fall back to the WebView's default loading.
                    return false;
                }
                return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (kind) {
            case 1:
                TaskActivity activity = (TaskActivity) owner;
                // Hidden again in onPageFinished and by TaskChromeClient at 100 percent.
                activity.loadingProgress.setVisibility(View.VISIBLE);
                if ("serf".equals(activity.taskType)) {
                    // For serf tasks every new page resets the countdown: the timer stops, the
                    // active flag clears and pending tick callbacks leave the handler, so counting
                    // restarts from this page's load events.
                    activity.stopTimer();
                    activity.countdownActive = false;
                    activity.handler.removeCallbacks(activity.tickRunnable);
                    activity.setTimerText("Загрузка…");
                }
                break;
            default:
                super.onPageStarted(view, url, favicon);
                break;
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        switch (kind) {
            case 1:
                TaskActivity activity = (TaskActivity) owner;
                // Visible only when the screen is both resumed and focused; either flag false
                // gives false.
                activity.setAppVisible(activity.resumed && activity.hasWindowFocus);
                // onPageFinished repeats this step, so it runs from both callbacks whenever both
                // fire for a page.
                if ("serf".equals(activity.taskType))
                    TaskActivity.startSerfCountdown(activity);
                else TaskActivity.loadPrebuiltAutomationScript(activity, view);
                break;
            default:
                super.onPageCommitVisible(view, url);
                break;
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0: {
                super.onPageFinished(view, url);
                // flush writes the cookies set during sign-in to persistent storage instead of
                // keeping them only in memory.
                CookieManager.getInstance().flush();
                SocialAuthActivity activity = (SocialAuthActivity) owner;
                // The URL is checked for the end of the sign-in flow only when the screen asked to
                // close automatically.
                if (activity.autoClose) {
                    boolean done = false;
                    if (url != null && !url.isEmpty()) {
                        Uri uri = Uri.parse(url);
                        if (ServerApi.isServiceHost(uri)) {
                            String path = uri.getPath() == null ? "" : uri.getPath();
                            String query = uri.getQuery() == null ? "" : uri.getQuery();
                            done =
                                    (path.endsWith("/profile")
                                                    && (query.contains("code=")
                                                            || query.contains("error=")))
                                            || url.contains(
                                                    "settings=social-network");
                        }
                    }
                    // The finishing flag makes this run once, even if later pages also match.
                    if (done && !activity.finishing) {
                        activity.finishing = true;
                        activity.setResult(Activity.RESULT_OK);
                        Toast.makeText(
                                        activity,
                                        Localizer.translate(
                                                activity,
                                                "Авторизация завершена. Обновляем профили…"),
                                        Toast.LENGTH_SHORT)
                                .show();
                        // RESULT_OK is already set when ActivityTask kind 5 runs on the main
                        // looper 700 ms later.
                        new Handler(Looper.getMainLooper())
                                .postDelayed(new ActivityTask(activity, 5), 700L);
                    }
                }
                break;
            }
            default: {
                TaskActivity activity = (TaskActivity) owner;
                // Hidden here even if progress never reported 100.
                activity.loadingProgress.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
                // Same visibility rule as in onPageCommitVisible.
                activity.setAppVisible(activity.resumed && activity.hasWindowFocus);
                if ("serf".equals(activity.taskType))
                    TaskActivity.startSerfCountdown(activity);
                else TaskActivity.loadPrebuiltAutomationScript(activity, view);
                break;
            }
        }
    }

    @Override
    public final void onReceivedSslError(
            WebView view, SslErrorHandler handler, SslError error) {
        switch (kind) {
            case 0: {
                // Both kinds cancel the load on any SSL error and only show a toast; proceeding is
                // never offered.
                handler.cancel();
                SocialAuthActivity activity = (SocialAuthActivity) owner;
                Toast.makeText(
                                activity,
                                Localizer.translate(
                                        activity,
                                        "Ошибка SSL. Авторизация остановлена."),
                                Toast.LENGTH_LONG)
                        .show();
                break;
            }
            default: {
                handler.cancel();
                TaskActivity activity = (TaskActivity) owner;
                Toast.makeText(
                                activity,
                                Localizer.translate(
                                        activity,
                                        "Небезопасное соединение заблокировано"),
                                Toast.LENGTH_LONG)
                        .show();
                break;
            }
        }
    }
}
