/*
 * Client for the service's mobile backend. Each network method opens an HttpURLConnection to one
 * endpoint, copies the WebView CookieManager cookie for BASE_URL into the request, sends a
 * form-encoded or multipart body, reads the reply as UTF-8 text and maps its JSON fields onto a
 * result holder. Several endpoints write Set-Cookie values back into CookieManager, so that shared
 * cookie store carries the session between these calls. Device identity, the remote config JSON
 * and the currency choice live in SharedPreferences, with cachedConfig as the in-memory copy of
 * the config. Moderation actions first obtain a shield token, solving a proof of work if asked,
 * and the bottom-navigation helpers hide pages according to the remote config.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.dalvefen.mobile.HistoryActivity;
import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.R;
import com.dalvefen.mobile.WalletsActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerApi {
    /**
     * Read once from a system property, falling back to the built-in address. Every endpoint
     * constant below is concatenated from it during class initialisation, so setting the property
     * after the class has loaded changes none of them. The same value is the key under which
     * cookies are read from and stored into CookieManager.
     */
    private static final String BASE_URL = System.getProperty("dalvefen.base_url", "https://zentra.example");
    private static final String AUTH_URL = BASE_URL + "/api/mobile/auth.php";
    private static final String PROFILE_URL = BASE_URL + "/api/mobile/profile.php";
    private static final String MODERATION_URL = BASE_URL + "/api/mobile/moderation.php";
    private static final String SOCIAL_PROFILES_URL = BASE_URL + "/api/mobile/social_profiles.php";
    private static final String ADVERTISER_URL = BASE_URL + "/api/mobile/advertiser.php";
    private static final String WITHDRAW_URL = BASE_URL + "/api/mobile/withdraw.php";
    private static final String TASK_URL = BASE_URL + "/api/mobile/task.php";
    private static final String HISTORY_URL = BASE_URL + "/api/mobile/history.php";
    private static final String CONFIG_URL = BASE_URL + "/api/mobile/config.php";
    private static final String STATE_URL = BASE_URL + "/ajax/extension/state.php";
    private static final String VERSION_URL = BASE_URL + "/api/mobile/version.php";
    /**
     * APP_VERSION is sent in the User-Agent header and in the auth form. APP_VERSION_CODE is sent
     * as a query parameter to the config endpoint and compared with minimum_version_code in
     * parseRemoteConfig.
     */
    public static final String APP_VERSION = "1.0";
    public static final int APP_VERSION_CODE = 51;
    /**
     * Three preference files are used. The identity file holds the device token and installation
     * id. The remote config file holds the raw config JSON and the time it was saved. The currency
     * file holds the selected currency code and the USD rate, which is stored as a string.
     */
    private static final String APP_IDENTITY_PREFS = "dalvefen_device_identity";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String REMOTE_CONFIG_PREFS = "dalvefen_remote_config";
    private static final String KEY_CONFIG_JSON = "config_json";
    private static final String KEY_CONFIG_SAVED_AT = "saved_at";
    private static final String CURRENCY_PREFS = "dalvefen_currency";
    private static final String KEY_SELECTED_CURRENCY = "selected";
    private static final String KEY_USD_RUB_RATE = "usd_rub_rate";
    /**
     * Process-wide copy of the current config, written by getRemoteConfig and refreshConfig
     * without a lock. Because the field is volatile, a reader on another thread sees the latest
     * reference. Two threads that fill it at once each build their own object, and the last write
     * wins.
     */
    public static volatile AppConfig cachedConfig;

    /**
     * Builds the fallback config that is used when nothing is stored and no fetch has succeeded.
     * It holds four payment methods keyed by code, each with only its code set, while the feature
     * flags keep AppConfig's own initial values. parseRemoteConfig starts from this object but
     * then empties its payment map.
     */
    public static AppConfig defaultConfig() {
        AppConfig config = new AppConfig();
        addPaymentMethod(config, "yoomoney");
        addPaymentMethod(config, "faucetpay");
        addPaymentMethod(config, "azvox");
        addPaymentMethod(config, "volet");
        return config;
    }

    /**
     * put is keyed by code, so adding the same code twice replaces the first entry. All
     * FeatureConfig fields other than code keep their defaults.
     */
    public static void addPaymentMethod(AppConfig config, String code) {
        FeatureConfig method = new FeatureConfig();
        method.code = code;
        config.paymentMethods.put(code, method);
    }

    /**
     * Formats with three decimals in Locale.US, so the separator is always a dot, then strips
     * trailing zeros and a dangling dot. For 92.5 the steps are "92.500", then "92.5". For 90.0
     * they are "90.000", then "90.", then "90". For 1.23456 the rounding gives "1.235", and 0 ends
     * as "0".
     */
    public static String formatRate(double value) {
        return String.format(Locale.US, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Builds the registration form and hands it to authenticate with rebindDevice false. urlEncode
     * trims each value, so leading or trailing spaces in the login, email, password or referer are
     * not sent.
     */
    public static SessionState register(Context context, String login, String email, String password, String referer) throws IOException, JSONException {
        return authenticate(context,
            "action=register"
                + "&username=" + urlEncode(login)
                + "&email=" + urlEncode(email)
                + "&password=" + urlEncode(password)
                + "&referer=" + urlEncode(referer), false);
    }

    /**
     * Takes an already-encoded form body, appends the device identity fields, posts it to the auth
     * endpoint, stores any returned cookies and parses the JSON reply into a SessionState. When
     * the reply carries a well-formed device token, that token is saved for the next call. The
     * call blocks on network I/O. IOException covers connection failures, and JSONException covers
     * a body that is not a JSON object.
     */
    public static SessionState authenticate(Context context, String body, boolean rebindDevice) throws IOException, JSONException {
        Context app = context.getApplicationContext();
        String installationId = getInstallationId(app);
        String token = app
            .getSharedPreferences(APP_IDENTITY_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DEVICE_TOKEN, "");
        // A stored token is used only if it is exactly 64 hexadecimal characters. Any other value,
        // including the empty default, is sent as an empty device_token field, and the token
        // header is left out. Valid tokens are lower-cased, so "ABC…" and "abc…" go out
        // identically.
        if (token == null || !token.matches("^[a-fA-F0-9]{64}$")) {
            token = "";
        } else {
            token = token.toLowerCase(Locale.US);
        }
        // The fingerprint joins manufacturer, model, device name, SDK level and installation id
        // with '|'. sanitizeDeviceField turns any '|' inside a field into '_', so a value like
        // "A|B" cannot add a separator. A blank field becomes "unknown".
        String fingerprint = sanitizeDeviceField(Build.MANUFACTURER)
            + "|" + sanitizeDeviceField(Build.MODEL)
            + "|" + sanitizeDeviceField(Build.DEVICE)
            + "|sdk=" + Build.VERSION.SDK_INT
            + "|" + getInstallationId(app);
        // The fingerprint is truncated to 500 characters. The same truncated string goes both into
        // the form body and into the X-Dalvefen-Device-Fp header.
        if (fingerprint.length() > 500) {
            fingerprint = fingerprint.substring(0, 500);
        }
        // Device identity is appended to every auth body. When rebindDevice is true,
        // "rebind_device=1" asks the server to rebind the account to this device.
        body += "&installation_id=" + urlEncode(installationId)
            + "&device_token=" + urlEncode(token)
            + "&device_fp=" + urlEncode(fingerprint)
            + "&app_version=" + urlEncode(APP_VERSION)
            + (rebindDevice ? "&rebind_device=1" : "");
        // Connect timeout is 12 s and read timeout 20 s. Caches are off, and the request is a POST
        // with a body.
        HttpURLConnection connection = (HttpURLConnection) new URL(AUTH_URL).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        connection.setRequestProperty("X-Dalvefen-App-Version", APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-Installation-ID", installationId);
        connection.setRequestProperty("X-Dalvefen-Device-Fp", fingerprint);
        // The token header is added only when a valid stored token exists, while the body always
        // carries a device_token field, possibly empty.
        if (!token.isEmpty()) {
            connection.setRequestProperty("X-Dalvefen-Device-Token", token);
        }
        // The WebView's cookie for BASE_URL, such as an existing web session, is sent with the
        // auth request. Cookies set by the reply are stored back into the same CookieManager
        // below.
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        // The fixed length is the UTF-8 byte count, not the character count. A Cyrillic letter is
        // two bytes, so a 10-letter Cyrillic value adds 20 bytes of raw text before
        // percent-encoding.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload);
        }
        // getResponseCode sends the request and waits for the status line. Header names are
        // compared case-insensitively, and the null-key entry (the status line) is skipped.
        int code = connection.getResponseCode();
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                String name = header.getKey();
                if (name != null && "set-cookie".equalsIgnoreCase(name)) {
                    List<String> values = header.getValue();
                    if (values == null) {
                        continue;
                    }
                    for (String value : values) {
                        cookies.setCookie(BASE_URL, value);
                    }
                }
            }
            // flush makes CookieManager persist the cookies just set, so a session cookie issued
            // by login survives a process restart.
            cookies.flush();
        }
        // For 2xx and 3xx the body is read from the input stream, and for other codes from the
        // error stream, so JSON error replies on 4xx and 5xx are still parsed. getErrorStream can
        // return null, which leaves raw empty and leads to the exception below.
        InputStream stream = code >= 200 && code < 400
            ? connection.getInputStream()
            : connection.getErrorStream();
        String raw = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so lines are joined without separators. A JSON
                    // document only has raw line breaks as whitespace between tokens, so parsing
                    // is unaffected.
                    builder.append(line);
                }
            }
            raw = builder.toString();
        }
        connection.disconnect();
        // A missing or whitespace-only body throws IllegalStateException with a fixed message. A
        // non-JSON body throws JSONException from the JSONObject constructor on the next step.
        if (raw.trim().isEmpty()) {
            throw new IllegalStateException("Пустой ответ сервера");
        }

        JSONObject root = new JSONObject(raw);
        SessionState state = new SessionState();
        state.message = "";
        // success comes from "ok" and authorized from "authorized", both false when missing. The
        // default message is picked by success, so a reply without "message" still yields a
        // readable text.
        state.success = root.optBoolean("ok", false);
        state.authorized = root.optBoolean("authorized", false);
        state.message = root.optString("message", state.success ? "Готово" : "Не удалось выполнить запрос");
        root.optString("username", "");
        root.optBoolean("device_token_required", false);
        state.deviceRebindRequired = root.optBoolean("device_rebind_required", false);
        root.optString("device_token_state", "");
        // The issued token is saved only if it is 64 hex characters, lower-cased. apply writes to
        // disk in the background, but the in-memory preferences update at once, so the next
        // authenticate call reads the new token and sends it as a header.
        String issuedToken = root.optString(KEY_DEVICE_TOKEN, "");
        if (!issuedToken.isEmpty() && issuedToken.matches("^[a-fA-F0-9]{64}$")) {
            app
                .getSharedPreferences(APP_IDENTITY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_DEVICE_TOKEN, issuedToken.toLowerCase(Locale.US))
                .apply();
        }
        return state;
    }

    /**
     * Asks the social-profiles endpoint for the OAuth data of one network. The "_" parameter holds
     * the current time, so each request URL is different. The reply goes through the same parser
     * as the other profile calls.
     */
    public static ProfileData fetchTiktokProfiles() throws IOException, JSONException {
        String url = SOCIAL_PROFILES_URL
            + "?action=oauth"
            + "&network=" + URLEncoder.encode("tiktok", "UTF-8")
            + "&_=" + System.currentTimeMillis();
        return requestSocialProfiles(url, "GET", null);
    }

    /**
     * A plain GET of the endpoint returns the current profiles and a csrf value, which
     * updateSocialProfileSafe uses when it has none.
     */
    public static ProfileData fetchSocialProfiles() throws IOException, JSONException {
        return requestSocialProfiles(SOCIAL_PROFILES_URL, "GET", null);
    }

    /**
     * Ensures a csrf before posting an update and retries once on a csrf error. With a blank csrf
     * it first GETs the profiles: an unauthorized reply is returned as is, and an authorized one
     * without csrf is returned as a "csrf_missing" failure. At most two update POSTs are sent.
     */
    public static ProfileData updateSocialProfileSafe(String csrf, String action, String identifier, String enabled) throws IOException, JSONException {
        String safeCsrf = csrf == null ? "" : csrf.trim();
        if (safeCsrf.isEmpty()) {
            ProfileData loaded = requestSocialProfiles(SOCIAL_PROFILES_URL, "GET", null);
            if (!loaded.authorized) {
                return loaded;
            }
            safeCsrf = loaded.csrf == null ? "" : loaded.csrf.trim();
            if (safeCsrf.isEmpty()) {
                // The loaded profile data is reused as the error result, so the caller still gets
                // the profile fields alongside success false, error "csrf_missing" and a message.
                loaded.success = false;
                loaded.error = "csrf_missing";
                loaded.message = "Не удалось получить защитный токен. Обновите серверный файл social_profiles.php.";
                return loaded;
            }
        }
        ProfileData result = updateSocialProfile(safeCsrf, action, identifier, enabled);
        // On "csrf_error" the retry prefers a csrf carried in that error reply and otherwise
        // fetches a fresh one. When neither yields a value, the first failure is returned
        // unchanged. The retry's result is returned whether or not it succeeds.
        if ("csrf_error".equals(result.error)) {
            String retryCsrf = result.csrf == null ? "" : result.csrf.trim();
            if (retryCsrf.isEmpty()) {
                ProfileData loaded = requestSocialProfiles(SOCIAL_PROFILES_URL, "GET", null);
                if (!loaded.authorized) {
                    return loaded;
                }
                retryCsrf = loaded.csrf == null ? "" : loaded.csrf.trim();
            }
            if (!retryCsrf.isEmpty()) {
                result = updateSocialProfile(retryCsrf, action, identifier, enabled);
            }
        }
        return result;
    }

    /**
     * Fields go out in insertion order: action, csrf, then the optional ones. A null action
     * becomes an empty value. A null identifier or enabled leaves that field out entirely, which
     * differs from sending it empty. A null csrf is encoded as an empty value by
     * requestSocialProfiles.
     */
    public static ProfileData updateSocialProfile(String csrf, String action, String identifier, String enabled) throws IOException, JSONException {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("action", action == null ? "" : action);
        fields.put("csrf", csrf);
        if (identifier != null) fields.put("identifier", identifier);
        if (enabled != null) fields.put("enabled", enabled);
        return requestSocialProfiles(
            SOCIAL_PROFILES_URL,
            "POST",
            fields
        );
    }

    /**
     * Endpoint that issues the shield challenge. Only moderate calls it, before each moderation
     * POST.
     */
    private static final String MODERATION_SHIELD_URL = BASE_URL + "/ajax/security/zentra-shield.php";

    /**
     * Generic JSON request used by the advertiser calls. The body is written only for POST, so it
     * must be non-null then. A GET ignores it. Any failure, checked or not, is rethrown through
     * rethrowUnchecked. Callers can therefore receive IOException or JSONException even though
     * only two exceptions are declared.
     */
    public static JSONObject requestJson(String method, String url, String body) throws MalformedURLException, ProtocolException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
            connection.setRequestProperty("X-Dalvefen-App", "android");
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(BASE_URL);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // The body is assumed to be already form-encoded, such as the output of buildQuery.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            // As in authenticate, response cookies are copied into CookieManager under BASE_URL
            // and flushed.
            int code = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    if (header.getKey() != null && "set-cookie".equalsIgnoreCase(header.getKey())) {
                        for (String value : header.getValue()) {
                            cookies.setCookie(BASE_URL, value);
                        }
                    }
                }
                cookies.flush();
            }
            InputStream stream = code >= 200 && code < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            StringBuilder builder = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
            }
            connection.disconnect();
            // This checks length, not trimmed content, so a whitespace-only body passes here and
            // fails in the JSONObject constructor with a JSONException. The empty-body message
            // includes the HTTP code, for example "… HTTP 502".
            if (builder.length() == 0) {
                throw new IllegalStateException("Пустой ответ сервера: HTTP " + code);
            }
            return new JSONObject(builder.toString());
        } catch (Throwable error) {
            // Throwable is caught, so Errors are rethrown through the same path. rethrowUnchecked
            // always throws, and the throw keyword only satisfies the compiler.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Sends one request to the moderation endpoint. The query is added after "?" only when it is
     * non-empty, and POST fields are form-encoded in map order, with a null value sent as empty.
     * Timeouts are 15 s and 60 s. Response cookies are not copied back into CookieManager here.
     * All failures are rethrown unchecked.
     */
    public static JSONObject requestModeration(
            String method,
            String query,
            LinkedHashMap<String, String> fields) {
        try {
            String url = MODERATION_URL
                + (query != null && !query.isEmpty() ? "?" + query : "");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
            connection.setRequestProperty("X-Dalvefen-App", "android");
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(BASE_URL);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                String body = "";
                if (fields != null) {
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        if (builder.length() > 0) builder.append('&');
                        // URLEncoder uses form encoding: a space becomes '+' and reserved
                        // characters are percent-escaped. For example, "a b&c" is sent as
                        // "a+b%26c", so a value cannot break the key=value&… structure.
                        builder.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                    }
                    body = builder.toString();
                }
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            StringBuilder builder = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) builder.append(line);
                }
            }
            connection.disconnect();
            String raw = builder.toString();
            // Unlike requestJson, a whitespace-only body is rejected here, before parsing.
            if (raw.trim().isEmpty()) {
                throw new IllegalStateException("Пустой ответ сервера");
            }
            return new JSONObject(raw);
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Fills the shared summary fields of any moderation reply. success needs "ok" true and
     * "success" not false: {"ok":true} gives true, and {"ok":true,"success":false} gives false.
     * With a "role" object, moderator comes from role.moderator. Without one, moderator simply
     * equals success. webUrl defaults to "/moder".
     */
    public static void parseModerationSummary(
            JSONObject root,
            BaseSettings result) {
        result.success = root.optBoolean("ok", false) && root.optBoolean("success", true);
        result.message = root.optString(
            "message",
            result.success ? "Готово" : "Модерация недоступна"
        );
        result.csrf = root.optString("csrf", "");
        result.webUrl = root.optString("web_url", "/moder");
        JSONObject role = root.optJSONObject("role");
        if (role != null) {
            role.optBoolean("admin", false);
            result.moderator = role.optBoolean("moderator", false);
        } else {
            result.moderator = result.success;
        }
        // The summary is optional. Without it, total and mine keep their defaults.
        JSONObject summary = root.optJSONObject("summary");
        if (summary != null) {
            result.total = summary.optInt("total", 0);
            result.mine = summary.optInt("mine", 0);
            JSONObject queues = summary.optJSONObject("queues");
            if (queues != null) {
                // Each queue key gets its own Marker in result.queues, in the order the JSON keys
                // iterate. Keys whose value is not an object still get an entry.
                for (Iterator<String> keys = queues.keys();
                     keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject queue = queues.optJSONObject(key);
                    Marker info = new Marker();
                    if (queue != null) {
                        queue.optInt("total", 0);
                        queue.optInt("mine", 0);
                    }
                    result.queues.put(key, info);
                }
            }
        }
    }

    /**
     * Appends one UserRecord per object element and never clears target. Non-object elements are
     * skipped, missing strings become "" and missing numbers become 0. The JSON "author" and
     * "mine" keys map to authorName and assignedToMe.
     */
    public static void parseModerationItems(
            JSONArray items,
            List<UserRecord> target) {
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject source = items.optJSONObject(i);
            if (source == null) continue;
            UserRecord item = new UserRecord();
            item.type = "";
            item.category = "";
            item.title = "";
            item.url = "";
            item.authorName = "";
            item.moderatorName = "";
            item.id = source.optInt("id", 0);
            item.type = source.optString("type", "");
            item.category = source.optString("category", "");
            item.title = source.optString("title", "");
            item.url = source.optString("url", "");
            item.authorId = source.optInt("author_id", 0);
            item.authorName = source.optString("author", "");
            source.optDouble("budget", 0.0);
            item.price = source.optDouble("price", 0.0);
            item.createdAt = source.optLong("created_at", 0L);
            source.optInt("revision_count", 0);
            item.moderatorName = source.optString("moderator", "");
            item.assignedToMe = source.optBoolean("mine", false);
            item.available = source.optBoolean("available", false);
            target.add(item);
        }
    }

    /** A GET without a query returns the moderator's summary and csrf. */
    public static BaseSettings fetchModerationSummary() {
        BaseSettings result = new BaseSettings();
        // Errors from requestModeration, such as a network failure or an empty reply, propagate
        // unchecked to the caller.
        parseModerationSummary(requestModeration("GET", "", null), result);
        return result;
    }

    /**
     * Loads one queue: the type is URL-encoded into the query, then the summary fields and the
     * item list are parsed from the same reply. A null type makes URLEncoder throw
     * NullPointerException.
     */
    public static ListSettings fetchModerationList(String type)
            throws UnsupportedEncodingException {
        JSONObject root = requestModeration(
            "GET",
            "action=list&type=" + URLEncoder.encode(type, "UTF-8"),
            null
        );
        ListSettings result = new ListSettings();
        // parseModerationSummary runs first because it sets success and csrf. The items are then
        // appended to the fresh result.items list.
        parseModerationSummary(root, result);
        parseModerationItems(root.optJSONArray("items"), result.items);
        return result;
    }

    /**
     * Moderation is two requests. It first POSTs action=moderation to the shield endpoint and
     * reads the mode. "disabled" or "clearance" return a ready token, and "pow" requires the proof
     * of work below. Any other mode throws. It then POSTs the action with that token to the
     * moderation endpoint. Cancelling the thread during the search throws InterruptedException.
     */
    public static ListSettings moderate(
            String action,
            String type,
            int id,
            String comment,
            String csrf) throws IOException, InterruptedException,
            NoSuchAlgorithmException, JSONException {
        // Start time of the whole operation. The proof-of-work branch uses it to pad the total
        // time to at least 180 ms.
        long startedAt = System.currentTimeMillis();
        HttpURLConnection challenge =
            (HttpURLConnection) new URL(MODERATION_SHIELD_URL).openConnection();
        challenge.setRequestMethod("POST");
        challenge.setConnectTimeout(12_000);
        challenge.setReadTimeout(30_000);
        challenge.setUseCaches(false);
        challenge.setDoOutput(true);
        challenge.setRequestProperty("Accept", "application/json");
        challenge.setRequestProperty(
            "Content-Type",
            "application/x-www-form-urlencoded; charset=UTF-8"
        );
        challenge.setRequestProperty(
            "User-Agent",
            "ZentraAndroid/" + APP_VERSION
        );
        challenge.setRequestProperty("X-Dalvefen-App", "android");
        String cookie = CookieManager.getInstance().getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) {
            challenge.setRequestProperty("Cookie", cookie);
        }
        // The challenge body is the single field action=moderation. Its byte length sets the fixed
        // streaming length.
        byte[] body = ("action="
            + URLEncoder.encode("moderation", "UTF-8"))
            .getBytes(StandardCharsets.UTF_8);
        challenge.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = challenge.getOutputStream()) {
            output.write(body);
        }
        // getHeaderFields sends the request and waits for the reply. Cookies are looked up under
        // the exact key "Set-Cookie" and stored under BASE_URL before the moderation POST reads
        // the cookie store again.
        List<String> challengeCookies =
            challenge.getHeaderFields().get("Set-Cookie");
        if (challengeCookies != null) {
            CookieManager cookies = CookieManager.getInstance();
            for (String value : challengeCookies) {
                cookies.setCookie(BASE_URL, value);
            }
            cookies.flush();
        }
        int code = challenge.getResponseCode();
        InputStream stream = code >= 200 && code < 400
            ? challenge.getInputStream() : challenge.getErrorStream();
        String raw = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    stream, StandardCharsets.UTF_8
                )
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            raw = builder.toString();
        }
        challenge.disconnect();
        // An empty challenge reply throws before parsing. A reply with "ok" false throws with the
        // server's "error" text or a fixed fallback.
        if (raw.trim().isEmpty()) {
            throw new IllegalStateException(
                "Пустой ответ Zentra Shield"
            );
        }
        JSONObject shield = new JSONObject(raw);
        if (!shield.optBoolean("ok", false)) {
            throw new IllegalStateException(
                shield.optString(
                    "error", "Zentra Shield недоступен"
                )
            );
        }
        // The mode selects how shieldToken is produced. All three branches either assign it or
        // throw, so it is always set when the moderation POST is built.
        String challengeMode = shield.optString("mode", "");
        String shieldToken;
        if ("disabled".equals(challengeMode)
            || "clearance".equals(challengeMode)) {
            shieldToken = shield.optString("token", "");
            if (shieldToken.isEmpty()) {
                throw new IllegalStateException(
                    "Zentra Shield не вернул допуск"
                );
            }
        } else if ("pow".equals(challengeMode)) {
            String payload = shield.optString("payload", "");
            String signature = shield.optString(
                "signature", ""
            );
            // Difficulty is the number of leading zero bits required, 14 when missing. Missing
            // payload or signature throws, since the token must echo both back.
            int bits = shield.optInt("difficulty", 14);
            if (payload.isEmpty() || signature.isEmpty()) {
                throw new IllegalStateException(
                    "Защитное задание заполнено не полностью"
                );
            }
            // Proof of work: find a counter whose SHA-256 of "payload:counter" starts with `bits` zero bits.
            MessageDigest digest =
                MessageDigest.getInstance("SHA-256");
            // The counter starts at 0 and increases by one per attempt. The interrupt check at the
            // top of each pass lets a cancelled worker thread stop the search promptly.
            long counter = 0L;
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException(
                        "Zentra Shield остановлен"
                    );
                }
                // Each attempt hashes the text payload + ":" + counter as UTF-8. With payload "p",
                // the inputs are "p:0", "p:1" and so on, and the digest object resets after every
                // digest call.
                byte[] hash = digest.digest(
                    (payload + ":" + counter)
                        .getBytes(StandardCharsets.UTF_8)
                );
                boolean ok = true;
                // The required bits split into whole zero bytes and a remainder. For 14 bits, full
                // is 1 and rest is 6: hash[0] must be 0 and the top six bits of hash[1] must be 0.
                // On average about 2^14 = 16,384 attempts are needed.
                int full = bits / 8;
                int rest = bits % 8;
                for (int i = 0; i < full; i++) {
                    if (hash[i] != 0) {
                        ok = false;
                        break;
                    }
                }
                // The mask keeps the top `rest` bits of the next byte. For rest 6, (0xFF << 2) &
                // 0xFF is 0xFC. When bits is a multiple of 8, such as 16, this step is skipped and
                // hash[2] is never read.
                if (ok && rest != 0) {
                    int mask = (0xFF << (8 - rest)) & 0xFF;
                    ok = (hash[full] & mask) == 0;
                }
                if (ok) {
                    // The winning hash is rendered as lowercase hex, two digits per byte, giving
                    // 64 characters for SHA-256. It goes into the token next to the counter.
                    StringBuilder hex =
                        new StringBuilder(hash.length * 2);
                    for (byte b : hash) {
                        hex.append(String.format(
                            Locale.US, "%02x",
                            b & 0xFF
                        ));
                    }
                    // Pads the elapsed time since startedAt, which includes the challenge request,
                    // to 180 ms. Solved after 50 ms, the thread sleeps 130 ms. After 300 ms it
                    // does not sleep.
                    long delay = 180L
                        - (System.currentTimeMillis() - startedAt);
                    if (delay > 0) Thread.sleep(delay);
                    // The token is a JSON object with mode, payload, signature, counter (as a
                    // decimal string) and hash. Its serialised text is sent as a single form
                    // field.
                    JSONObject token = new JSONObject();
                    token.put("mode", "pow");
                    token.put("payload", payload);
                    token.put("signature", signature);
                    token.put(
                        "counter", Long.toString(counter)
                    );
                    token.put("hash", hex.toString());
                    shieldToken = token.toString();
                    break;
                }
                counter++;
                // The search gives up with IllegalStateException after 100,000,000 attempts, which
                // bounds the loop at extreme difficulties.
                if (counter > 100_000_000L) {
                    throw new IllegalStateException(
                        "Не удалось решить Zentra Shield"
                    );
                }
            }
        } else {
            throw new IllegalStateException(
                shield.optString(
                    "error",
                    "Неизвестный режим Zentra Shield"
                )
            );
        }
        // The moderation POST carries action, type, id, comment, csrf and the shield token in this
        // order. A null comment is sent as an empty value by requestModeration. The last field is
        // always sent empty.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("action", action);
        fields.put("type", type);
        fields.put("id", Integer.toString(id));
        fields.put("comment", comment);
        fields.put("csrf", csrf == null ? "" : csrf);
        fields.put("dalvefen_shield_token", shieldToken);
        fields.put("dalvefen_shield_website", "");
        JSONObject root = requestModeration("POST", "", fields);
        ListSettings result = new ListSettings();
        parseModerationSummary(root, result);
        // The message is reparsed with a different fallback than the summary parser's, so a failed
        // action reports the action-specific default text.
        result.message = root.optString(
            "message",
            result.success ? "Готово" : "Действие не выполнено"
        );
        parseModerationItems(root.optJSONArray("items"), result.items);
        return result;
    }

    /**
     * Shared request for the social-profiles endpoint. The cookie is looked up for the endpoint
     * URL first, then for BASE_URL. Reply cookies are stored under both, so either lookup sees a
     * new session. Timeouts are 12 s and 35 s. POST fields are encoded in map order, with null
     * values sent as empty.
     */
    public static ProfileData requestSocialProfiles(String url, String method, LinkedHashMap<String, String> fields) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(35_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(SOCIAL_PROFILES_URL);
        if (cookie == null || cookie.isEmpty()) {
            cookie = cookies.getCookie(BASE_URL);
        }
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String body = "";
            if (fields != null) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    builder.append('=');
                    builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
                body = builder.toString();
            }
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }
        int code = connection.getResponseCode();
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() != null && "set-cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        cookies.setCookie(SOCIAL_PROFILES_URL, value);
                        cookies.setCookie(BASE_URL, value);
                    }
                }
            }
            cookies.flush();
        }
        // The same success or error stream choice as in authenticate. An empty body throws before
        // parsing.
        InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String raw = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            raw = builder.toString();
        }
        connection.disconnect();
        if (raw.trim().isEmpty()) {
            throw new IllegalStateException("Пустой ответ сервера");
        }
        // All four profile holders are created before parsing. When the reply has no "profiles"
        // object, each holder stays a fresh AccountInfo rather than null.
        JSONObject root = new JSONObject(raw);
        ProfileData result = new ProfileData();
        result.message = "";
        result.error = "";
        result.csrf = "";
        result.siteUrl = "";
        result.tiktok = new AccountInfo();
        result.vk = new AccountInfo();
        result.telegram = new AccountInfo();
        result.instagram = new AccountInfo();
        result.success = root.optBoolean("ok", false);
        result.authorized = root.optBoolean("authorized", false);
        result.message = root.optString("message", result.success ? "Готово" : "Не удалось выполнить запрос");
        result.error = root.optString("error", "");
        result.csrf = root.optString("csrf", "");
        result.siteUrl = root.optString("site_url", "");
        JSONObject profiles = root.optJSONObject("profiles");
        if (profiles != null) {
            result.tiktok = parseSocialProfile(profiles.optJSONObject("tiktok"));
            result.vk = parseSocialProfile(profiles.optJSONObject("vk"));
            result.telegram = parseSocialProfile(profiles.optJSONObject("telegram"));
            result.instagram = parseSocialProfile(profiles.optJSONObject("instagram"));
        }
        return result;
    }

    /**
     * A missing profile object yields an empty AccountInfo with success and enabled both false.
     */
    public static AccountInfo parseSocialProfile(JSONObject source) {
        AccountInfo info = new AccountInfo();
        if (source == null) return info;
        // JSON keys map onto differently named AccountInfo fields: connected to success, label to
        // name, identifier to code, auth_url to login, auth_error to extra, and login_enabled to
        // enabled.
        info.success = source.optBoolean("connected", false);
        info.name = source.optString("label", "");
        info.code = source.optString("identifier", "");
        source.optString("profile_url", "");
        source.optString("avatar", "");
        info.login = source.optString("auth_url", "");
        info.extra = source.optString("auth_error", "");
        info.enabled = source.optBoolean("login_enabled", false);
        return info;
    }

    /**
     * Loads the advertiser's campaigns of one type. The type is reduced to two values: "youtube"
     * stays, and anything else, null included, becomes "serf". Balances and minimum top-up come
     * from the same reply. Any failure is rethrown unchecked.
     */
    public static CampaignInfo fetchCampaigns(String type) {
        try {
            String safeType = "youtube".equals(type) ? "youtube" : "serf";
            JSONObject root = requestJson("GET", ADVERTISER_URL + "?action=list&type=" + URLEncoder.encode(safeType, "UTF-8"), "");
            CampaignInfo result = new CampaignInfo();
            result.success = root.optBoolean("ok", false);
            result.authorized = root.optBoolean("authorized", false);
            result.message = root.optString("message", result.success ? "Кампании загружены." : "Не удалось загрузить кампании.");
            result.csrf = root.optString("csrf", "");
            result.minTopup = root.optDouble("minimum_topup", 0);
            JSONObject balances = root.optJSONObject("balances");
            if (balances != null) {
                result.advertisingBalance = balances.optDouble("advertising", 0);
                result.mainBalance = balances.optDouble("main", 0);
            }
            JSONArray items = root.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject source = items.optJSONObject(i);
                    if (source == null) continue;
                    CampaignItem item = new CampaignItem();
                    item.type = "";
                    item.statusText = "";
                    item.title = "";
                    item.url = "";
                    item.toggleLabel = "";
                    item.id = source.optInt("id", 0);
                    // Per item, a missing type falls back to the requested type, and a missing
                    // title becomes a numbered placeholder built from the id. The keys timer,
                    // unit_price, balance and premium_only fill seconds, viewPrice, budget and
                    // vip.
                    item.type = source.optString("type", safeType);
                    item.statusCode = source.optInt("status", 0);
                    item.statusText = source.optString("status_text", "Неизвестно");
                    item.title = source.optString("title", "Кампания #" + item.id);
                    item.url = source.optString("url", "");
                    item.seconds = source.optInt("timer", 0);
                    item.viewPrice = source.optDouble("unit_price", 0);
                    item.budget = source.optDouble("balance", 0);
                    item.createdAt = source.optLong("created_at", 0L);
                    item.vip = source.optBoolean("premium_only", false);
                    item.priority = source.optBoolean("priority", false);
                    // Without an "actions" object, every permission flag keeps its default and
                    // toggleLabel stays "".
                    JSONObject actions = source.optJSONObject("actions");
                    if (actions != null) {
                        item.canModerate = actions.optBoolean("can_moderate", false);
                        item.canToggle = actions.optBoolean("can_toggle", false);
                        item.canTopUp = actions.optBoolean("can_topup", false);
                        item.toggleLabel = actions.optString("toggle_label", "");
                    }
                    result.items.add(item);
                }
            }
            return result;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Loads the prices and options for creating campaigns. The advertising balance, the prices of
     * both campaign kinds, their timer tariffs and the traffic-source list are read from one
     * reply. Sections that are missing leave the result's defaults in place.
     */
    public static SearchFilter fetchAdvertiserConfig() throws MalformedURLException, ProtocolException {
        JSONObject root = requestJson("GET", ADVERTISER_URL + "?action=config", "");
        SearchFilter result = new SearchFilter();
        result.success = root.optBoolean("ok", false);
        result.authorized = root.optBoolean("authorized", false);
        result.csrf = root.optString("csrf", "");
        result.message = root.optString("message", "");
        JSONObject balances = root.optJSONObject("balances");
        if (balances != null) {
            result.advertisingBalance = balances.optDouble("advertising", 0);
            balances.optDouble("main", 0);
        }
        JSONObject minimums = root.optJSONObject("minimums");
        if (minimums != null) {
            minimums.optDouble("serf", 0);
            minimums.optDouble("youtube", 0);
        }
        JSONObject serf = root.optJSONObject("serf");
        if (serf != null) {
            result.serfVipPrice = serf.optDouble("vip_price", 0);
            result.serfColorPrice = serf.optDouble("color_price", 0);
            result.serfActivePrice = serf.optDouble("active_price", 0);
            parseTimers(serf.optJSONArray("timers"), result.serfTariffs);
        }
        JSONObject youtube = root.optJSONObject("youtube");
        if (youtube != null) {
            // The priority price falls back to "vip_price" and then to 0. {"vip_price":3} without
            // "priority_price" gives 3.
            result.youtubePriorityPrice = youtube.optDouble("priority_price", youtube.optDouble("vip_price", 0));
            result.youtubeColorPrice = youtube.optDouble("color_price", 0);
            result.premiumEnabled = youtube.optBoolean("premium_enabled", false);
            // The multiplier is kept at 1 or more: 0.5 or a missing value gives 1, and 1.5 stays
            // 1.5.
            result.premiumPriceMultiplier = Math.max(1, youtube.optDouble("premium_price_multiplier", 1));
            Math.max(1, youtube.optDouble("premium_payout_multiplier", 1));
            parseTimers(youtube.optJSONArray("timers"), result.youtubeTariffs);
            JSONArray sources = youtube.optJSONArray("traffic_sources");
            if (sources != null) {
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject source = sources.optJSONObject(i);
                    if (source == null) continue;
                    Option trafficSource = new Option();
                    trafficSource.label = "";
                    // A source missing "name" gets a label made from a fixed word and its id. A
                    // missing id gives code 0.
                    trafficSource.code = source.optInt("id", 0);
                    trafficSource.label = source.optString("name", "Источник " + trafficSource.code);
                    result.trafficSources.add(trafficSource);
                }
            }
        }
        return result;
    }

    /**
     * Appends one tariff per object entry and never clears target. Entries whose seconds are
     * missing, zero or negative are dropped. A missing price is kept as 0.
     */
    public static void parseTimers(JSONArray source, List<ViewTariff> target) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null) continue;
            ViewTariff tariff = new ViewTariff();
            tariff.seconds = object.optInt("seconds", 0);
            tariff.pricePerView = object.optDouble("price", 0);
            if (tariff.seconds > 0) target.add(tariff);
        }
    }

    /**
     * Loads the withdrawal screen data: balance, limits, the next allowed time, the USD rate, the
     * payment systems and past requests. Non-object entries in "systems" yield null from
     * parsePaymentSystem and are skipped.
     */
    public static FilterSettings fetchWithdrawInfo() throws IOException, JSONException {
        JSONObject root = requestWithdraw("GET", null);
        FilterSettings result = new FilterSettings();
        result.success = root.optBoolean("ok", false);
        result.authorized = root.optBoolean("authorized", false);
        result.message = root.optString("message", result.success ? "Готово" : "Не удалось загрузить вывод");
        result.csrf = root.optString("csrf", "");
        result.balanceRub = root.optDouble("balance_rub", 0);
        root.optDouble("rating", 0);
        result.maxRub = root.optDouble("max_rub", 0);
        result.nextWithdrawAt = root.optLong("next_withdraw_at", 0L);
        result.canWithdrawNow = root.optBoolean("can_withdraw_now", false);
        result.usdRubRate = root.optDouble("usd_rub", 0);
        JSONArray systems = root.optJSONArray("systems");
        if (systems != null) {
            for (int i = 0; i < systems.length(); i++) {
                AccountData method = parsePaymentSystem(systems.optJSONObject(i));
                if (method != null) result.systems.add(method);
            }
        }
        parseWithdrawRequests(root.optJSONArray("requests"), result.requests);
        return result;
    }

    /**
     * POSTs a preview with the amount and currency as given. The reply's confirmation token, held
     * in result.login, is what createWithdraw later sends. The preview object is optional, and
     * without it result.extra is left unset.
     */
    public static AccountInfo previewWithdraw(String csrf, String system, String amount, String currency) throws IOException, JSONException {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "preview");
        fields.put("csrf", csrf == null ? "" : csrf);
        fields.put("system", system);
        fields.put("amount", amount);
        fields.put("amount_currency", currency);
        JSONObject root = requestWithdraw("POST", fields);
        // This result reuses the AccountInfo fields: name holds the message, code the csrf,
        // login the confirmation token, enabled the authorized flag, and extra the preview.
        AccountInfo result = new AccountInfo(0);
        result.name = "";
        result.code = "";
        result.login = "";
        result.success = root.optBoolean("ok", false);
        result.enabled = root.optBoolean("authorized", false);
        result.name = root.optString("message", result.success ? "Готово" : "Не удалось рассчитать вывод");
        result.code = root.optString("csrf", "");
        result.login = root.optString("confirmation_token", "");
        root.optLong("expires_at", 0L);
        JSONObject preview = root.optJSONObject("preview");
        if (preview != null) {
            RateInfo item = new RateInfo();
            item.payoutCurrency = "";
            item.wallet = "";
            // item.system is null when the preview lacks a "system" object.
            item.system = parsePaymentSystem(preview.optJSONObject("system"));
            item.amountRub = preview.optDouble("amount_rub", 0);
            item.payoutAmount = preview.optDouble("payout_amount", 0);
            item.payoutCurrency = preview.optString("payout_currency", "");
            item.feePercent = preview.optDouble("fee_percent", 0);
            item.rateUsed = preview.optDouble("rate_used", 0);
            item.wallet = preview.optString("wallet", "");
            result.extra = item;
        }
        return result;
    }

    /**
     * Completes a withdrawal. It needs the confirmation token from previewWithdraw and the account
     * password, and it fills result.requests from the refreshed list in the reply.
     */
    public static StatusHolder createWithdraw(String csrf, String token, String password) throws IOException, JSONException {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "create");
        fields.put("csrf", csrf == null ? "" : csrf);
        fields.put("confirmation_token", token);
        fields.put("password", password);
        JSONObject root = requestWithdraw("POST", fields);
        StatusHolder result = new StatusHolder();
        result.success = root.optBoolean("ok", false);
        root.optBoolean("authorized", false);
        root.optString("status", "");
        result.message = root.optString("message", result.success ? "Готово" : "Не удалось выполнить вывод");
        root.optLong("request_id", 0L);
        parseWithdrawRequests(root.optJSONArray("requests"), result.requests);
        return result;
    }

    /**
     * The rate is stored as a string and parsed here. Missing, unparsable, infinite, NaN, zero or
     * negative values all return 0, which formatMoney treats as no rate.
     */
    public static double getUsdRubRate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CURRENCY_PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_USD_RUB_RATE, "0");
        if (raw == null) raw = "0";
        try {
            double rate = Double.parseDouble(raw);
            return Double.isFinite(rate) && rate > 0 ? rate : 0;
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Only the exact stored value "USD" selects dollars. A missing value, "usd" or anything else
     * gives "RUB".
     */
    public static String getSelectedCurrency(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CURRENCY_PREFS, Context.MODE_PRIVATE);
        String selected = prefs.getString(KEY_SELECTED_CURRENCY, "RUB");
        return "USD".equals(selected) ? "USD" : "RUB";
    }

    /**
     * Invalid rates are ignored, so the previously stored good rate stays. Double.toString stores
     * a text form that getUsdRubRate can parse back. A null source is saved as "".
     */
    public static void saveUsdRubRate(Context context, double rate, String source, long updatedAt) {
        if (!Double.isFinite(rate) || rate <= 0) return;
        context.getSharedPreferences(CURRENCY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USD_RUB_RATE, Double.toString(rate))
            .putString("rate_source", source == null ? "" : source)
            .putLong("rate_updated_at", updatedAt)
            .apply();
    }

    /**
     * Formats a ruble amount in the selected currency. For USD with a rate of 90, 150 rubles
     * becomes 1.666…, which shows as "$1.67". When USD is selected but no rate is stored, the
     * amount stays in rubles with the ruble suffix.
     */
    public static String formatMoney(Context context, double rubles) {
        String currency = getSelectedCurrency(context);
        double amount = rubles;
        String suffix = " ₽";
        String prefix = "";
        if ("USD".equals(currency)) {
            double rate = getUsdRubRate(context);
            if (rate > 0) {
                amount = rubles / rate;
                suffix = "";
                prefix = "$";
            }
        }
        // The number format follows the app locale returned by Localizer, so the grouping and
        // decimal separators vary by language.
        NumberFormat formatter = NumberFormat.getNumberInstance(Localizer.getLocale(context));
        double absolute = Math.abs(amount);
        // Small values get more digits. An absolute value above 0 and below 0.01 allows 6
        // decimals, below 1 allows 5, and otherwise 2, with at least 2 always shown. 0.005555
        // shows as 0.005556, 0.5 as 0.50, and 0 as 0.00.
        int precision = absolute > 0 && absolute < 0.01 ? 6 : absolute < 1 ? 5 : 2;
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(precision);
        return prefix + formatter.format(amount) + suffix;
    }

    /**
     * Returns the translated label of the current selection, built the same way as the matching
     * dialog entry.
     */
    public static String currencyLabel(ProfileActivity activity) {
        if ("USD".equals(getSelectedCurrency(activity))) {
            return "USD — " + Localizer.translate(activity, "Доллар США");
        }
        return "RUB — " + Localizer.translate(activity, "Российский рубль");
    }

    public static void showCurrencyDialog(Activity activity) {
        String currency = getSelectedCurrency(activity);
        // Index 0 is RUB and index 1 is USD. The preselected index uses the same mapping, so this
        // order and the check below must stay in step.
        CharSequence[] labels = new CharSequence[]{
            "RUB — " + Localizer.translate(activity, "Российский рубль"),
            "USD — " + Localizer.translate(activity, "Доллар США")
        };
        int selected = "USD".equals(currency) ? 1 : 0;
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(Localizer.translate(activity, "Выберите валюту"))
            .setSingleChoiceItems(labels, selected, null)
            .setNegativeButton(Localizer.translate(activity, "Отмена"), null)
            .setPositiveButton(Localizer.translate(activity, "Применить"), null)
            .create();
        // The click handler is attached in onShow because the button only exists once the dialog
        // is shown; ModerationDialogClickListener checks and saves the choice, and recreates the
        // activity when the currency changed so that all amounts are re-rendered in it.
        dialog.setOnShowListener(new DialogOnShowListener(dialog, activity));
        dialog.show();
    }

    /**
     * Shared request for the withdraw endpoint, returning the parsed JSON root. Timeouts are 15 s
     * and 60 s. POST fields are form-encoded in map order, and reply cookies are not stored back.
     * An empty body throws IllegalStateException.
     */
    public static JSONObject requestWithdraw(String method, LinkedHashMap<String, String> fields) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(WITHDRAW_URL).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String body = "";
            if (fields != null) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    if (builder.length() > 0) builder.append('&');
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    builder.append('=');
                    builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
                body = builder.toString();
            }
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String raw = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            raw = builder.toString();
        }
        connection.disconnect();
        if (raw.trim().isEmpty()) throw new IllegalStateException("Пустой ответ сервера");
        return new JSONObject(raw);
    }

    /**
     * Appends one TransactionInfo per object entry without clearing target. "amount_rub" fills
     * amount and "created_at" fills timestamp. Missing strings become "" and missing numbers
     * become 0.
     */
    public static void parseWithdrawRequests(JSONArray source, List<TransactionInfo> target) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null) continue;
            TransactionInfo item = new TransactionInfo();
            item.system = "";
            item.wallet = "";
            item.payoutCurrency = "";
            item.status = "";
            item.message = "";
            object.optLong("id", 0L);
            item.system = object.optString("system", "");
            item.wallet = object.optString("wallet", "");
            item.amount = object.optDouble("amount_rub", 0);
            item.payoutAmount = object.optDouble("payout_amount", 0);
            item.payoutCurrency = object.optString("payout_currency", "");
            item.status = object.optString("status", "");
            object.optString("provider_id", "");
            item.message = object.optString("message", "");
            item.timestamp = object.optLong("created_at", 0L);
            object.optLong("updated_at", 0L);
            target.add(item);
        }
    }

    /**
     * Returns null for a missing object, and callers check for that. Otherwise it copies code,
     * name, flags, wallet, minimum and fee. A missing minimum or fee becomes 0.
     */
    public static AccountData parsePaymentSystem(JSONObject source) {
        if (source == null) return null;
        AccountData item = new AccountData();
        item.code = "";
        item.name = "";
        item.wallet = "";
        item.code = source.optString("code", "");
        item.name = source.optString("name", "");
        item.enabled = source.optBoolean("enabled", false);
        item.linked = source.optBoolean("linked", false);
        item.wallet = source.optString("wallet", "");
        item.minRub = source.optDouble("min_rub", 0);
        item.feePercent = source.optDouble("fee_percent", 0);
        source.optString("payout_currency", "RUB");
        source.optDouble("rate_used", 0);
        return item;
    }

    /**
     * Requests the next task of a type. premiumMode is reduced to "premium", "standard" or "any",
     * with null and unknown values giving "any", and a null type is sent empty. The reply's url,
     * heartbeat_url, token and ids are what sendViewProgress later posts.
     */
    public static TaskResponse fetchNextTask(String type, String premiumMode) throws IOException, JSONException {
        String mode = "premium".equals(premiumMode)
            ? "premium"
            : "standard".equals(premiumMode) ? "standard" : "any";
        JSONObject root = postForm(
            TASK_URL,
            "action=next"
                + "&type=" + URLEncoder.encode(type == null ? "" : type, "UTF-8")
                + "&premium_mode=" + URLEncoder.encode(mode, "UTF-8")
        );
        TaskResponse result = new TaskResponse();
        result.mode = "";
        result.pageUrl = "";
        result.heartbeatUrl = "";
        result.token = "";
        result.title = "";
        result.message = "";
        result.errorCode = "";
        result.tickDelayMillis = 1000;
        result.rateMultiplier = 1.0;
        result.success = root.optBoolean("ok", false);
        root.optString("type", type == null ? "" : type);
        result.mode = root.optString("mode", "");
        result.pageUrl = root.optString("url", "");
        result.heartbeatUrl = root.optString("heartbeat_url", "");
        result.token = root.optString("token", "");
        result.title = root.optString("title", "");
        result.message = root.optString("message", result.success ? "Готово" : "Не удалось получить задание");
        result.errorCode = root.optString("error", "");
        result.durationSeconds = root.optInt("timer", 0);
        result.taskId = root.optInt("task_id", 0);
        result.visitId = root.optInt("visit_id", 0);
        // The heartbeat interval is clamped to 800–5000 ms. 300 gives 800, 10000 gives 5000, and a
        // missing value gives 1000.
        result.tickDelayMillis = Math.max(800, Math.min(5000, root.optInt("heartbeat_interval_ms", 1000)));
        root.optBoolean("youtube_bound", false);
        result.vip = root.optBoolean("premium", false);
        // The payout multiplier is kept at 1 or more.
        result.rateMultiplier = Math.max(1, root.optDouble("payout_multiplier", 1));
        return result;
    }

    /**
     * Reports active viewing time for a task visit. The ids and token come from fetchNextTask. A
     * negative active time is sent as 0.
     */
    public static StatusResult sendViewProgress(String url, int taskId, int visitId, String token, long activeMilliseconds) throws IOException, JSONException {
        String body = "id=" + taskId
            + "&visit=" + visitId
            + "&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
            + "&active_ms=" + Math.max(0, activeMilliseconds);
        // resolveUrl turns a relative heartbeat URL such as "/api/x" into an address under
        // BASE_URL. A blank one falls back to the /app/ path.
        JSONObject root = postForm(resolveUrl(url), body);
        StatusResult result = new StatusResult();
        result.message = "";
        result.code = "";
        result.success = root.optBoolean("ok", false);
        result.ready = root.optBoolean("completed", false);
        result.message = root.optString("message", result.success ? "Просмотр активен" : "Ошибка проверки просмотра");
        result.code = root.optString("error", "");
        int activeSeconds = root.optInt("active_seconds", 0);
        // "remaining" is used when present. Otherwise it is required_seconds minus active_seconds,
        // floored at 0: required 30 and active 12 give 18, and active 40 gives 0.
        result.remainingSeconds = root.optInt("remaining", Math.max(0, root.optInt("required_seconds", 0) - activeSeconds));
        return result;
    }

    /**
     * POSTs an already form-encoded body with 12 s and 20 s timeouts, stores reply cookies under
     * BASE_URL and returns the parsed JSON.
     */
    public static JSONObject postForm(String url, String body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload);
        }
        int code = connection.getResponseCode();
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() != null && "set-cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) cookies.setCookie(BASE_URL, value);
                }
            }
            cookies.flush();
        }
        InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder builder = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
        }
        connection.disconnect();
        // The check is on length, so a whitespace-only body reaches the parser and throws
        // JSONException there.
        if (builder.length() == 0) throw new IllegalStateException("Пустой ответ сервера: HTTP " + code);
        return new JSONObject(builder.toString());
    }

    /**
     * Reads or updates the profile. A GET returns the current data, and a POST sends the given
     * fields in map order with nulls as empty values. The reply's csrf is what later POSTs and
     * uploadAvatar need.
     */
    public static AccountState fetchProfile(String method, LinkedHashMap<String, String> fields) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(PROFILE_URL).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String body = "";
            if (fields != null) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                }
                body = builder.toString();
            }
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 400
            ? connection.getInputStream()
            : connection.getErrorStream();
        String raw = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
            )) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            raw = builder.toString();
        }
        connection.disconnect();
        if (raw.trim().isEmpty()) {
            throw new IllegalStateException("Пустой ответ сервера");
        }
        JSONObject root = new JSONObject(raw);
        AccountState state = new AccountState();
        state.message = "";
        state.csrf = "";
        state.success = root.optBoolean("ok", false);
        state.authorized = root.optBoolean("authorized", false);
        // reauthRequired is read separately from authorized, so a reply can ask for a fresh login
        // while still returning data.
        state.reauthRequired = root.optBoolean("reauth_required", false);
        state.message = root.optString("message", state.success ? "Готово" : "Не удалось выполнить запрос");
        state.csrf = root.optString("csrf", "");
        // Without a "profile" object, state.profile is left unset. Inside it, "fio" fills fullName
        // and "birthdate" is read as a long.
        JSONObject profile = root.optJSONObject("profile");
        if (profile != null) {
            UserProfile result = new UserProfile();
            result.email = "";
            result.fullName = "";
            result.avatarUrl = "";
            result.yoomoneyWallet = "";
            result.faucetpayWallet = "";
            result.azvoxWallet = "";
            result.voletWallet = "";
            profile.optString("username", "");
            result.email = profile.optString("email", "");
            result.emailConfirmed = profile.optBoolean("email_confirmed", false);
            result.fullName = profile.optString("fio", "");
            result.sex = profile.optInt("sex", 0);
            result.birthDate = profile.optLong("birthdate", 0L);
            result.canEditPersonal = profile.optBoolean("can_edit_personal", false);
            result.avatarUrl = profile.optString("avatar", "");
            JSONObject pin = profile.optJSONObject("pin");
            if (pin != null) {
                result.pinActive = pin.optBoolean("active", false);
                result.pinExpiresAt = pin.optLong("expires_at", 0L);
            }
            JSONObject wallets = profile.optJSONObject("wallets");
            if (wallets != null) {
                result.yoomoneyWallet = wallets.optString("yoomoney", "");
                result.faucetpayWallet = wallets.optString("faucetpay", "");
                result.azvoxWallet = wallets.optString("azvox", "");
                result.voletWallet = wallets.optString("volet", "");
            }
            state.profile = result;
        }
        return state;
    }

    /**
     * Reads the account state from the state endpoint with a GET. A null stream throws. An empty
     * body is not checked separately and fails in the JSONObject constructor.
     */
    public static ProfileState fetchExtensionState() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(STATE_URL).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) {
            connection.disconnect();
            throw new IllegalStateException("Пустой ответ сервера");
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        } finally {
            connection.disconnect();
        }

        JSONObject root = new JSONObject(builder.toString());
        ProfileState result = new ProfileState();
        // This endpoint marks a session with "auth", not "authorized". When it is false, only that
        // flag is set and the rest of the result keeps its defaults.
        result.authorized = root.optBoolean("auth", false);
        if (!result.authorized) {
            root.optString("error", "not_auth");
            return result;
        }
        JSONObject user = root.optJSONObject("user");
        JSONObject balance = root.optJSONObject("balance");
        JSONObject tasks = root.optJSONObject("tasks");
        JSONObject routes = root.optJSONObject("routes");
        JSONObject earnings = root.optJSONObject("earnings");
        JSONObject currency = root.optJSONObject("currency");
        JSONObject youtubeVip = root.optJSONObject("youtube_vip");
        if (user != null) {
            result.userId = user.optInt("id", 0);
            result.login = user.optString("login", "");
            result.userRating = user.optDouble("rating", 0.0);
            result.avatarUrl = user.optString("avatar", "");
            result.email = user.optString("email", "");
            result.joinedAt = user.optLong("joined_at", 0L);
            // Admin is guessed from user id 1 or the login "admin", unless "is_admin" is present.
            // Moderator follows "is_moderator" when present, with the admin value as its fallback.
            // {id:1} gives moderator true, {id:1,is_admin:false} gives false, and
            // {id:5,is_moderator:true} gives true.
            boolean isAdmin = result.userId == 1 || "admin".equalsIgnoreCase(result.login);
            isAdmin = user.has("is_admin") ? user.optBoolean("is_admin", false) : isAdmin;
            result.isModerator = user.has("is_moderator") ? user.optBoolean("is_moderator", isAdmin) : isAdmin;
        }
        if (balance != null) {
            result.mainBalance = balance.optDouble("main", 0.0);
            result.adsBalance = balance.optDouble("ads", 0.0);
        }
        if (tasks != null) {
            result.serfTasks = tasks.optInt("serf", 0);
            result.youtubeTasks = tasks.optInt("youtube", 0);
            // Ordinary availability starts equal to youtubeTasks and is replaced by
            // "ordinary_available" when the youtube_vip object exists.
            result.youtubeOrdinaryAvailable = result.youtubeTasks;
            result.rutubeTasks = tasks.optInt("rutube", 0);
        }
        if (youtubeVip != null) {
            result.vipEnabled = youtubeVip.optBoolean("enabled", false);
            result.vipAccess = youtubeVip.optBoolean("access", false);
            result.vipReason = youtubeVip.optString("reason", "");
            // The VIP payout multiplier is kept at 1 or more, as elsewhere.
            result.vipPayoutMultiplier = Math.max(1, youtubeVip.optDouble("payout_multiplier", 1));
            result.youtubeOrdinaryAvailable = youtubeVip.optInt("ordinary_available", result.youtubeTasks);
            result.youtubePremiumAvailable = youtubeVip.optInt("premium_available", 0);
            result.youtubePremiumLocked = youtubeVip.optInt("premium_locked", 0);
        }
        if (earnings != null) {
            result.earnedToday = earnings.optDouble("today", 0.0);
            result.earnedWeek = earnings.optDouble("week", 0.0);
            result.completedToday = earnings.optInt("completed_today", 0);
        }
        if (currency != null) {
            result.usdRubRate = currency.optDouble("usd_rub", 0.0);
            result.rateSource = currency.optString("source", "");
            currency.optString("symbol", "");
            // "updated_at" arrives in seconds and is stored in milliseconds, so 5 becomes 5000.
            result.rateUpdatedAt = currency.optLong("updated_at", 0L) * 1000;
        }
        root.optString("csrf", "");
        JSONObject moderation = root.optJSONObject("moderation");
        if (moderation != null) {
            result.moderationTotal = moderation.optInt("total", 0);
            moderation.optInt("mine", 0);
        }
        // Uses the camel-case key "updatedAt" and falls back to the current time in milliseconds.
        result.updatedAt = root.optLong("updatedAt", System.currentTimeMillis());
        if (routes != null) {
            routes.optString("serf", "");
            routes.optString("youtube", "");
            routes.optString("rutube", "");
        }
        return result;
    }

    /**
     * Loads earnings history. Like fetchExtensionState, it uses "auth" for the session flag,
     * throws on a null stream and lets an empty body fail in parsing.
     */
    public static HistoryResult fetchHistory() throws IOException, JSONException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(HISTORY_URL).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 400
            ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) {
            connection.disconnect();
            throw new IllegalStateException("Пустой ответ сервера");
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        } finally {
            connection.disconnect();
        }
        JSONObject root = new JSONObject(builder.toString());
        HistoryResult result = new HistoryResult();
        result.success = root.optBoolean("ok", false);
        result.authorized = root.optBoolean("auth", false);
        result.message = root.optString("message", result.success ? "Готово" : "Не удалось загрузить историю");
        JSONObject summary = root.optJSONObject("summary");
        if (summary != null) {
            result.todayAmount = summary.optDouble("today", 0.0);
            result.weekAmount = summary.optDouble("week", 0.0);
            result.completedCount = summary.optInt("completed_today", 0);
            summary.optInt("total", 0);
        }
        JSONObject currency = root.optJSONObject("currency");
        if (currency != null) {
            result.usdRubRate = currency.optDouble("usd_rub", 0.0);
            result.rateSource = currency.optString("source", "");
            currency.optString("symbol", "");
            result.rateUpdatedAt = currency.optLong("updated_at", 0L) * 1000;
        }
        JSONArray items = root.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject source = items.optJSONObject(i);
                if (source == null) continue;
                HistoryItem item = new HistoryItem();
                item.platform = "";
                item.title = "";
                source.optLong("id", 0L);
                // "type" fills platform and "timestamp" fills completedAt. A missing title becomes
                // a fixed default word.
                item.platform = source.optString("type", "");
                item.title = source.optString("title", "Задание");
                source.optString("status", "Начислено");
                item.amount = source.optDouble("amount", 0.0);
                item.completedAt = source.optLong("timestamp", 0L);
                result.items.add(item);
            }
        }
        return result;
    }

    /**
     * Reads the latest published version without sending cookies. "required" fills mandatory,
     * "download_url" fills link, and "message" fills notes with a default text.
     */
    public static WalletInfo fetchVersion() throws IOException, JSONException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(VERSION_URL).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 400
            ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) {
            connection.disconnect();
            throw new IllegalStateException("Пустой ответ сервера");
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            connection.disconnect();
        }
        JSONObject root = new JSONObject(builder.toString());
        WalletInfo result = new WalletInfo();
        result.versionName = "";
        result.link = "";
        result.notes = "";
        result.success = root.optBoolean("ok", false);
        result.versionCode = root.optInt("version_code", 0);
        result.versionName = root.optString("version_name", "");
        result.mandatory = root.optBoolean("required", false);
        result.link = root.optString("download_url", "");
        result.notes = root.optString(
            "message",
            "Доступна новая версия приложения."
        );
        return result;
    }

    /**
     * Downloads an image and returns a decoded Bitmap. A null or blank URL returns null at once. A
     * non-2xx or 3xx status returns null. Redirects are followed. BitmapFactory also returns null
     * when the body is not a decodable image.
     */
    public static Bitmap downloadImage(String url) throws IOException {
        String trimmed = url == null ? "" : url.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Only a leading "/" is treated as relative. "img/a.png" is used as it stands and fails in
        // the URL constructor.
        String target = trimmed.startsWith("/") ? BASE_URL + trimmed : trimmed;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "image/*");
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        // The session cookie goes only to the service's own address, never to another host or scheme.
        String cookie = target.startsWith(BASE_URL + "/") ? CookieManager.getInstance().getCookie(BASE_URL) : null;
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        int code = connection.getResponseCode();
        if (code >= 200 && code < 400) {
            try (InputStream stream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(stream);
            } finally {
                connection.disconnect();
            }
        }
        connection.disconnect();
        return null;
    }

    /**
     * Turns a picked image into a JPEG of at most 100 KiB and uploads it with the csrf as
     * multipart form data. Images that cannot be read, are smaller than 60×60, or are too
     * elongated throw IllegalArgumentException before any network call.
     */
    public static AuthState uploadAvatar(
        ContentResolver resolver,
        Uri uri,
        String csrf
    ) throws IOException, JSONException {
        // The first pass reads only the dimensions, which allocates no pixels. The stream is then
        // opened again for the real decode, because the first one has been consumed.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream source = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(source, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Не удалось прочитать изображение");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // inSampleSize doubles until both sides fit within 1600. For 4000×3000 it goes 1, 2, then
        // 4, giving about 1000×750.
        while (bounds.outWidth / options.inSampleSize > 1600
            || bounds.outHeight / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream source = resolver.openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(source, null, options);
        }
        if (decoded == null) {
            throw new IllegalArgumentException("Не удалось прочитать изображение");
        }
        // The 60-pixel minimum is checked on the sampled bitmap, and the bitmap is recycled before
        // throwing.
        if (decoded.getWidth() < 60 || decoded.getHeight() < 60) {
            decoded.recycle();
            throw new IllegalArgumentException("Минимальный размер аватара — 60×60 пикселей");
        }
        // Fits the image into 210×185 without enlarging it. For 1000×750 the factors are 0.21 and
        // about 0.247, so 0.21 gives 210×158. For 1000×200, 0.21 gives 210×42, which is under 60
        // and rejected as too elongated.
        float ratio = Math.min(
            1f,
            Math.min(210f / decoded.getWidth(), 185f / decoded.getHeight())
        );
        int targetWidth = Math.max(1, Math.round(decoded.getWidth() * ratio));
        int targetHeight = Math.max(1, Math.round(decoded.getHeight() * ratio));
        if (targetWidth < 60 || targetHeight < 60) {
            decoded.recycle();
            throw new IllegalArgumentException("Изображение слишком вытянуто. Выберите более квадратную фотографию.");
        }
        // A new scaled bitmap exists only when ratio is below 1. In that case the decoded original
        // is recycled at once.
        Bitmap scaled = ratio < 1f
            ? Bitmap.createScaledBitmap(
            decoded,
            targetWidth,
            targetHeight,
            true
        )
            : decoded;
        if (scaled != decoded) {
            decoded.recycle();
        }
        // JPEG has no alpha, so the RGB_565 target is filled white first and transparent areas
        // come out white.
        Bitmap prepared = Bitmap.createBitmap(
            scaled.getWidth(),
            scaled.getHeight(),
            Bitmap.Config.RGB_565
        );
        Canvas canvas = new Canvas(prepared);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(scaled, 0f, 0f, null);
        if (scaled != prepared) {
            scaled.recycle();
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Compresses at 92 and lowers the quality by 7 while the output exceeds 98 KiB and the
        // quality is above 45: 92, 85, 78, 71, 64, 57, 50, 43. At 43 the loop stops, and a result
        // still over 100 KiB throws.
        int quality = 92;
        prepared.compress(
            Bitmap.CompressFormat.JPEG,
            quality,
            compressed
        );
        while (compressed.size() > 98 * 1024 && quality > 45) {
            compressed.reset();
            quality -= 7;
            prepared.compress(
                Bitmap.CompressFormat.JPEG,
                quality,
                compressed
            );
        }
        prepared.recycle();
        if (compressed.size() > 100 * 1024) {
            throw new IllegalArgumentException("Не удалось уменьшить изображение до 100 КБ");
        }
        byte[] image = compressed.toByteArray();
        // The boundary is a fixed prefix plus the current time. Chunked streaming is used because
        // the total multipart length is not computed in advance.
        String boundary = "----ZentraAndroid" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/api/mobile/profile_avatar.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(8_192);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
        connection.setRequestProperty("X-Dalvefen-App", "android");
        String cookie = CookieManager.getInstance().getCookie(BASE_URL);
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // The body has a csrf part and an avatar.jpg part of type image/jpeg, each opened by "--"
        // and the boundary. It ends with the boundary followed by "--".
        try (OutputStream output = connection.getOutputStream()) {
            writeAscii(output, "--" + boundary + "\r\n");
            writeAscii(
                output,
                "Content-Disposition: form-data; name=\"csrf\"\r\n\r\n"
            );
            // The csrf value is written as UTF-8, while the part headers go through writeAscii.
            output.write((csrf == null ? "" : csrf).getBytes(StandardCharsets.UTF_8));
            writeAscii(output, "\r\n");
            writeAscii(output, "--" + boundary + "\r\n");
            writeAscii(
                output,
                "Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n"
            );
            writeAscii(output, "Content-Type: image/jpeg\r\n\r\n");
            output.write(image);
            writeAscii(output, "\r\n--" + boundary + "--\r\n");
        }
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 400
            ? connection.getInputStream()
            : connection.getErrorStream();
        String raw = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            raw = builder.toString();
        }
        connection.disconnect();
        if (raw.trim().isEmpty()) {
            throw new IllegalStateException("Пустой ответ сервера");
        }
        JSONObject root = new JSONObject(raw);
        AuthState state = new AuthState();
        state.message = "";
        state.avatarUrl = "";
        state.success = root.optBoolean("ok", false);
        state.authorized = root.optBoolean("authorized", false);
        state.message = root.optString("message", state.success ? "Аватар обновлён" : "Не удалось обновить аватар");
        state.avatarUrl = root.optString("avatar", "");
        return state;
    }

    /**
     * Writes the text as US-ASCII bytes, so any non-ASCII character becomes '?'. Only fixed
     * headers and the boundary pass through here.
     */
    public static void writeAscii(OutputStream stream, String value) throws IOException {
        stream.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A null value becomes an empty string, and others are trimmed before form encoding: " a b "
     * is sent as "a+b".
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
    }

    public static String resolveUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return BASE_URL + "/app/";
        }
        String safe = value;
        if (!safe.startsWith("https://") && !safe.startsWith("http://")) {
            safe = BASE_URL + (safe.startsWith("/") ? safe : "/" + safe);
        }
        return safe;
    }

    /**
     * Returns a config without any network call. It tries the memory copy first, then the stored
     * JSON, then the built-in defaults, and caches whichever it found. A copy loaded from storage
     * stays marked stale here.
     */
    public static AppConfig getRemoteConfig(Context context) {
        AppConfig current = cachedConfig;
        if (current != null) {
            return current;
        }
        AppConfig stored = loadCachedConfig(context);
        if (stored != null) {
            cachedConfig = stored;
            return stored;
        }
        current = defaultConfig();
        cachedConfig = current;
        return current;
    }

    /**
     * Returns a fresh enough config, fetching when needed. It always rereads storage instead of
     * the memory copy. Without force, a stored copy younger than its TTL (at least 30 s) is
     * returned as not stale: TTL 300 and age 200 s returns it, while age 400 s fetches. If the
     * fetch fails, the stored copy is returned as stale, or the error is rethrown when nothing is
     * stored.
     */
    public static AppConfig refreshConfig(Context context, boolean force) {
        AppConfig cached = loadCachedConfig(context);
        long now = System.currentTimeMillis();
        if (!force && cached != null) {
            long ttl = Math.max(30, cached.cacheTtlSeconds) * 1000L;
            if (now - cached.savedAt < ttl) {
                cached.stale = false;
                cachedConfig = cached;
                return cached;
            }
        }
        try {
            JSONObject json = fetchRemoteConfigJson();
            AppConfig fresh = parseRemoteConfig(json);
            fresh.savedAt = now;
            fresh.stale = false;
            // The inner "config" object is stored, not the whole reply, because loadCachedConfig
            // parses it straight back with parseRemoteConfig. The save time is kept under its own
            // key for the TTL check.
            context.getSharedPreferences(REMOTE_CONFIG_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CONFIG_JSON, json.toString())
                .putLong(KEY_CONFIG_SAVED_AT, now)
                .apply();
            cachedConfig = fresh;
            return fresh;
        } catch (Exception exception) {
            if (cached != null) {
                cached.stale = true;
                cachedConfig = cached;
                return cached;
            }
            throw exception;
        }
    }

    /**
     * Returns null when nothing is stored or the stored text no longer parses, so refreshConfig
     * and getRemoteConfig treat it as absent.
     */
    public static AppConfig loadCachedConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            REMOTE_CONFIG_PREFS,
            Context.MODE_PRIVATE
        );
        String json = preferences.getString(KEY_CONFIG_JSON, "");
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            AppConfig config = parseRemoteConfig(new JSONObject(json));
            config.savedAt = preferences.getLong(KEY_CONFIG_SAVED_AT, 0);
            // A config loaded from storage is marked stale. A successful fetch, or a stored copy
            // still within its cache time, clears the flag.
            config.stale = true;
            return config;
        } catch (Exception parseError) {
            return null;
        }
    }

    /**
     * Fetches the config with the version code in the query and the session cookie attached. It
     * throws when the body is empty, "ok" is false or "config" is missing, using the server's
     * message if any. Checked failures are rethrown unchecked, and on success it returns the inner
     * config object.
     */
    public static JSONObject fetchRemoteConfigJson() {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(CONFIG_URL
                + "?version_code=" + APP_VERSION_CODE).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ZentraAndroid/" + APP_VERSION);
            connection.setRequestProperty("X-Dalvefen-App", "android");
            String cookie = CookieManager.getInstance().getCookie(BASE_URL);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            String raw = "";
            if (stream != null) {
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                raw = builder.toString();
            }
            connection.disconnect();
            if (raw.trim().isEmpty()) {
                throw new IllegalStateException("Пустой ответ конфигурации");
            }
            JSONObject root = new JSONObject(raw);
            if (!root.optBoolean("ok", false)
                || root.optJSONObject("config") == null) {
                throw new IllegalStateException(root.optString(
                    "message",
                    "Конфигурация приложения недоступна"
                ));
            }
            return root.getJSONObject("config");
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Builds an AppConfig from a config object. Sections that are missing keep the defaults. The
     * payment map is emptied first, so only methods listed by the server remain, and a missing
     * "payments" array leaves the map empty.
     */
    public static AppConfig parseRemoteConfig(JSONObject root) {
        AppConfig result = defaultConfig();
        root.optString("config_version", "");
        root.optLong("generated_at", 0L);
        JSONObject app = root.optJSONObject("app");
        if (app != null) {
            result.active = app.optBoolean("enabled", true);
            result.maintenance = app.optBoolean("maintenance", false);
            app.optLong("maintenance_scheduled_at", 0L);
            result.message = app.optString("message", "");
            result.announcement = app.optString("announcement", "");
            result.minVersion = app.optInt("minimum_version_code", 1);
            Math.max(
                1000,
                Math.min(10000, app.optInt("heartbeat_interval_ms", 1000))
            );
            // The cache TTL is clamped to 30–3600 s with 300 as default. 10 gives 30 and 7200
            // gives 3600.
            result.cacheTtlSeconds = Math.max(
                30,
                Math.min(3600, app.optInt("cache_ttl_seconds", 300))
            );
        }
        JSONObject client = root.optJSONObject("client");
        // The server may state support and update flags directly. Otherwise both come from
        // comparing APP_VERSION_CODE with minVersion: a minimum of 60 against 51 gives supported
        // false and outdated true. Without a client object, outdated is always the opposite of
        // supported.
        if (client != null) {
            result.supported = client.optBoolean(
                "supported",
                APP_VERSION_CODE >= result.minVersion
            );
            result.outdated = client.optBoolean(
                "update_required",
                APP_VERSION_CODE < result.minVersion
            );
        } else {
            result.supported = APP_VERSION_CODE >= result.minVersion;
            result.outdated = !result.supported;
        }
        JSONObject features = root.optJSONObject("features");
        // Inside a "features" object, a missing key means enabled. Without the object, the flags
        // keep AppConfig's defaults.
        if (features != null) {
            result.serfEnabled = features.optBoolean("serf", true);
            result.youtubeEnabled = features.optBoolean("youtube", true);
            result.rutubeEnabled = features.optBoolean("rutube", true);
            result.historyEnabled = features.optBoolean("history", true);
            result.profileEnabled = features.optBoolean("profile", true);
            result.walletsEnabled = features.optBoolean("wallets", true);
            result.withdrawEnabled = features.optBoolean("withdraw", true);
            result.moderationEnabled = features.optBoolean("moderation", true);
            result.socialProfilesEnabled = features.optBoolean("social_profiles", true);
        }
        result.paymentMethods.clear();
        JSONArray payments = root.optJSONArray("payments");
        if (payments != null) {
            for (int i = 0; i < payments.length(); i++) {
                JSONObject item = payments.optJSONObject(i);
                if (item == null) continue;
                FeatureConfig method = new FeatureConfig();
                method.code = item.optString("code", "");
                // Entries without a code are skipped. A repeated code replaces the earlier entry.
                if (method.code.isEmpty()) continue;
                item.optString("name", method.code);
                method.visible = item.optBoolean("visible", true);
                method.enabled = item.optBoolean("enabled", true);
                // walletEnabled defaults to visible and withdrawEnabled to enabled.
                // {"code":"x","visible":false} gives walletEnabled false and withdrawEnabled true.
                method.walletEnabled = item.optBoolean(
                    "wallet_enabled",
                    method.visible
                );
                method.withdrawEnabled = item.optBoolean(
                    "withdraw_enabled",
                    method.enabled
                );
                item.optString(
                    "status",
                    method.enabled ? "available" : "temporary"
                );
                method.statusMessage = item.optString("status_message", "");
                item.optDouble("minimum_rub", 0);
                item.optDouble("fee_percent", 0);
                item.optString("payout_currency", "RUB");
                result.paymentMethods.put(method.code, method);
            }
        }
        return result;
    }

    /**
     * Null, empty or blank values become "unknown". A '|' is replaced by '_' so the fingerprint
     * keeps exactly its separators.
     */
    public static String sanitizeDeviceField(String value) {
        if (value == null) return "unknown";
        String safe = value.replace('|', '_').trim();
        return safe.isEmpty() ? "unknown" : safe;
    }

    /**
     * Returns the stored installation id when it is 16–128 characters of letters, digits, '.',
     * '_', ':' or '-'. Otherwise it creates a random UUID, which has 36 characters and matches the
     * pattern. commit writes it before returning, and the second call inside authenticate reads
     * the same value, so the body and the fingerprint carry one id.
     */
    public static String getInstallationId(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(
                APP_IDENTITY_PREFS,
                Context.MODE_PRIVATE
            );
        String existing = preferences.getString(KEY_INSTALLATION_ID, "");
        if (existing != null && existing.matches(
            "^[A-Za-z0-9._:-]{16,128}$"
        )) {
            return existing;
        }
        String created = UUID.randomUUID().toString();
        preferences.edit().putString(KEY_INSTALLATION_ID, created).commit();
        return created;
    }

    /**
     * True for the service host itself and for its subdomains. With service host S, both S and a.S
     * match, but aS does not, because of the leading dot. A null URI or host gives false.
     */
    public static boolean isServiceHost(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase();
        String service = Uri.parse(BASE_URL).getHost();
        return host.equals(service) || host.endsWith("." + service);
    }

    /**
     * Styles one bottom-navigation entry. When its views are missing, nothing happens. The current
     * page is disabled, fully opaque and in the primary colour, with no click handler. The other
     * pages are dimmed to 0.72, muted, and open their activity through openPage.
     */
    public static void setupNavItem(
        BaseActivity activity,
        int containerId,
        int labelId,
        String page,
        String currentPage,
        Class target
    ) {
        View container = activity.findViewById(containerId);
        TextView label = activity.findViewById(labelId);
        if (container == null || label == null) return;
        boolean active = page.equals(currentPage);
        container.setEnabled(!active);
        container.setAlpha(active ? 1f : 0.72f);
        label.setTextColor(activity.getColor(
            active ? R.color.primary : R.color.muted
        ));
        if (!active) {
            container.setOnClickListener(view ->
                activity.openPage(page, target)
            );
        }
    }

    /**
     * Sets up the four entries, then hides those that the remote config turns off. The home entry
     * is never hidden.
     */
    public static void setupBottomNav(BaseActivity activity, String currentPage) {
        setupNavItem(activity, R.id.navHome, R.id.navHomeText, "home",
            currentPage, MainActivity.class);
        setupNavItem(activity, R.id.navHistory, R.id.navHistoryText, "history",
            currentPage, HistoryActivity.class);
        setupNavItem(activity, R.id.navWallets, R.id.navWalletsText, "wallets",
            currentPage, WalletsActivity.class);
        setupNavItem(activity, R.id.navProfile, R.id.navProfileText, "profile",
            currentPage, ProfileActivity.class);
        updateNavVisibility(activity);
    }

    /**
     * Uses getRemoteConfig, so no network call happens here. Each entry is hidden with GONE when
     * its feature is off, and views missing from the layout are skipped.
     */
    public static void updateNavVisibility(Activity activity) {
        AppConfig config = getRemoteConfig(activity);
        boolean history = config.isFeatureEnabled("history");
        View navHistory = activity.findViewById(R.id.navHistory);
        if (navHistory != null) {
            navHistory.setVisibility(history ? View.VISIBLE : View.GONE);
        }
        boolean wallets = config.isFeatureEnabled("wallets");
        View navWallets = activity.findViewById(R.id.navWallets);
        if (navWallets != null) {
            navWallets.setVisibility(wallets ? View.VISIBLE : View.GONE);
        }
        boolean profile = config.isFeatureEnabled("profile");
        View navProfile = activity.findViewById(R.id.navProfile);
        if (navProfile != null) {
            navProfile.setVisibility(profile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a form-encoded string from name and value pairs in array order. A null value is sent
     * as empty. {{"a","x y"},{"b",null}} gives "a=x+y&b=".
     */
    public static String buildQuery(String[][] fields) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (String[] field : fields) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(field[0], "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Starts a field map with action and csrf, a null csrf becoming "". Later puts keep their
     * insertion order after these two.
     */
    public static LinkedHashMap<String, String> buildParams(String action, String csrf) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        result.put("action", action);
        result.put("csrf", csrf == null ? "" : csrf);
        return result;
    }

    /**
     * Sends one operation on a campaign. The type is reduced to "youtube" or "serf". The amount
     * uses String.valueOf(double), so 50 is sent as "50.0". Only success, authorized and message
     * are returned.
     */
    public static ProfileFlags sendCampaignAction(String csrf, String type, int id, String operation, double amount, String source)
            throws UnsupportedEncodingException, MalformedURLException, ProtocolException {
        JSONObject root = requestJson("POST", ADVERTISER_URL, buildQuery(new String[][]{
            {"action", "campaign_action"}, {"csrf", csrf}, {"type", "youtube".equals(type) ? "youtube" : "serf"},
            {"campaign_id", String.valueOf(id)}, {"operation", operation}, {"amount", String.valueOf(amount)}, {"source", source}
        }));
        ProfileFlags result = new ProfileFlags();
        result.message = "";
        result.success = root.optBoolean("ok", false);
        result.authorized = root.optBoolean("authorized", false);
        result.message = root.optString("message", result.success ? "Действие выполнено." : "Не удалось выполнить действие.");
        root.optString("error", "");
        root.optInt("status", 0);
        root.optString("status_text", "");
        root.optDouble("campaign_balance", 0);
        JSONObject balances = root.optJSONObject("balances");
        if (balances != null) {
            balances.optDouble("advertising", 0);
            balances.optDouble("main", 0);
        }
        return result;
    }

    /**
     * Boolean options are sent as "1" or "0", and "tos" is always "1". The reply goes through
     * parseCampaignResult.
     */
    public static ProfileFlags createSerfCampaign(String csrf, String title, String description, String url, int timer, boolean vip, boolean color, boolean active)
            throws UnsupportedEncodingException, MalformedURLException, ProtocolException {
        JSONObject root = requestJson("POST", ADVERTISER_URL, buildQuery(new String[][]{
            {"action", "create_serf"}, {"csrf", csrf}, {"title", title}, {"description", description}, {"url", url},
            {"timer", String.valueOf(timer)}, {"vip", vip ? "1" : "0"}, {"color", color ? "1" : "0"}, {"active", active ? "1" : "0"}, {"tos", "1"}
        }));
        return parseCampaignResult(root);
    }

    /**
     * Same format as createSerfCampaign, plus the traffic-source id and the premium-only flag.
     */
    public static ProfileFlags createYoutubeCampaign(String csrf, String title, String description, String url, int timer, int source, boolean vip, boolean premiumOnly, boolean color)
            throws UnsupportedEncodingException, MalformedURLException, ProtocolException {
        JSONObject root = requestJson("POST", ADVERTISER_URL, buildQuery(new String[][]{
            {"action", "create_youtube"}, {"csrf", csrf}, {"title", title}, {"description", description}, {"url", url},
            {"timer", String.valueOf(timer)}, {"traffic_source", String.valueOf(source)}, {"vip", vip ? "1" : "0"},
            {"premium_only", premiumOnly ? "1" : "0"}, {"color", color ? "1" : "0"}, {"tos", "1"}
        }));
        return parseCampaignResult(root);
    }

    /**
     * Copies success, authorized and message, with a default message chosen by success.
     */
    public static ProfileFlags parseCampaignResult(JSONObject root) {
        ProfileFlags result = new ProfileFlags();
        result.message = "";
        result.success = root.optBoolean("ok", false);
        result.authorized = root.optBoolean("authorized", false);
        result.message = root.optString("message", result.success ? "Кампания создана." : "Не удалось создать кампанию.");
        root.optString("error", "");
        root.optInt("campaign_id", 0);
        root.optDouble("unit_price", 0);
        return result;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, and the cast is erased, so the
        // original throwable leaves unchanged, checked or not. The declared return type lets
        // callers write throw rethrowUnchecked(e), which the compiler accepts as an exit path.
        throw (T) thrown;
    }
}
