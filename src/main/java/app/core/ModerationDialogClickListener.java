/*
 * Dispatches clicks by type. Types 0 to 4 act on one moderation item: take, release, confirm
 * approval, ask for a reject reason, and open its page. Any other type handles the currency choice
 * dialog. For types 0 to 4, first and second are the moderation screen and the user; for the
 * currency branch they are the dialog and an activity, so callers must pass them in that order.
 * Take and release go straight to checkAction with an empty reason, while approve and reject go
 * through a dialog first.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ModerationWebActivity;

// Клики по кнопкам экрана модерации и диалогу выбора валюты.
public final class ModerationDialogClickListener implements View.OnClickListener {
    public final int type;
    public final Object first;
    public final Object second;

    public ModerationDialogClickListener(Object target, Object data, int type) {
        this.type = type;
        this.first = target;
        this.second = data;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0: {
                ModerationActivity moderationActivity = (ModerationActivity) first;
                UserRecord user = (UserRecord) second;
                moderationActivity.checkAction("take", user, "");
                return;
            }
            case 1: {
                ModerationActivity moderationActivity = (ModerationActivity) first;
                UserRecord user = (UserRecord) second;
                moderationActivity.checkAction("release", user, "");
                return;
            }
            case 2: {
                ModerationActivity moderationActivity = (ModerationActivity) first;
                UserRecord user = (UserRecord) second;
                new AlertDialog.Builder(moderationActivity)
                        .setTitle(Localizer.translate(moderationActivity, "Одобрить объект?"))
                        .setMessage(Localizer.translate(moderationActivity, "После подтверждения он станет доступен пользователям."))
                        .setNegativeButton(Localizer.translate(moderationActivity, "Отмена"), null)
                        .setPositiveButton(Localizer.translate(moderationActivity, "Одобрить"), new ChoiceClickListener(moderationActivity, user, 2))
                        .show();
                return;
            }
            case 3: {
                ModerationActivity moderationActivity = (ModerationActivity) first;
                UserRecord user = (UserRecord) second;
                final EditText input = new EditText(moderationActivity);
                input.setHint(Localizer.translate(moderationActivity, "Причина отказа"));
                input.setMinLines(3);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // 20 dp in pixels, for example 40 at density 2.0, with the cast dropping any
                // fraction.
                int padding = (int) (20.0f * moderationActivity.getResources().getDisplayMetrics().density);
                LinearLayout container = new LinearLayout(moderationActivity);
                // The padding sits on the wrapper layout, so the field is inset from the dialog's
                // sides.
                container.setPadding(padding, 0, padding, 0);
                container.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                AlertDialog dialog = new AlertDialog.Builder(moderationActivity)
                        .setTitle(Localizer.translate(moderationActivity, "Отправить на доработку"))
                        .setView(container)
                        .setNegativeButton(Localizer.translate(moderationActivity, "Отмена"), null)
                        .setPositiveButton(Localizer.translate(moderationActivity, "Отправить"), null)
                        .create();
                // The show listener is set before show(), so it fires for this showing.
                dialog.setOnShowListener(new DialogShowListener(moderationActivity, dialog, input, user, 0));
                dialog.show();
                return;
            }
            case 4: {
                // The cast still requires first to be a ModerationActivity, even though only a
                // Context is needed for the intent.
                Context context = (ModerationActivity) first;
                UserRecord user = (UserRecord) second;
                // The url field holds the link that is opened in the web view.
                String url = user.url;
                Intent intent = new Intent(context, ModerationWebActivity.class);
                intent.putExtra("url", ServerApi.resolveUrl(url));
                context.startActivity(intent);
                return;
            }
            default: {
                AlertDialog dialog = (AlertDialog) first;
                Activity currencyActivity = (Activity) second;
                // Only list position 1 means USD; position 0, any other position, or no checked
                // item (-1) gives RUB.
                String currency = dialog.getListView().getCheckedItemPosition() == 1 ? "USD" : "RUB";
                // Choosing USD is refused while the rate is zero or negative; the dialog stays
                // open and nothing is saved.
                if ("USD".equals(currency) && ServerApi.getUsdRubRate(currencyActivity) <= 0.0d) {
                    Toast.makeText(currencyActivity, Localizer.translate(currencyActivity, "Курс пока недоступен"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Compared before saving, because after the write the stored currency would always
                // match.
                boolean unchanged = currency.equals(ServerApi.getSelectedCurrency(currencyActivity));
                // apply() writes in the background, so the value can be read right away in
                // recreate().
                currencyActivity.getSharedPreferences("dalvefen_currency", Context.MODE_PRIVATE)
                        .edit()
                        .putString("selected", "USD".equals(currency) ? "USD" : "RUB")
                        .apply();
                dialog.dismiss();
                // The activity is recreated only when the choice changed; choosing the current
                // currency just closes the dialog.
                if (!unchanged) {
                    currencyActivity.recreate();
                    return;
                }
            }
        }
    }
}
