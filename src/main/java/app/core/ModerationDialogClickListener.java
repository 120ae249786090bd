package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ModerationWebActivity;

// Клики по кнопкам экрана модерации и диалогу выбора валюты.
public final class ModerationDialogClickListener implements View.OnClickListener {
    /**
     * The meaning of first and second depends on type: for 0–4 they are the activity and a
     * UserRecord, and for any other value they are an AlertDialog and an Activity.
     */
    public final int type;
    public final Object first;
    public final Object second;

    public ModerationDialogClickListener(Object target, Object data, int event) {
        this.type = event;
        this.first = target;
        this.second = data;
    }

    @Override
    public void onClick(View view) {
        // Cases 0 and 1 send take/release right away with an empty reason, case 2 asks for
        // confirmation first, and case 3 requires a reason.
        switch (type) {
            case 0:
                ModerationActivity moderationActivity = (ModerationActivity) first;
                UserRecord user = (UserRecord) second;
                String[] moderationTabs = ModerationActivity.QUEUE_TYPES;
                moderationActivity.checkAction("take", user, "");
                return;
            case 1:
                ModerationActivity moderationActivity2 = (ModerationActivity) first;
                UserRecord user2 = (UserRecord) second;
                String[] moderationTabs2 = ModerationActivity.QUEUE_TYPES;
                moderationActivity2.checkAction("release", user2, "");
                return;
            case 2:
                ModerationActivity moderationActivity3 = (ModerationActivity) first;
                UserRecord user3 = (UserRecord) second;
                String[] moderationTabs3 = ModerationActivity.QUEUE_TYPES;
                // The approve request is sent only from the positive button; the negative button
                // has no listener, so it just closes the dialog.
                new AlertDialog.Builder(moderationActivity3)
                        .setTitle(Localizer.translate(moderationActivity3, "Одобрить объект?"))
                        .setMessage(Localizer.translate(moderationActivity3, "После подтверждения он станет доступен пользователям."))
                        .setNegativeButton(Localizer.translate(moderationActivity3, "Отмена"), null)
                        .setPositiveButton(Localizer.translate(moderationActivity3, "Одобрить"), new ChoiceClickListener(moderationActivity3, user3, 2))
                        .show();
                return;
            case 3:
                ModerationActivity moderationActivity4 = (ModerationActivity) first;
                UserRecord user4 = (UserRecord) second;
                String[] moderationTabs4 = ModerationActivity.QUEUE_TYPES;
                final EditText input = new EditText(moderationActivity4);
                input.setHint(Localizer.translate(moderationActivity4, "Причина отказа"));
                input.setMinLines(3);
                input.setInputType(131073);
                // Converts 20dp to pixels for the current screen density so the side padding looks
                // the same on every screen.
                int padding = (int) (20.0f * moderationActivity4.getResources().getDisplayMetrics().density);
                LinearLayout container = new LinearLayout(moderationActivity4);
                container.setPadding(padding, 0, padding, 0);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field takes the full dialog
                // width.
                container.addView(input, new LinearLayout.LayoutParams(-1, -2));
                // The positive button gets a null listener here so a click does not close the
                // dialog on its own; DialogShowListener sets the real handler after show().
                AlertDialog dialog = new AlertDialog.Builder(moderationActivity4)
                        .setTitle(Localizer.translate(moderationActivity4, "Отправить на доработку"))
                        .setView(container)
                        .setNegativeButton(Localizer.translate(moderationActivity4, "Отмена"), null)
                        .setPositiveButton(Localizer.translate(moderationActivity4, "Отправить"), null)
                        .create();
                // The button only exists after the dialog is shown, which is why the handler is
                // attached in the show listener.
                dialog.setOnShowListener(new DialogShowListener(moderationActivity4, dialog, input, user4, 0));
                dialog.show();
                return;
            case 4:
                Context context = (ModerationActivity) first;
                UserRecord user5 = (UserRecord) second;
                String[] moderationTabs5 = ModerationActivity.QUEUE_TYPES;
                // In this case the description field holds the link that is opened in the web
                // view.
                String url = user5.description;
                Intent intent = new Intent(context, ModerationWebActivity.class);
                intent.putExtra("url", ServerApi.resolveUrl(url));
                context.startActivity(intent);
                return;
            default:
                // Currency choice: list position 1 means USD, and every other position, including
                // no selection, means RUB.
                AlertDialog dialog2 = (AlertDialog) first;
                Activity currencyActivity = (Activity) second;
                String idx1 = dialog2.getListView().getCheckedItemPosition() == 1 ? "USD" : "RUB";
                // USD cannot be selected while the rate is unknown (0 or less); the dialog stays
                // open and nothing is saved.
                if ("USD".equals(idx1) && ServerApi.getUsdRubRate(currencyActivity) <= 0.0d) {
                    Toast.makeText(currencyActivity, Localizer.translate(currencyActivity, "Курс пока недоступен"), 0).show();
                    return;
                }
                // Compared before saving, so the screen is rebuilt only when the currency actually
                // changed.
                boolean negnull = idx1.equals(ServerApi.getSelectedCurrency(currencyActivity));
                // Mode 0 is MODE_PRIVATE; apply() writes in the background, so the value can be
                // read right away in recreate().
                currencyActivity.getSharedPreferences("dalvefen_currency", 0)
                        .edit()
                        .putString("selected", "USD".equals(idx1) ? "USD" : "RUB")
                        .apply();
                dialog2.dismiss();
                if (!negnull) {
                    currencyActivity.recreate();
                    return;
                }
                return;
        }
    }
}
