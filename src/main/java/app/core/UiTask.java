/*
 * Applies one screen update chosen by the action code. Each case casts the target activity and the
 * payload to the types that code expects, then updates that screen's views, fields, dialogs or
 * navigation from a server result. Cases 7, 13, 21 and 23 instead call ServerApi on the current
 * thread and hand the outcome to runOnUiThread, in 13 and 23 as a new UiTask with a follow-up code
 * (15 or 16, and 24). A caller must pair the action code with the matching activity class and
 * payload type, or the first cast throws ClassCastException. Code 25 opens the withdrawal
 * confirmation dialog, and any unmatched code reaches the withdrawal status handler.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.mobile.HistoryActivity;
import com.dalvefen.mobile.LoginActivity;
import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.NativeAdvertiserFormActivity;
import com.dalvefen.mobile.NativeAdvertiserListActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.R;
import com.dalvefen.mobile.RegisterActivity;
import com.dalvefen.mobile.SocialProfilesActivity;
import com.dalvefen.mobile.TaskActivity;
import com.dalvefen.mobile.WalletsActivity;
import com.dalvefen.mobile.WithdrawActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * All three fields are final and set only in the constructors. run reads them but never reassigns
 * them, so one instance carries one action for one screen.
 */
public final class UiTask implements Runnable {
    /**
     * Selects the switch case in run. Codes 0 to 25 each have their own case, and every other
     * value, negatives included, goes to the default withdrawal handler.
     */
    public final int action;
    /**
     * Cast in run to the concrete activity class for the action, for example HistoryActivity for 0
     * and 1 and MainActivity for 3 to 6.
     */
    public final BaseActivity target;
    /**
     * Its type depends on action: AppConfig for 0, 3, 14 and 20, SessionState for 2, 6, 18 and 19,
     * and an Exception for 12, 16 and 24.
     */
    public final Object payload;

