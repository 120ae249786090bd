/*
 * Dispatches a button click to one of four behaviours chosen by the int action fixed at
 * construction. The context, target and extra fields are untyped, and each branch casts them to
 * what it needs. Actions 0 to 2 expect the context to be the campaign list activity, the target a
 * CampaignItem and extra the View the action came from. Those three actions open a confirmation or
 * top-up dialog that passes the same values on. Every other action value opens a page through
 * BaseActivity.openPage.
 */
package app.core;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvefen.mobile.NativeAdvertiserListActivity;

public final class ActionListener implements View.OnClickListener {
    /**
     * Branch selector read on every click: 0 asks to send for moderation, 1 toggles the status, 2
     * tops up the budget, and any other value opens a page.
     */
    public final int action;
    public final BaseActivity context;
    public final Object target;
    public final Object extra;
    
    /**
     * The action code comes last in the parameters but is only stored here. Nothing is validated,
     * so a wrong pairing of action and argument types only shows up later as a ClassCastException
     * in onClick.
     */
    public ActionListener(
            BaseActivity screen,
            Object target,
            Object extra,
            int action
    ) {
        this.action = action;
        this.context = screen;
        this.target = target;
        this.extra = extra;
    }
    
    @Override
    public final void onClick(View view) {
        switch(action) {
            // Moderation confirmation. The negative button has a null listener, so it only closes
            // the dialog, and nothing is sent unless the user confirms.
            case 0: {
                // These casts throw ClassCastException if the listener was built with another
                // activity, target or extra type for this action. Cases 1 and 2 make the same
                // assumption.
                NativeAdvertiserListActivity listActivity =
                        (NativeAdvertiserListActivity)context;
                CampaignItem campaign = (CampaignItem)target;
                View anchor = (View)extra;
                // Each visible string is passed through Localizer.translate with the Russian text
                // as its input. The confirm button hands code 1 to ToggleDialogListener, while
                // case 1 hands it 0.
                new AlertDialog.Builder(listActivity)
                        .setTitle(
                                Localizer.translate(
                                        listActivity,
                                        "Отправить на модерацию?"
                                )
                        )
                        .setMessage(
                                Localizer.translate(
                                        listActivity,
                                        "После отправки изменение кампании будет временно " +
                                                "недоступно до решения модератора."
                                )
                        )
                        .setNegativeButton(
                                Localizer.translate(
                                        listActivity,
                                        "Отмена"
                                ),
                                null
                        )
                        .setPositiveButton(
                                Localizer.translate(
                                        listActivity,
                                        "Отправить"
                                ),
                                new ToggleDialogListener(
                                        listActivity,
                                        campaign,
                                        anchor,
                                        1
                                )
                        )
                        .show();
                return;
            }
            // Status toggle confirmation. The title and the confirm button share one localized
            // label, so the question and the button read alike.
            case 1: {
                NativeAdvertiserListActivity listActivity =
                        (NativeAdvertiserListActivity)context;
                CampaignItem campaign = (CampaignItem)target;
                View anchor = (View)extra;
                // A null or empty toggleLabel falls back to a generic status label, because
                // TextUtils.isEmpty treats both the same way.
                String actionLabel = TextUtils.isEmpty(campaign.toggleLabel) ?
                        "Изменить статус" :
                        campaign.toggleLabel;
                String localizedLabel =
                        Localizer.translate(listActivity, actionLabel);
                // The status code treated as running depends on the type. For the type named in
                // the literal it is 2, and for every other type it is 1. For example, a campaign
                // of another type with statusCode 1 gets the stopping message, while one with
                // statusCode 2 gets the starting message. Any status other than the expected code
                // gets the starting text, not only a paused one.
                String message =
                        campaign.statusCode ==
                                (
                                        "youtube".equals(campaign.type) ?
                                                2 : 1
                                )
                                ?
                                Localizer.translate(
                                        listActivity,
                                        "Показы кампании будут остановлены."
                                ) :
                                Localizer.translate(
                                        listActivity,
                                        "Кампания начнёт показываться пользователям, " +
                                                "если бюджета достаточно."
                                );
                // The title appends a question mark to the translated label. The confirm button
                // reuses the same label without it.
                new AlertDialog.Builder(listActivity)
                        .setTitle(localizedLabel + "?")
                        .setMessage(message)
                        .setNegativeButton(
                                Localizer.translate(
                                        listActivity,
                                        "Отмена"
                                ),
                                null
                        )
                        .setPositiveButton(
                                localizedLabel,
                                new ToggleDialogListener(
                                        listActivity,
                                        campaign,
                                        anchor,
                                        0
                                )
                        )
                        .show();
                return;
            }
            // Budget top-up dialog built from a custom layout. It shows the campaign's current
            // budget and both wallet balances, and leaves the entered amount to the listener
            // attached before show.
            case 2: {
                NativeAdvertiserListActivity listActivity =
                        (NativeAdvertiserListActivity)context;
                CampaignItem campaign = (CampaignItem)target;
                View anchor = (View)extra;
                // Inflating with a null parent and attachToRoot false fits here, because setView
                // below attaches the view to the dialog itself.
                View dialogView =
                        LayoutInflater.from(listActivity)
                                .inflate(com.dalvefen.mobile.R.layout.dialog_campaign_topup,
                                        null,
                        false);
                // These lookups assume the top-up layout contains every id. A missing one yields
                // null and a NullPointerException at the setText calls below.
                TextView campaignInfo =
                        dialogView.findViewById(com.dalvefen.mobile.R.id.topupCampaignInfo);
                TextView walletBalances =
                        dialogView.findViewById(com.dalvefen.mobile.R.id.topupBalances);
                TextView minimumTopup =
                        dialogView.findViewById(com.dalvefen.mobile.R.id.topupMinimum);
                EditText amountField =
                        dialogView.findViewById(com.dalvefen.mobile.R.id.topupAmount);
                RadioGroup sourceSelection =
                        dialogView.findViewById(com.dalvefen.mobile.R.id.topupSourceGroup);
                TextView advertisingSource =
                        dialogView.findViewById(com.dalvefen.mobile.R.id.sourceAdvertising);
                TextView mainSource =
                        dialogView.findViewById(com.dalvefen.mobile.R.id.sourceMain);
                campaignInfo.setText(
                        campaign.title + "\n" +
                                Localizer.translate(
                                        listActivity,
                                        "Текущий бюджет: "
                                ) +
                                ServerApi.formatRate(campaign.budget) +
                                " ₽"
                );
                // Balances are read from advertisingBalance and mainBalance at click time. The
                // text is set once and is not refreshed if those fields change while the dialog is
                // open.
                walletBalances.setText(
                        Localizer.translate(
                                listActivity,
                                "Рекламный счёт: "
                        ) +
                                ServerApi.formatRate(
                                        listActivity.advertisingBalance
                                ) +
                                " ₽\n" +
                                Localizer.translate(
                                        listActivity,
                                        "Основной счёт: "
                                ) +
                                ServerApi.formatRate(
                                        listActivity.mainBalance
                                ) +
                                " ₽"
                );
                minimumTopup.setText(
                        Localizer.translate(
                                listActivity,
                                "Минимальное пополнение: "
                        ) +
                                ServerApi.formatRate(
                                        listActivity.minTopup
                                ) +
                                " ₽"
                );
                // The radio button labels repeat each balance next to its choice.
                // DialogClickListener3 checks the entered sum against these same two fields.
                advertisingSource.setText(
                        Localizer.translate(
                                listActivity,
                                "Рекламный счёт"
                        ) +
                                " · " +
                                ServerApi.formatRate(
                                        listActivity.advertisingBalance
                                ) +
                                " ₽"
                );
                mainSource.setText(
                        Localizer.translate(
                                listActivity,
                                "Основной счёт"
                        ) +
                                " · " +
                                ServerApi.formatRate(
                                        listActivity.mainBalance
                                ) +
                                " ₽"
                );
                // Using create instead of show lets the show listener be attached before the
                // dialog appears. The positive button is given a null listener here.
                AlertDialog topupDialog = new AlertDialog.Builder(listActivity)
                        .setTitle(
                                Localizer.translate(
                                        listActivity,
                                        "Пополнить бюджет"
                                )
                        )
                        .setView(dialogView)
                        .setNegativeButton(
                                Localizer.translate(
                                        listActivity,
                                        "Отмена"
                                ),
                                null
                        )
                        .setPositiveButton(
                                Localizer.translate(
                                        listActivity,
                                        "Пополнить"
                                ),
                                null
                        )
                        .create();
                // This passes the views the click handler needs, in the order that
                // DialogShowListener2 case 0 expects.
                topupDialog.setOnShowListener(
                        new DialogShowListener2(
                                0,
                                listActivity,
                                topupDialog,
                                sourceSelection,
                                amountField,
                                campaign,
                                anchor
                        )
                );
                // Showing only after setOnShowListener matters, because the listener fires when
                // the dialog is shown and attaching it later would miss this showing.
                topupDialog.show();
                return;
            }
            // Any action other than 0, 1 and 2 lands here. The target must be a String and extra a
            // Class, otherwise the casts throw.
            default: {
                context.openPage((String)this.target, (Class)extra);
                return;
            }
        }
    }
}
