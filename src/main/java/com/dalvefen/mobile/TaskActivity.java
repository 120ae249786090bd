package com.dalvefen.mobile;

import app.core.Localizer;
import app.core.BaseActivity;
import app.core.TaskChromeClient;
import app.core.TaskClickListener;
import app.core.TaskRunnable;
import app.core.TaskWebViewClient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskActivity extends BaseActivity {

    private static final String USER_AGENT_MARKER = "DalvefenAndroid/1.0";
    public static final int INITIAL_STATE;

    static {
        INITIAL_STATE = 0;
    }

    public WebView webView;
    public ProgressBar loadingProgress;
    public ProgressBar stateProgressBar;
    public View statePanel;
    public TextView titleView;
    public TextView timerTextView;
    public TextView stateTitleView;
    public TextView stateTextView;
    public Button stateActionButton;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable tickRunnable = new TaskRunnable(this, 2);

    public String taskType = "";
    public String premiumMode = "any";
    public String heartbeatUrl = "";
    public String token = "";

    public boolean preparing;
    public boolean finished;
    public boolean resumed;
    public boolean hasWindowFocus;
    public boolean countdownActive;
    public boolean tickInFlight;

    public int taskId;
    public int visitId;
    public int remainingSeconds;
    public long tickDelayMillis = 1000L;

    /** Накопленное активное время в миллисекундах. */
    public long accumulatedMillis;
    /** SystemClock.elapsedRealtime(), когда WebView стал полностью видимым. */
    public long visibleSinceMillis;

    public int failedTicks;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_task);

        webView = findViewById(R.id.webView);
        loadingProgress = findViewById(R.id.progress);
        stateProgressBar = findViewById(R.id.stateProgress);
        titleView = findViewById(R.id.taskTitle);
        timerTextView = findViewById(R.id.timerText);
        stateTitleView = findViewById(R.id.stateTitle);
        stateTextView = findViewById(R.id.stateText);
        stateActionButton = findViewById(R.id.stateAction);
        statePanel = findViewById(R.id.statePanel);

        String requestedType = getIntent().getStringExtra("type");
        taskType = requestedType == null ? "" : requestedType;
        String requestedPremiumMode = getIntent().getStringExtra("premium_mode");
        premiumMode = "premium".equals(requestedPremiumMode) || "standard".equals(requestedPremiumMode)
                ? requestedPremiumMode : "any";
        String title = getIntent().getStringExtra("title");
        titleView.setText(title == null ? "Задание" : title);

        findViewById(R.id.backButton).setOnClickListener(new TaskClickListener(this, 0));
        findViewById(R.id.homeButton).setOnClickListener(new TaskClickListener(this, 1));
        stateActionButton.setOnClickListener(new TaskClickListener(this, 2));

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        String userAgent = settings.getUserAgentString();
        if (userAgent == null || !userAgent.contains(USER_AGENT_MARKER)) {
            settings.setUserAgentString((userAgent == null ? "" : userAgent) + " " + USER_AGENT_MARKER);
        }

        webView.setWebViewClient(new TaskWebViewClient(this, 1));
        webView.setWebChromeClient(new TaskChromeClient(this, 1));
        loadNextTask();
    }

    public final void loadNextTask() {
        if (preparing) {
            return;
        }
        preparing = true;
        resetTaskState();
        showWaitState("Подготовка задания", "Ищем первое доступное задание…");
        executor.execute(new TaskRunnable(this, 3));
    }

    public final void onTaskCompleted(String type) {
        if (finished) {
            return;
        }
        if (type != null && !type.isEmpty() && !taskType.equals(type)) {
            return;
        }
        finished = true;
        preparing = false;
        resetTaskState();
        Toast.makeText(this, Localizer.translate(this, "Задание подтверждено"), Toast.LENGTH_SHORT).show();
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        String completionMessage = "youtube".equals(taskType)
                ? "Просмотр засчитан. Открываем следующий ролик…"
                : "Просмотр засчитан. Открываем следующую ссылку…";
        webView.loadUrl("about:blank");
        showWaitState("Следующее задание", completionMessage);
        handler.postDelayed(new TaskRunnable(this, 1), 500L);
    }

    public final void resetTaskState() {
        handler.removeCallbacks(tickRunnable);
        countdownActive = false;
        tickInFlight = false;
        heartbeatUrl = "";
        token = "";
        taskId = 0;
        visitId = 0;
        remainingSeconds = 0;
        failedTicks = 0;
        tickDelayMillis = 1000L;
        accumulatedMillis = 0L;
        visibleSinceMillis = 0L;
        if (timerTextView != null) {
            timerTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Время считается только когда экран и WebView полностью видимы: задание не свернуто,
     * окно в фокусе и WebView не скрыт.
     */
    public final boolean canCountTime() {
        return "serf".equals(taskType) && taskId > 0 && visitId > 0
                && countdownActive && resumed && hasWindowFocus && !finished
                && webView != null && webView.getVisibility() == View.VISIBLE;
    }

    public final void startTimer() {
        if (visibleSinceMillis == 0L && canCountTime()) {
            visibleSinceMillis = SystemClock.elapsedRealtime();
        }
    }

    public final void stopTimer() {
        if (visibleSinceMillis <= 0L) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        accumulatedMillis += Math.max(0L, now - visibleSinceMillis);
        visibleSinceMillis = 0L;
    }

    public final void scheduleTick(long delay) {
        handler.removeCallbacks(tickRunnable);
        if (!canCountTime() || token.isEmpty() || heartbeatUrl.isEmpty() || tickInFlight) {
            return;
        }
        handler.postDelayed(tickRunnable, Math.max(100L, delay));
    }

    public final void showWaitState(String title, String message) {
        timerTextView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        statePanel.setVisibility(View.VISIBLE);
        stateProgressBar.setVisibility(View.VISIBLE);
        stateActionButton.setVisibility(View.GONE);
        stateTitleView.setText(Localizer.translate(this, title));
        stateTextView.setText(Localizer.translate(this, message));
    }

    public final void setTimerText(String timerText) {
        if (timerTextView == null) {
            return;
        }
        timerTextView.setText(timerText == null ? "" : Localizer.translate(this, timerText));
    }

    public final void showRetryState(String title, String message, String actionTag) {
        timerTextView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        statePanel.setVisibility(View.VISIBLE);
        stateProgressBar.setVisibility(View.GONE);
        stateTitleView.setText(Localizer.translate(this, title));
        stateTextView.setText(Localizer.translate(this, message));
        stateActionButton.setVisibility(View.VISIBLE);
        stateActionButton.setTag(actionTag);
        if (!"youtube_profile_required".equals(actionTag)) {
            stateActionButton.setText(Localizer.translate(this, "Повторить"));
        }
    }

    public static void startSerfCountdown(TaskActivity activity) {
        if (!"serf".equals(activity.taskType) || activity.taskId <= 0 || activity.finished) {
            return;
        }
        activity.countdownActive = true;
        activity.startTimer();
        activity.setTimerText(Math.max(0, activity.remainingSeconds) + " сек.");
        activity.scheduleTick(250L);
    }

    public static void openExternalLink(TaskActivity activity, Uri uri) {
        if ("youtube".equals(activity.taskType) || "rutube".equals(activity.taskType)) {
            // Видеозадания не открываются во внешних приложениях.
            Toast.makeText(activity, Localizer.translate(activity, "Внешний переход заблокирован — продолжайте просмотр внутри приложения"), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, Localizer.translate(activity, "Не найдено приложение для открытия ссылки"), Toast.LENGTH_SHORT).show();
        }
    }

    public final void setAppVisible(boolean visible) {
        if (webView == null) {
            return;
        }
        String value = visible ? "true" : "false";
        String script = "(function(v){try{"
                + "window.__DALVEFEN_APP_VISIBLE=v;"
                + "if(typeof window.dalvefenSetAppVisibility==='function'){window.dalvefenSetAppVisibility(v);}"
                + "try{window.dispatchEvent(new CustomEvent('dalvefen-app-visibility',{detail:{visible:v}}));}catch(e){}"
                + "if(!v){var media=document.querySelectorAll('video,audio');for(var i=0;i<media.length;i++){try{media[i].pause();}catch(e){}}}"
                + "}catch(e){}})(" + value + ");";
        try {
            webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {
        }
    }

    public static void loadPrebuiltAutomationScript(TaskActivity activity, WebView view) {
        // Скрипт ищет на странице сообщение о зачислении и сообщает о нём переходом на dalvefen://task-complete.
        String script = "(function(taskType){\n"
                + "'use strict';\n"
                + "if(window.__dalvefenAndroidTaskAutomation)return;\n"
                + "window.__dalvefenAndroidTaskAutomation=true;\n"
                + "var completionSent=false;\n"
                + "var autoClickAttempts=0;\n"
                + "var sawCountdown=false;\n"
                + "var sawDisabledConfirm=false;\n"
                + "var startedAt=Date.now();\n"
                + "var lastClickAt=0;\n"
                + "\n"
                + "function asText(value){\n"
                + "  try{return typeof value==='string'?value:JSON.stringify(value);}\n"
                + "  catch(e){return String(value||'');}\n"
                + "}\n"
                + "function normalize(value){return asText(value).replace(/\\s+/g,' ').trim();}\n"
                + "function isVisible(el){\n"
                + "  if(!el||!el.getBoundingClientRect)return false;\n"
                + "  var style=window.getComputedStyle?window.getComputedStyle(el):null;\n"
                + "  if(style&&(style.display==='none'||style.visibility==='hidden'||Number(style.opacity)===0))return false;\n"
                + "  var rect=el.getBoundingClientRect();\n"
                + "  return rect.width>1&&rect.height>1;\n"
                + "}\n"
                + "function signalComplete(value){\n"
                + "  if(completionSent)return;\n"
                + "  var text=normalize(value);\n"
                + "  if(/\u0433\u043e\u0442\u043e\u0432\u043e[,!]?[\\s\\S]{0,180}(?:\u043d\u0430\\s+(?:\u0432\u0430\u0448\\s+)?(?:\u0441\u0447\u0435\u0442|\u0431\u0430\u043b\u0430\u043d\u0441)\\s+)?(?:\u0437\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u043e|\u043d\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u043e)|\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\\s+(?:\u0443\u0441\u043f\u0435\u0448\u043d\u043e\\s+)?\u0437\u0430\u0441\u0447\u0438\u0442\u0430\u043d|\u0432\u043e\u0437\u043d\u0430\u0433\u0440\u0430\u0436\u0434\u0435\u043d\u0438\u0435\\s+(?:\u0443\u0441\u043f\u0435\u0448\u043d\u043e\\s+)?\u043d\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u043e/i.test(text)){\n"
                + "    completionSent=true;\n"
                + "    setTimeout(function(){location.href='dalvefen://task-complete?type='+encodeURIComponent(taskType);},350);\n"
                + "  }\n"
                + "}\n"
                + "function scanSuccess(){\n"
                + "  var ids=['succes-error','success-error','result','success'];\n"
                + "  for(var i=0;i<ids.length;i++){\n"
                + "    var node=document.getElementById(ids[i]);\n"
                + "    if(node&&isVisible(node))signalComplete(node.innerText||node.textContent||'');\n"
                + "  }\n"
                + "}\n"
                + "function hasVisibleHumanCheck(){\n"
                + "  var selectors=[\n"
                + "    'iframe[src*=\"recaptcha\"]','iframe[src*=\"hcaptcha\"]','iframe[src*=\"turnstile\"]',\n"
                + "    '.g-recaptcha','.h-captcha','.cf-turnstile','[data-sitekey]','[id*=\"captcha\"]','[class*=\"captcha\"]'\n"
                + "  ];\n"
                + "  for(var i=0;i<selectors.length;i++){\n"
                + "    var nodes=document.querySelectorAll(selectors[i]);\n"
                + "    for(var j=0;j<nodes.length;j++)if(isVisible(nodes[j]))return true;\n"
                + "  }\n"
                + "  var bodyText=normalize(document.body?document.body.innerText:'');\n"
                + "  return /captcha|\u043a\u0430\u043f\u0447|\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435[, ]+\u0447\u0442\u043e[, ]+\u0432\u044b[, ]+\u043d\u0435[, ]+\u0440\u043e\u0431\u043e\u0442|\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430[, ]+\u043d\u0430[, ]+\u0440\u043e\u0431\u043e\u0442\u0430/i.test(bodyText);\n"
                + "}\n"
                + "function countdownValue(el){\n"
                + "  var raw=normalize(el.innerText||el.textContent||el.value||el.getAttribute('data-seconds')||el.getAttribute('data-timer')||'');\n"
                + "  var match=raw.match(/(^|\\D)(\\d{1,4})(?:\\s*(?:\u0441\u0435\u043a|\u0441\u0435\u043a\u0443\u043d\u0434|s|sec|seconds?))?(\\D|$)/i);\n"
                + "  return match?parseInt(match[2],10):null;\n"
                + "}\n"
                + "function positiveCountdownVisible(){\n"
                + "  var nodes=document.querySelectorAll('#timer,#timer_inp,[id*=\"timer\"],[class*=\"timer\"],[data-timer],[data-seconds],[data-countdown],.countdown');\n"
                + "  for(var i=0;i<nodes.length;i++){\n"
                + "    var el=nodes[i];\n"
                + "    if(!isVisible(el))continue;\n"
                + "    var value=countdownValue(el);\n"
                + "    if(value!==null){\n"
                + "      sawCountdown=true;\n"
                + "      if(value>0)return true;\n"
                + "    }\n"
                + "  }\n"
                + "  return false;\n"
                + "}\n"
                + "function explicitTimerDone(){\n"
                + "  var text=normalize(document.body?document.body.innerText:'');\n"
                + "  return /\u0442\u0430\u0439\u043c\u0435\u0440\\s+(?:\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d|\u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d|\u043e\u043a\u043e\u043d\u0447\u0435\u043d)|\u0432\u0440\u0435\u043c\u044f\\s+(?:\u0438\u0441\u0442\u0435\u043a\u043b\u043e|\u0432\u044b\u0448\u043b\u043e)|\u043c\u043e\u0436\u043d\u043e\\s+(?:\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c|\u0437\u0430\u0441\u0447\u0438\u0442\u0430\u0442\u044c)|\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435\\s+\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440|\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\\s+\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d|\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\\s+\u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d/i.test(text);\n"
                + "}\n"
                + "function isDisabled(el){\n"
                + "  if(!el||el.disabled)return true;\n"
                + "  var aria=String(el.getAttribute('aria-disabled')||'').toLowerCase();\n"
                + "  if(aria==='true')return true;\n"
                + "  var cls=String(el.className||'').toLowerCase();\n"
                + "  if(/(^|\\s)(disabled|is-disabled|btn-disabled)(\\s|$)/.test(cls))return true;\n"
                + "  var style=window.getComputedStyle?window.getComputedStyle(el):null;\n"
                + "  return !!(style&&style.pointerEvents==='none');\n"
                + "}\n"
                + "function confirmLabel(el){\n"
                + "  return normalize(el.innerText||el.textContent||el.value||el.getAttribute('aria-label')||el.getAttribute('title')||'');\n"
                + "}\n"
                + "function confirmCandidate(){\n"
                + "  var nodes=document.querySelectorAll('button,input[type=\"button\"],input[type=\"submit\"],a[role=\"button\"],a.btn,[onclick]');\n"
                + "  for(var i=0;i<nodes.length;i++){\n"
                + "    var el=nodes[i];\n"
                + "    if(!isVisible(el))continue;\n"
                + "    var label=confirmLabel(el);\n"
                + "    if(!label||!/\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434(?:\u0438\u0442\u044c|\u0436\u0435\u043d\u0438\u0435)|\u0437\u0430\u0441\u0447\u0438\u0442(?:\u0430\u0442\u044c|\u044b\u0432\u0430\u043d\u0438\u0435)|\u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c\\s+(?:\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440|\u0432\u0438\u0434\u0435\u043e|\u0437\u0430\u0434\u0430\u043d\u0438\u0435)|\u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c\\s+(?:\u043d\u0430\u0433\u0440\u0430\u0434\u0443|\u0432\u043e\u0437\u043d\u0430\u0433\u0440\u0430\u0436\u0434\u0435\u043d\u0438\u0435)|\u043d\u0430\u0447\u0438\u0441\u043b\u0438\u0442\u044c/i.test(label))continue;\n"
                + "    if(/\u043a\u0430\u043f\u0447|captcha|\u0440\u043e\u0431\u043e\u0442/i.test(label))continue;\n"
                + "    if(isDisabled(el)){sawDisabledConfirm=true;continue;}\n"
                + "    return el;\n"
                + "  }\n"
                + "  return null;\n"
                + "}\n"
                + "function maybeAutoConfirm(){\n"
                + "  if(completionSent||taskType!=='rutube'||autoClickAttempts>=3)return;\n"
                + "  if(document.visibilityState!=='visible'||document.hidden||hasVisibleHumanCheck())return;\n"
                + "  if(positiveCountdownVisible())return;\n"
                + "  var button=confirmCandidate();\n"
                + "  if(!button)return;\n"
                + "  var ready=sawCountdown||sawDisabledConfirm||explicitTimerDone();\n"
                + "  if(!ready||Date.now()-startedAt<1500||Date.now()-lastClickAt<6000)return;\n"
                + "  autoClickAttempts++;\n"
                + "  lastClickAt=Date.now();\n"
                + "  try{\n"
                + "    button.dispatchEvent(new MouseEvent('mousedown',{bubbles:true,cancelable:true,view:window}));\n"
                + "    button.dispatchEvent(new MouseEvent('mouseup',{bubbles:true,cancelable:true,view:window}));\n"
                + "    button.click();\n"
                + "  }catch(e){}\n"
                + "}\n"
                + "function scan(){scanSuccess();maybeAutoConfirm();}\n"
                + "\n"
                + "if(window.jQuery&&!window.__dalvefenAndroidAjaxBound){\n"
                + "  window.__dalvefenAndroidAjaxBound=true;\n"
                + "  window.jQuery(document).ajaxSuccess(function(e,x,s,d){\n"
                + "    signalComplete(d||(x&&x.responseText)||'');setTimeout(scan,30);\n"
                + "  });\n"
                + "}\n"
                + "if(window.fetch&&!window.__dalvefenAndroidFetchBound){\n"
                + "  window.__dalvefenAndroidFetchBound=true;\n"
                + "  var originalFetch=window.fetch;\n"
                + "  window.fetch=function(){\n"
                + "    return originalFetch.apply(this,arguments).then(function(response){\n"
                + "      try{response.clone().text().then(signalComplete);}catch(e){}\n"
                + "      return response;\n"
                + "    });\n"
                + "  };\n"
                + "}\n"
                + "if(window.XMLHttpRequest&&!window.__dalvefenAndroidXhrBound){\n"
                + "  window.__dalvefenAndroidXhrBound=true;\n"
                + "  var originalSend=XMLHttpRequest.prototype.send;\n"
                + "  XMLHttpRequest.prototype.send=function(){\n"
                + "    this.addEventListener('load',function(){signalComplete(this.responseText||'');setTimeout(scan,30);});\n"
                + "    return originalSend.apply(this,arguments);\n"
                + "  };\n"
                + "}\n"
                + "if(window.MutationObserver&&document.documentElement){\n"
                + "  new MutationObserver(function(){scan();}).observe(document.documentElement,{childList:true,subtree:true,characterData:true,attributes:true,attributeFilter:['disabled','class','aria-disabled','style','value']});\n"
                + "}\n"
                + "document.addEventListener('visibilitychange',function(){if(document.visibilityState==='visible')setTimeout(scan,100);});\n"
                + "scan();\n"
                + "setInterval(scan,500);\n"
                + "})(TASK_TYPE);\n";

        view.evaluateJavascript(script.replace("TASK_TYPE", JSONObject.quote(activity.taskType)), null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            webView.postDelayed(new TaskRunnable(this, 0), 120L);
        }
        startTimer();
        scheduleTick(300L);
    }

    @Override
    public final void onPause() {
        stopTimer();
        resumed = false;
        handler.removeCallbacks(tickRunnable);
        setAppVisible(false);
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        setAppVisible(resumed && hasFocus);
        if (hasFocus) {
            startTimer();
            scheduleTick(250L);
        } else {
            stopTimer();
            handler.removeCallbacks(tickRunnable);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2041 && "youtube".equals(taskType)) {
            loadNextTask();
        }
    }

    @Override
    public final void onBackPressed() {
        // "Назад" всегда закрывает экран, без навигации по истории WebView.
        finish();
    }

    @Override
    public final void onDestroy() {
        resetTaskState();
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }
}