    /**
     * The argument order is target, payload, action, which differs from the field order. The code
     * must match the payload type as listed above.
     */
    public UiTask(BaseActivity target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Every case ends with return, so no case falls through into the next one.
     */
    @Override
    public final void run() {
        // Shared labels. The RuTube label is never translated. The surfing label is translated in
        // history rows but used as is for task titles.
        String rutubeLabel = "RuTube";
        String serfLabel = "Серфинг";
        // Passed to setBusy and setLoading and used to clear status texts.
        String blank = "";

        Object data = payload;
        BaseActivity screen = target;
        switch (action) {
            case 0: {
                HistoryActivity activity = (HistoryActivity) screen;
                AppConfig config = (AppConfig) data;
                // The history load has ended, so the refresh button is enabled again and old rows
                // are removed before the disabled notice is shown.
                activity.loading = false;
                ServerApi.updateNavVisibility(activity);
                activity.refreshButton.setEnabled(true);
                activity.historyList.removeAllViews();
                activity.statusText.setVisibility(View.VISIBLE);

                // isEmpty is called directly, so getStatusMessage must return a non-null string.
                // An empty one falls back to the built-in disabled text, and either text goes
                // through Localizer.translate.
                String message = config.getStatusMessage();
                activity.statusText.setText(Localizer.translate(activity, message.isEmpty() ? "История отключена администратором." : message));
                activity.emptyState.setVisibility(View.VISIBLE);
                return;
            }
            case 1: {
                HistoryActivity activity = (HistoryActivity) screen;
                HistoryResult result = (HistoryResult) data;
                activity.loading = false;
                ServerApi.updateNavVisibility(activity);
                activity.refreshButton.setEnabled(true);
                // The checks run in a fixed order: not authorized first, then not successful, and
                // only then are the rate, totals and rows applied. Both early exits clear the list
                // and show the empty state with a message.
                boolean authorized = result.authorized;
                ArrayList items = result.items;

                if (!authorized) {
                    activity.statusText.setVisibility(View.VISIBLE);
                    activity.statusText.setText(Localizer.translate(activity, "Сессия завершена. Войдите в аккаунт заново."));
                    activity.historyList.removeAllViews();
                    activity.emptyState.setVisibility(View.VISIBLE);
                    return;
                }

                if (!result.success) {
                    activity.statusText.setVisibility(View.VISIBLE);
                    activity.statusText.setText(Localizer.translate(activity, result.message));
                    activity.historyList.removeAllViews();
                    activity.emptyState.setVisibility(View.VISIBLE);
                    return;
                }
                // The rate is stored with its source and update time only on a successful,
                // authorized load, before any totals or rows are drawn.
                ServerApi.saveUsdRubRate(activity, result.usdRubRate, result.rateSource, result.rateUpdatedAt);
                activity.todayValue.setText(ServerApi.formatMoney(activity, result.todayAmount));
                activity.weekValue.setText(ServerApi.formatMoney(activity, result.weekAmount));
                activity.completedValue.setText(String.valueOf(result.completedCount));
                activity.historyList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(activity);
                // One formatter is built per result and reused for every row. It prints
                // day.month.year, a middle dot, then hours:minutes in the locale Localizer
                // returns.
                DateFormat format = new SimpleDateFormat("dd.MM.yyyy · HH:mm", Localizer.getLocale(activity));
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    HistoryItem item = (HistoryItem) iterator.next();
                    // attachToRoot is false, so inflate returns the row without attaching it. The
                    // row is added to historyList explicitly at the end of the loop.
                    View itemView = inflater.inflate(R.layout.item_history, activity.historyList, false);
                    ImageView icon = itemView.findViewById(R.id.historyIcon);
                    TextView title = itemView.findViewById(R.id.historyTitle);
                    TextView meta = itemView.findViewById(R.id.historyMeta);
                    TextView amount = itemView.findViewById(R.id.historyAmount);
                    // Because equals is called on the literal, a null platform does not throw and
                    // gets the globe icon like any unknown platform.
                    if ("youtube".equals(item.platform)) {
                        icon.setImageResource(R.drawable.ic_play);
                    } else if ("rutube".equals(item.platform)) {
                        icon.setImageResource(R.drawable.ic_rutube);
                    } else {
                        icon.setImageResource(R.drawable.ic_globe);
                    }
                    // For the date, completedAt is cast to long before the multiplication by 1000.
                    // For example, 1700000000 seconds times 1000 overflows int but fits in long. A
                    // zero or negative value shows the translated "date not given" text.
                    title.setText(item.title);

                    // completedAt is in seconds
                    String dateText = item.completedAt > 0 ? format.format(new Date(((long) item.completedAt) * 1000)) : Localizer.translate(activity, "Дата не указана");
                    // The type label is chosen apart from the icon: a fixed YouTube name, the
                    // untranslated RuTube label, or the translated surfing label for everything
                    // else.
                    String type = item.platform;
                    if ("youtube".equals(type)) {
                        type = "YouTube";
                    } else if ("rutube".equals(type)) {
                        type = rutubeLabel;
                    } else {
                        type = Localizer.translate(activity, serfLabel);
                    }

                    meta.setText(type + " · " + dateText);
                    // Each amount gets a leading "+" before the text from formatMoney.
                    amount.setText("+" + ServerApi.formatMoney(activity, item.amount));
                    activity.historyList.addView(itemView);
                }
                // An empty list shows both the empty state and a "no tasks yet" text. Otherwise
                // both are hidden and the text is cleared.
                boolean isEmpty = items.isEmpty();
                activity.emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                activity.statusText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                activity.statusText.setText(isEmpty ? Localizer.translate(activity, "Выполненных заданий пока нет.") : blank);
                return;
            }
            case 2: {
                LoginActivity activity = (LoginActivity) screen;
                SessionState state = (SessionState) data;
                // The form is re-enabled with the translated server message whatever the outcome,
                // so a failed login leaves that message on screen.
                activity.setBusy(Localizer.translate(activity, state.message), false);
                // The session is stored and the screen closed only when both success and authorized
                // are set. Otherwise the form just re-enables with the message.
                if (state.success && state.authorized) {
                    // The logged-in flag is written through the application context before
                    // RESULT_OK and finish report success to the caller.
                    AuthPrefs.setLoggedIn(activity.getApplicationContext(), true);
                    Toast.makeText(activity, Localizer.translate(activity, "Вход выполнен"), Toast.LENGTH_SHORT).show();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) screen;
                AppConfig config = (AppConfig) data;
                // The config is kept in access. Case 5 later reads access.supported from it, so
                // that case needs this field to be non-null.
                activity.busy = false;
                activity.access = config;
                ServerApi.updateNavVisibility(activity);
                activity.setActionsEnabled(true);
                String serverMessage = activity.access.getStatusMessage();
                // serverMessage keeps the raw value. The third showStatus argument is then true
                // only when the server sent its own text, and false for the built-in connection
                // message.
                String message = serverMessage;
                if (message.isEmpty()) {
                    message = "Не удалось подключиться к серверу. Нажмите обновить.";
                }
                activity.showStatus(message, true, !serverMessage.isEmpty());
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) screen;
                ProfileState state = (ProfileState) data;
                // The status line is hidden only when the screen is idle, state is the same object
                // as userProfile (a reference comparison, not equals), and canRetry is false. In
                // every other case the status is left as it is.
                if (!activity.busy && activity.userProfile == state && !activity.canRetry) {
                    activity.canRetry = false;
                    activity.statusView.setVisibility(View.GONE);
                    activity.statusView.setText(blank);
                }
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) screen;
                WalletInfo update = (WalletInfo) data;

                // No dialog is shown when the check failed or the versionCode is APP_VERSION_CODE or lower.
                if (!update.success || update.versionCode <= ServerApi.APP_VERSION_CODE)
                    return;

                // The update is forced when the server marks it mandatory or the current config
                // says this version is not supported. For example, mandatory false with supported
                // false still gives required true.
                boolean required = update.mandatory || !activity.access.supported;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(Localizer.translate(activity, "Доступно обновление ") + update.versionName)
                        .setMessage(Localizer.translate(activity, update.notes))
                        .setPositiveButton(Localizer.translate(activity, "Обновить"), new ChoiceClickListener(activity, update, 1));
                if (!required) {
                    // Only an optional update gets the "Later" button, which has a null listener,
                    // so tapping it just dismisses the dialog.
                    builder.setNegativeButton(Localizer.translate(activity, "Позже"), null);
                }
                Dialog dialog = builder.create();
                // Both flags are the inverse of required. A forced update therefore cannot be
                // closed with back or an outside tap, and only the update button remains.
                dialog.setCancelable(!required);
                dialog.setCanceledOnTouchOutside(!required);
                dialog.show();
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) screen;
                SessionState state = (SessionState) data;
                // This is a logout reply. Busy is cleared and actions are re-enabled before the
                // outcome is checked, so the screen is usable again on both paths.
                activity.busy = false;
                activity.setActionsEnabled(true);
                // success means logout succeeded. An unauthorized ProfileState is bound to clear the
                // signed-in UI.
                if (state.success) {
                    // A new ProfileState is built rather than changing the current one, because
                    // case 4 compares userProfile by reference.
                    ProfileState signedOut = new ProfileState();
                    signedOut.authorized = false;
                    activity.bindProfile(signedOut);
                    Toast.makeText(activity, Localizer.translate(activity, "Вы вышли из аккаунта"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // On failure the server message is passed to showStatus without translation,
                // marked as an error, with the third flag false.
                activity.showStatus(state.message, true, false);
                return;
            }
            case 7: {
                ModerationActivity activity = (ModerationActivity) screen;
                String url = (String) data;
                try {
                    // fetchModerationList is called on the current thread. Its list, or any
                    // exception it throws, is handed to the UI thread with code 1 of the matching
                    // runnable class.
                    ListSettings list = ServerApi.fetchModerationList(url);
                    activity.runOnUiThread(new ModerationUiRunnable(activity, list, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new ModerationErrorTask(activity, e, 1));
                }
                return;
            }
            case 8: {
                ModerationActivity activity = (ModerationActivity) screen;
                BaseSettings settings = (BaseSettings) data;
                // Both moderator and success must be true. csrf and webUrl are stored before
                // loadQueue, which is called last so they are already in place when it runs.
                if (settings.moderator && settings.success) {
                    activity.csrf = settings.csrf;
                    activity.moderPath = settings.webUrl;
                    activity.showCounters(settings);
                    activity.setBusy(blank, false);
                    activity.loadQueue();
                } else {
                    String errorMessage = settings.message;
                    // The message is assumed non-null. An empty one is replaced by the built-in
                    // "not enough rights" text.
                    if (errorMessage.isEmpty()) {
                        errorMessage = "Недостаточно прав для модерации.";
                    }
                    activity.setBusy(errorMessage, false);
                }
                return;
            }
            case 9: {
                NativeAdvertiserFormActivity activity = (NativeAdvertiserFormActivity) screen;
                SearchFilter searchFilter = (SearchFilter) data;
                // The filter is stored on the screen before success is checked, so a failed reply
                // replaces the previous one too.
                activity.searchFilter = searchFilter;
                if (searchFilter.success) {
                    activity.balanceValue.setText(ServerApi.formatRate(searchFilter.advertisingBalance) + " ₽");
                    // YouTube mode lists youtubeTariffs, any other mode lists serfTariffs. Every entry
                    // is cast to ViewTariff below, so both lists must hold ViewTariff objects.
                    List items = "youtube".equals(activity.mode) ? searchFilter.youtubeTariffs : searchFilter.serfTariffs;
                    // ArrayAdapter labels each spinner row with the entry's toString.
                    ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.item_spinner, items);
                    adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
                    activity.timerSpinner.setAdapter(adapter);
                    // preselect the 20-second tariff
                    for (int i = 0; i < items.size(); i++) {
                        // If no tariff lasts 20 seconds, the loop finds nothing and the spinner
                        // keeps the selection its new adapter gave it.
                        if (((ViewTariff) items.get(i)).seconds == 20) {
                            activity.timerSpinner.setSelection(i);
                            break;
                        }
                    }
                    if ("youtube".equals(activity.mode)) {
                        // The VIP option is shown and enabled only when premiumEnabled is set.
                        activity.premiumBlock.setVisibility(searchFilter.premiumEnabled ? View.VISIBLE : View.GONE);
                        // The switch is enabled under the same condition that shows its block. Its
                        // label ends with the multiplier from formatRate.
                        activity.premiumSwitch.setEnabled(searchFilter.premiumEnabled);
                        activity.premiumSwitch.setText(Localizer.translate(activity, "Только VIP-пользователям · тариф ×") + ServerApi.formatRate(searchFilter.premiumPriceMultiplier));
                        // Traffic sources are offered only in YouTube mode. In other modes
                        // trafficSpinner keeps whatever adapter it already had.
                        ArrayAdapter trafficAdapter = new ArrayAdapter(activity, R.layout.item_spinner, searchFilter.trafficSources);
                        trafficAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
                        activity.trafficSpinner.setAdapter(trafficAdapter);
                    }
                    // The submit button is reset and the price recomputed only after both spinners
                    // are filled, so updatePrice sees the new tariff selection.
                    activity.setSubmitState(Localizer.translate(activity, "Создать кампанию"), false);
                    activity.updatePrice();
                } else {
                    Toast.makeText(activity, searchFilter.message, Toast.LENGTH_LONG).show();
                    // Failure always shows a toast. The screen closes only when authorized is false.
                    if (!searchFilter.authorized) {
                        activity.finish();
                    }
                }
                return;
            }
            case 10: {
                NativeAdvertiserFormActivity activity = (NativeAdvertiserFormActivity) screen;
                ProfileFlags response = (ProfileFlags) data;
                activity.setSubmitState(Localizer.translate(activity, "Создать кампанию"), false);
                Toast.makeText(activity, response.message, Toast.LENGTH_LONG).show();
                // A toast with the server message is always shown. The form closes on success and
                // also when the session is no longer authorized, so only a failure while still
                // authorized keeps the form open for another try.
                if (response.success) {
                    activity.finish();
                } else if (!response.authorized) {
                    activity.finish();
                }
                return;
            }
            case 11: {
                NativeAdvertiserListActivity activity = (NativeAdvertiserListActivity) screen;
                CampaignInfo info = (CampaignInfo) data;
                // Loading ends and old rows are removed before the outcome is checked, so neither
                // failure nor an empty list leaves stale campaigns on screen.
                activity.setLoading(false);
                activity.itemsContainer.removeAllViews();
                boolean active = info.success;
                ArrayList history = info.items;
                // On a failed load, the server message, or a fallback, is shown. The screen closes
                // unless authorized is set.
                if (!active) {
                    // TextUtils.isEmpty covers both a null and an empty message before the
                    // fallback text is used.
                    activity.emptyText.setVisibility(View.VISIBLE);
                    String emptyMessage = info.message;
                    if (TextUtils.isEmpty(emptyMessage)) {
                        emptyMessage = Localizer.translate(activity, "Не удалось загрузить кампании.");
                    }
                    activity.emptyText.setText(emptyMessage);
                    if (!info.authorized) {
                        activity.finish();
                    }
                    return;
                }
                // These values are written only after a successful load. The failure branch
                // returned above and leaves the previous values in place.
                activity.token = info.csrf;
                activity.advertisingBalance = info.advertisingBalance;
                activity.mainBalance = info.mainBalance;
                activity.minTopup = info.minTopup;
                // The balances above are stored even when the list is empty.
                if (history.isEmpty()) {
                    activity.emptyText.setVisibility(View.VISIBLE);
                    // The empty-list text depends on mode: YouTube mode says there are no
                    // campaigns, and any other mode says there are no surfing links.
                    String emptyMessage = "youtube".equals(activity.mode) ? Localizer.translate(activity, "YouTube-кампаний пока нет.") : Localizer.translate(activity, "Ссылок в серфинге пока нет.");
                    activity.emptyText.setText(emptyMessage);
                    return;
                }
                activity.emptyText.setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(activity);
                Iterator iterator = history.iterator();
                while (iterator.hasNext()) {
                    CampaignItem item = (CampaignItem) iterator.next();
                    View itemView = inflater.inflate(R.layout.item_native_advertiser_campaign, activity.itemsContainer, false);
                    TextView title = itemView.findViewById(R.id.campaignTitle);
                    TextView status = itemView.findViewById(R.id.campaignStatus);
                    TextView url = itemView.findViewById(R.id.campaignUrl);
                    TextView meta = itemView.findViewById(R.id.campaignMeta);
                    TextView balance = itemView.findViewById(R.id.campaignBalance);
                    TextView hint = itemView.findViewById(R.id.actionHint);
                    Button moderateButton = itemView.findViewById(R.id.moderateButton);
                    Button toggleButton = itemView.findViewById(R.id.toggleButton);
                    Button topupButton = itemView.findViewById(R.id.topupButton);
                    title.setText(item.title);
                    status.setText(item.statusText);
                    url.setText(item.url);
                    StringBuilder metaText = new StringBuilder();
                    // The parts are appended in a fixed order: seconds, price per view, then VIP
                    // and priority when flagged, then the date when createdAt is positive.
                    metaText.append(item.seconds).append(Localizer.translate(activity, " сек.")).append(" · ").append(ServerApi.formatRate(item.viewPrice)).append(Localizer.translate(activity, " ₽/просмотр"));
                    if (item.vip) {
                        metaText.append(Localizer.translate(activity, " · VIP ×2"));
                    }
                    if (item.priority) {
                        metaText.append(Localizer.translate(activity, " · Приоритет"));
                    }
                    if (item.createdAt > 0) {
                        // A new formatter is made for each row and uses the device's default
                        // locale, not the one from Localizer. createdAt is in seconds and is cast
                        // to long before the multiplication by 1000.
                        String dateText = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(((long) item.createdAt) * 1000));
                        metaText.append(" · ").append(dateText);
                    }
                    meta.setText(metaText.toString());
                    balance.setText(Localizer.translate(activity, "Бюджет: ") + ServerApi.formatRate(item.budget) + " ₽");
                    // Each button shows only when its flag is set, yet all three get listeners.
                    // ActionListener codes 0, 1 and 2 mean moderate, toggle and top-up, and each
                    // listener also gets the item and its row view.
                    moderateButton.setVisibility(item.canModerate ? View.VISIBLE : View.GONE);
                    toggleButton.setVisibility(item.canToggle ? View.VISIBLE : View.GONE);
                    topupButton.setVisibility(item.canTopUp ? View.VISIBLE : View.GONE);
                    if (item.canToggle) {
                        // A null or empty toggleLabel falls back to the built-in "Start" label
                        // before translation.
                        String buttonText = item.toggleLabel;
                        if (TextUtils.isEmpty(buttonText)) {
                            buttonText = "Запустить";
                        }
                        toggleButton.setText(Localizer.translate(activity, buttonText));
                    }
                    moderateButton.setOnClickListener(new ActionListener(activity, item, itemView, 0));
                    toggleButton.setOnClickListener(new ActionListener(activity, item, itemView, 1));
                    topupButton.setOnClickListener(new ActionListener(activity, item, itemView, 2));
                    // serf links and video campaigns use different status codes
                    String hintText;
                    // canModerate takes precedence over any status. For serf items, codes 3, 4 and
                    // 5 choose the checking, rejected and blocked hints. For other items, codes 0,
                    // 4 and 3 choose them.
                    if (item.canModerate) {
                        hintText = "Кампания создана. Отправьте её на модерацию.";
                    } else if ("serf".equals(item.type)) {
                        if (item.statusCode == 3) {
                            hintText = "Ссылка проверяется модератором.";
                        } else if (item.statusCode == 4) {
                            hintText = "Ссылка отклонена. Исправьте данные и отправьте повторно.";
                        } else if (item.statusCode == 5) {
                            hintText = "Ссылка заблокирована администратором.";
                        } else if (item.canTopUp && item.budget < item.viewPrice) {
                            hintText = "Для запуска пополните бюджет минимум на один просмотр.";
                        } else {
                            hintText = "";
                        }
                    } else if (item.statusCode == 0) {
                        hintText = "Кампания проверяется модератором.";
                    } else if (item.statusCode == 4) {
                        hintText = "Кампания отклонена. Исправьте данные и отправьте повторно.";
                    } else if (item.statusCode == 3) {
                        hintText = "Кампания заблокирована администратором.";
                    } else if (item.canTopUp && item.budget < item.viewPrice) {
                        hintText = "Для запуска пополните бюджет минимум на один просмотр.";
                    } else {
                        hintText = "";
                    }
                    // An empty hint hides the line, so only rows with something to say show it.
                    if (TextUtils.isEmpty(hintText)) {
                        hint.setVisibility(View.GONE);
                    } else {
                        hint.setVisibility(View.VISIBLE);
                        hint.setText(Localizer.translate(activity, hintText));
                    }
                    activity.itemsContainer.addView(itemView);
                }
                return;
            }
            case 12: {
                NativeAdvertiserListActivity activity = (NativeAdvertiserListActivity) screen;
                // Shows the generic load failure in emptyText and a long toast with the
                // exception's message. Unlike case 11, it does not close the screen.
                Throwable error = (Exception) data;
                activity.setLoading(false);
                activity.emptyText.setVisibility(View.VISIBLE);
                activity.emptyText.setText(Localizer.translate(activity, "Не удалось загрузить кампании."));
                Toast.makeText(activity, Localizer.translate(activity, "Ошибка соединения: ") + error.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            case 13: {
                ProfileActivity activity = (ProfileActivity) screen;
                Uri uri = (Uri) data;
                try {
                    // The avatar is uploaded with the stored csrf. The reply is posted back as
                    // code 15, and any exception as code 16.
                    AuthState state = ServerApi.uploadAvatar(activity.getContentResolver(), uri, activity.csrf);
                    activity.runOnUiThread(new UiTask(activity, state, 15));
                } catch (Exception e) {
                    activity.runOnUiThread(new UiTask(activity, e, 16));
                }
                return;
            }
            case 14: {
                ProfileActivity activity = (ProfileActivity) screen;
                AppConfig config = (AppConfig) data;
                // The section is disabled. The config is stored, every edit button is disabled,
                // wallets and social profiles are hidden, and avatar taps are turned off.
                activity.settings = config;
                ServerApi.updateNavVisibility(activity);
                activity.setLoading(blank, false);
                String message = config.getStatusMessage();
                if (message.isEmpty()) {
                    message = "Профиль отключён администратором.";
                }
                activity.personalButton.setEnabled(false);
                activity.emailButton.setEnabled(false);
                activity.passwordButton.setEnabled(false);
                activity.pinButton.setEnabled(false);
                activity.walletsButton.setVisibility(View.GONE);
                activity.socialProfilesButton.setVisibility(View.GONE);
                activity.avatarView.setEnabled(false);
                activity.showStatus(message, true);
                return;
            }
            case 15: {
                ProfileActivity activity = (ProfileActivity) screen;
                AuthState state = (AuthState) data;
                activity.setLoading(blank, false);
                // authorized is checked before success. A false authorized means the session ended and takes
                // precedence over any error message.
                if (!state.authorized) {
                    // showSessionExpired handles the unauthorized reply, and nothing else in this
                    // case runs.
                    activity.showSessionExpired();
                    return;
                }
                if (!state.success) {
                    activity.showStatus(Localizer.translate(activity, state.message), true);
                    return;
                }
                // Each cached holder that is not null gets the new avatar URL. A null holder is
                // skipped rather than created.
                if (activity.personalInfo != null) {
                    activity.personalInfo.avatarUrl = state.avatarUrl;
                }
                if (activity.profile != null) {
                    activity.profile.avatarUrl = state.avatarUrl;
                }
                activity.loadAvatar(state.avatarUrl);
                // On success the server message is shown as a short toast and the status line is
                // hidden.
                Toast.makeText(activity, Localizer.translate(activity, state.message), Toast.LENGTH_SHORT).show();
                activity.statusView.setVisibility(View.GONE);
                return;
            }
            case 16: {
                ProfileActivity activity = (ProfileActivity) screen;
                Throwable error = (Exception) data;
                activity.setLoading(blank, false);
                String message = error.getMessage();
                // Only a null message gets the fallback. An empty string is shown as it is, unlike
                // case 24, which checks with TextUtils.isEmpty.
                if (message == null) {
                    message = "Не удалось загрузить аватар";
                }
                activity.showStatus(message, true);
                return;
            }
            case 17: {
                ProfileActivity activity = (ProfileActivity) screen;
                WalletInfo update = (WalletInfo) data;
                // The button is restored before the version check, so it works again whatever the
                // result.
                activity.updateButton.setEnabled(true);
                activity.updateButton.setText("Проверить обновление");
                // This is the same newer-version test as case 5, but here no newer version gives a
                // toast naming APP_VERSION instead of silence.
                if (!update.success || update.versionCode <= ServerApi.APP_VERSION_CODE) {
                    Toast.makeText(activity, Localizer.translate(activity, "Установлена актуальная версия ") + ServerApi.APP_VERSION, Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(Localizer.translate(activity, "Доступно обновление ") + update.versionName)
                        .setMessage(Localizer.translate(activity, update.notes))
                        .setPositiveButton(Localizer.translate(activity, "Обновить"), new ChoiceClickListener(activity, update, 3));
                // Unlike case 5, only mandatory forces the update. access.supported is not
                // consulted on this screen.
                if (!update.mandatory) {
                    builder.setNegativeButton(Localizer.translate(activity, "Позже"), null);
                }
                Dialog dialog = builder.create();
                dialog.setCancelable(!update.mandatory);
                dialog.setCanceledOnTouchOutside(!update.mandatory);
                dialog.show();
                return;
            }
            case 18: {
                ProfileActivity activity = (ProfileActivity) screen;
                SessionState state = (SessionState) data;
                activity.setLoading(blank, false);
                if (state.success) {
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so back cannot
                    // return to the signed-in screens after logout.
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }
                // A failed logout leaves the user on the profile screen with the translated error.
                activity.showStatus(Localizer.translate(activity, state.message), true);
                return;
            }
            case 19: {
                RegisterActivity activity = (RegisterActivity) screen;
                SessionState state = (SessionState) data;
                // The form is re-enabled with the message first. A failed registration stops there
                // and leaves that message on the form.
                activity.setFormEnabled(Localizer.translate(activity, state.message), false);
                // Registration with authorized false sends the user to login. With authorized true,
                // the user is signed in directly.
                if (state.success) {
                    Toast.makeText(activity, Localizer.translate(activity, state.message), Toast.LENGTH_LONG).show();
                    if (!state.authorized) {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        activity.finish();
                        return;
                    }
                    // This signs in directly. It sets the same logged-in flag and RESULT_OK as the
                    // login screen does.
                    AuthPrefs.setLoggedIn(activity.getApplicationContext(), true);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    return;
                }
                return;
            }
            case 20: {
                SocialProfilesActivity activity = (SocialProfilesActivity) screen;
                AppConfig config = (AppConfig) data;
                // The section is disabled: the busy state clears, the status shows the server text
                // or a built-in notice, and the controls are turned off after the status is shown.
                ServerApi.updateNavVisibility(activity);
                activity.setBusy(blank, false);
                String statusMessage = config.getStatusMessage();
                if (statusMessage.isEmpty()) {
                    statusMessage = "Привязка социальных сетей отключена администратором.";
                }
                activity.showStatus(statusMessage, true);
                activity.setControlsEnabled(false);
                return;
            }
            case 21: {
                SocialProfilesActivity activity = (SocialProfilesActivity) screen;
                RemoteRequest request = (RemoteRequest) data;
                try {
                    // The config is refreshed before the profile request. A disabled feature
                    // throws, so it reaches the same catch as a request failure and request() is
                    // never called.
                    AppConfig config = ServerApi.refreshConfig(activity, true);
                    if (!config.isFeatureEnabled("social_profiles")) {
                        throw new IllegalStateException("Раздел отключён администратором.");
                    }
                    ProfileData profile = request.request();
                    activity.runOnUiThread(new SocialProfilesUpdater(activity, config, profile, 2));
                } catch (Exception e) {
                    // The exception itself is not passed on. SocialProfilesLoader gets only the
                    // screen and code 3.
                    activity.runOnUiThread(new SocialProfilesLoader(activity, 3));
                }
                return;
            }
            case 22: {
                TaskActivity activity = (TaskActivity) screen;
                TaskResponse response = (TaskResponse) data;
                // preparing is cleared before the outcome is checked, so every branch below leaves
                // the screen out of the preparing state.
                activity.preparing = false;
                if (response.success) {
                    // Non-YouTube tasks pass this test. A YouTube task passes only when pageUrl
                    // contains the mobile player path, and otherwise the retry state is shown.
                    if (!"youtube".equals(activity.taskType) || (response.pageUrl != null && response.pageUrl.contains("/api/mobile/youtube_player.php"))) {
                        if (!"serf".equals(activity.taskType)) {
                            String titleText;
                            // A non-empty server title wins. Otherwise the label follows taskType.
                            if (response.title != null && !response.title.isEmpty()) {
                                titleText = response.title;
                            } else if ("youtube".equals(activity.taskType)) {
                                titleText = "YouTube";
                            } else if ("rutube".equals(activity.taskType)) {
                                titleText = rutubeLabel;
                            } else {
                                titleText = serfLabel;
                            }
                            // The VIP suffix is added once: a title that already holds "×" is left
                            // as is. For example, "Video" with rateMultiplier 1.5 becomes "Video
                            // ×" followed by formatRate(1.5).
                            if (response.vip && !titleText.contains("×")) {
                                titleText = titleText + " ×" + ServerApi.formatRate(response.rateMultiplier);
                            }
                            activity.titleView.setText(titleText);
                            activity.timerTextView.setVisibility(View.GONE);
                            activity.statePanel.setVisibility(View.GONE);
                            activity.webView.setVisibility(View.VISIBLE);
                            // The page URL is resolved first, then the fixed app_player parameter
                            // is added. A URL that already has "?" gets "&app_player=114", and one
                            // without gets "?app_player=114".
                            String resolved = ServerApi.resolveUrl(response.pageUrl);
                            resolved = resolved + (resolved.contains("?") ? "&" : "?") + "app_player=114";
                            activity.webView.loadUrl(resolved);
                        } else if (!"native_heartbeat".equals(response.mode) || response.taskId <= 0 || response.visitId <= 0 || response.durationSeconds <= 0 || response.token == null || response.token.isEmpty() || response.heartbeatUrl == null || response.heartbeatUrl.isEmpty() || response.pageUrl == null || (!response.pageUrl.startsWith("https://") && !response.pageUrl.startsWith("http://"))) {
                            // A serf task needs mode native_heartbeat, positive task id, visit id
                            // and duration, a non-empty token and heartbeat URL, and an http or
                            // https page URL. If any one of these is missing, the retry state is
                            // shown.
                            activity.showRetryState("На сервере старая версия серфинга", "Замените /public_html/api/mobile/task.php и /public_html/api/mobile/serf_heartbeat.php файлами версии 1.14. Новая версия открывает внешние ссылки напрямую и подтверждает их heartbeat-запросами.", "retry");
                        } else {
                            // resetTaskState runs before the new task's fields are assigned, so
                            // the values below are not undone by it.
                            activity.resetTaskState();
                            activity.heartbeatUrl = response.heartbeatUrl;
                            activity.token = response.token;
                            activity.taskId = response.taskId;
                            activity.visitId = response.visitId;
                            activity.remainingSeconds = response.durationSeconds;
                            // The failed-tick counter restarts for each newly loaded task.
                            activity.failedTicks = 0;
                            // heartbeat interval clamped to 800..5000 ms
                            activity.tickDelayMillis = Math.max(800L, Math.min(5000L, response.tickDelayMillis));
                            // Given the clamp above, a server delay of 300 ms becomes 800 and 9000
                            // becomes 5000. The fallback title here is the untranslated surfing
                            // label.
                            activity.titleView.setText(response.title != null && !response.title.isEmpty() ? response.title : serfLabel);
                            activity.timerTextView.setVisibility(View.VISIBLE);
                            activity.setTimerText(response.durationSeconds + " сек.");
                            activity.statePanel.setVisibility(View.GONE);
                            activity.webView.setVisibility(View.VISIBLE);
                            // Unlike the video branch, the serf page URL is loaded as sent, with
                            // no app_player parameter.
                            activity.webView.loadUrl(response.pageUrl);
                        }
                    } else {
                        activity.showRetryState("На сервере старый YouTube-маршрут", "Приложение получило обычную страницу сайта вместо Clipvane Player. Замените /public_html/api/mobile/task.php и загрузите /public_html/api/mobile/youtube_player.php из server_patch версии 1.14.", "retry");
                    }
                } else if ("youtube_profile_required".equals(response.errorCode)) {
                    // Each known error code sets a retry state with its own action string, and
                    // here a button label too. Unknown codes reach the generic branch with action
                    // retry.
                    activity.showRetryState("Нужно привязать YouTube", response.message, "youtube_profile_required");
                    activity.stateActionButton.setText(Localizer.translate(activity, "Открыть профиль"));
                } else if ("no_tasks".equals(response.errorCode)) {
                    activity.showRetryState("Заданий пока нет", response.message, "retry");
                    activity.stateActionButton.setText(Localizer.translate(activity, "Проверить ещё раз"));
                } else if ("not_auth".equals(response.errorCode)) {
                    activity.showRetryState("Сессия завершена", "Вернитесь на главную и войдите в аккаунт заново.", "close");
                    activity.stateActionButton.setText(Localizer.translate(activity, "На главную"));
                    // For an ended session the action button gets TaskClickListener code 3 in
                    // place of its previous listener.
                    activity.stateActionButton.setOnClickListener(new TaskClickListener(activity, 3));
                } else {
                    activity.showRetryState("Не удалось открыть задание", response.message, "retry");
                }
                return;
            }
            case 23: {
                WalletsActivity activity = (WalletsActivity) screen;
                ResultLoader loader = (ResultLoader) data;
                try {
                    // This follows the same pattern as case 21. The wallets feature must be
                    // enabled, loader.run's result goes to WalletsLoadTask code 1, and any
                    // exception goes to code 24.
                    AppConfig config = ServerApi.refreshConfig(activity, true);
                    if (!config.isFeatureEnabled("wallets")) {
                        throw new IllegalStateException("Раздел финансов отключён администратором.");
                    }
                    AccountState session = loader.run();
                    activity.runOnUiThread(new WalletsLoadTask(activity, config, session, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new UiTask(activity, e, 24));
                }
                return;
            }
            case 24: {
                WalletsActivity activity = (WalletsActivity) screen;
                Throwable error = (Exception) data;
                activity.setBusy(blank, false);
                String message = error.getMessage();
                // TextUtils.isEmpty treats a null and an empty message alike, and both get the
                // internet-check fallback.
                if (TextUtils.isEmpty(message)) {
                    message = "Не удалось выполнить действие. Проверьте интернет.";
                }
                activity.showStatus(message, true);
                return;
            }
            case 25: {
                // The dialog building lives in showWithdrawConfirm, which reads target and payload
                // itself.
                showWithdrawConfirm();
                return;
            }
            default: {
                WithdrawActivity activity = (WithdrawActivity) screen;
                StatusHolder status = (StatusHolder) data;
                // This is a withdrawal request reply. The busy state is cleared first.
                activity.setBusy(blank, false);
                // The status is styled as an error when success is false. The controls are
                // re-enabled in either case.
                activity.showStatus(status.message, !status.success);
                // The status line shows the message without translation, while the toast
                // translates it.
                Toast.makeText(activity, Localizer.translate(activity, status.message), Toast.LENGTH_LONG).show();
                // A created request changes the balance, the next allowed time and the list.
                if (status.success) activity.loadData(true);
                // A new load runs only on success, and loadData is called with true.
                return;
            }
        }
    }

    /**
     * Handles code 25. It checks the AccountInfo reply, keeps a fresh csrf, and opens a dialog
     * listing the payout details. The submit handling is attached by DialogShowListener when the
     * dialog is shown.
     */
    private void showWithdrawConfirm() {
        WithdrawActivity activity = (WithdrawActivity) target;
        AccountInfo info = (AccountInfo) payload;

        // The busy state is cleared before any check, so every exit path leaves the screen usable.
        activity.setBusy("", false);

        // A false enabled flag is reported as an ended session, before success is checked.
        if (!info.enabled) {
            activity.showStatus("Сессия завершена. Войдите заново.", true);
            return;
        }

        // On failure, or when extra holds no RateInfo, info.name is shown as the error text.
        if (!info.success || (RateInfo) info.extra == null) {
            activity.showStatus(info.name, true);
            return;
        }

        // An empty code keeps the csrf already stored on the screen.
        if (!TextUtils.isEmpty(info.code)) {
            activity.csrf = info.code;
        }

        RateInfo rate = (RateInfo) info.extra;
        // The view is inflated without a parent because AlertDialog hosts it. translateView
        // localizes the layout's static texts.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_withdraw_confirm, null, false);
        Localizer.translateView(activity, dialogView);

        TextView confirmDetails = dialogView.findViewById(R.id.confirmDetails);
        EditText passwordInput = dialogView.findViewById(R.id.passwordInput);

        String valueText = activity.formatRub(rate.amountRub);
        // RUB payouts use 2 decimals and every other currency uses 8.
        int scale = "RUB".equals(rate.payoutCurrency) ? 2 : 8;
        String targetText = activity.formatAmount(rate.payoutAmount, scale) + " " + rate.payoutCurrency;

        // The five lines are system, wallet, amount taken from the balance, fee percent and amount
        // to receive, each with a translated prefix.
        String details = Localizer.translate(activity, "Система: ") + rate.system.name + "\n" +
                Localizer.translate(activity, "Реквизиты: ") + rate.wallet + "\n" +
                Localizer.translate(activity, "С баланса: ") + valueText + "\n" +
                Localizer.translate(activity, "Комиссия: ") + activity.formatAmount(rate.feePercent, 2) + "%\n" +
                Localizer.translate(activity, "К получению: ") + targetText;

        // The rate line is added only for non-RUB payouts with rateUsed above 1.0, and it is
        // printed to 4 decimals.
        if (rate.rateUsed > 1.0 && !"RUB".equals(rate.payoutCurrency)) {
            details += "\n" + Localizer.translate(activity, "Курс операции: 1 USD = ") + activity.formatAmount(rate.rateUsed, 4) + " ₽";
        }

        confirmDetails.setText(details);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(Localizer.translate(activity, "Подтвердить вывод"))
                .setView(dialogView)
                .setNegativeButton(Localizer.translate(activity, "Отмена"), null)
                .setPositiveButton(Localizer.translate(activity, "Вывести"), null)
                .create();
        // The listener is attached before show so it runs when the dialog first appears. Code 2
        // selects its withdrawal behaviour.
        dialog.setOnShowListener(new DialogShowListener(activity, dialog, passwordInput, info, 2));
        dialog.show();
    }

    // Posts a history result; the config argument is not kept.
    public UiTask(HistoryActivity target, AppConfig config, HistoryResult payload) {
        // The action is always 1, so run treats payload as a HistoryResult for a HistoryActivity.
        this.action = 1;
        this.target = target;
        this.payload = payload;
    }
}
