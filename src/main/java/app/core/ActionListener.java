package app.core;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvefen.mobile.NativeAdvertiserListActivity;

/**
 * Click handler chosen by action: 0 confirms sending to moderation, 1 confirms a status change, 2
 * opens the top-up dialog, and any other value opens a section screen.
 */
public final class ActionListener implements View.OnClickListener {
    public final int action;
    public final BaseActivity context;
    public final Object target;
    public final Object extra;
    
    /**
     * The meaning of target and extra depends on action, and they are cast in onClick.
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
            case 0: {
                NativeAdvertiserListActivity AdvertiserListing =
                        (NativeAdvertiserListActivity)context;
                CampaignItem campaign = (CampaignItem)target;
                View anchor = (View)extra;
                int defaultValue = NativeAdvertiserListActivity.DEFAULT_VALUE;
                new AlertDialog.Builder(AdvertiserListing)
                        .setTitle(
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Отправить на модерацию?"
                                )
                        )
                        .setMessage(
                                Localizer.translate(
                                        AdvertiserListing,
                                        "После отправки изменение кампании будет временно " +
                                                "недоступно до решения модератора."
                                )
                        )
                        .setNegativeButton(
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Отмена"
                                ),
                                null
                        )
                        .setPositiveButton(
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Отправить"
                                ),
                                new ToggleDialogListener(
                                        AdvertiserListing,
                                        campaign,
                                        anchor,
                                        1
                                )
                        )
                        .show();
                return;
            }
            case 1: {
                NativeAdvertiserListActivity AdvertiserListing =
                        (NativeAdvertiserListActivity)context;
                CampaignItem campaign = (CampaignItem)target;
                View anchor = (View)extra;
                int defaultValue = NativeAdvertiserListActivity.DEFAULT_VALUE;
                // An empty or null label falls back to the generic text before it is translated.
                String actionLabel = TextUtils.isEmpty(campaign.toggleLabel) ?
                        "Изменить статус" :
                        campaign.toggleLabel;
                String localizedLabel =
                        Localizer.translate(AdvertiserListing, actionLabel);
                // The campaign is treated as running when status is 2 for YouTube and 1 for every
                // other platform. That choice decides whether the warning is about stopping or
                // starting.
                String message =
                        campaign.statusCode ==
                                (
                                        "youtube".equals(campaign.type) ?
                                                2 : 1
                                )
                                ?
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Показы кампании будут остановлены."
                                ) :
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Кампания начнёт показываться пользователям, " +
                                                "если бюджета достаточно."
                                );
                new AlertDialog.Builder(AdvertiserListing)
                        .setTitle(localizedLabel + "?")
                        .setMessage(message)
                        .setNegativeButton(
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Отмена"
                                ),
                                null
                        )
                        .setPositiveButton(
                                localizedLabel,
                                new ToggleDialogListener(
                                        AdvertiserListing,
                                        campaign,
                                        anchor,
                                        0
                                )
                        )
                        .show();
                return;
            }
            case 2: {
                NativeAdvertiserListActivity AdvertiserListing =
                        (NativeAdvertiserListActivity)context;
                CampaignItem campaign = (CampaignItem)target;
                View anchor = (View)extra;
                int defaultValue = NativeAdvertiserListActivity.DEFAULT_VALUE;
                android.view.View dialogView =
                        LayoutInflater.from(AdvertiserListing)
                                .inflate(com.dalvefen.mobile.R.layout.dialog_campaign_topup,
                                        null,
                        false);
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
                                        AdvertiserListing,
                                        "Текущий бюджет: "
                                ) +
                                app.core.ServerApi.formatRate(campaign.budget) +
                                " ₽"
                );
                walletBalances.setText(
                        Localizer.translate(
                                AdvertiserListing,
                                "Рекламный счёт: "
                        ) +
                                app.core.ServerApi.formatRate(
                                        AdvertiserListing.viewRate
                                ) +
                                " ₽\n" +
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Основной счёт: "
                                ) +
                                app.core.ServerApi.formatRate(
                                        AdvertiserListing.subscribeRate
                                ) +
                                " ₽"
                );
                minimumTopup.setText(
                        Localizer.translate(
                                AdvertiserListing,
                                "Минимальное пополнение: "
                        ) +
                                app.core.ServerApi.formatRate(
                                        AdvertiserListing.likeRate
                                ) +
                                " ₽"
                );
                advertisingSource.setText(
                        Localizer.translate(
                                AdvertiserListing,
                                "Рекламный счёт"
                        ) +
                                " · " +
                                app.core.ServerApi.formatRate(
                                        AdvertiserListing.viewRate
                                ) +
                                " ₽"
                );
                mainSource.setText(
                        Localizer.translate(
                                AdvertiserListing,
                                "Основной счёт"
                        ) +
                                " · " +
                                app.core.ServerApi.formatRate(
                                        AdvertiserListing.subscribeRate
                                ) +
                                " ₽"
                );
                // The positive button gets a null listener on purpose. The real listener is
                // attached in the show listener, so a failed check can keep the dialog open
                // instead of it auto-closing.
                AlertDialog topupDialog = new AlertDialog.Builder(AdvertiserListing)
                        .setTitle(
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Пополнить бюджет"
                                )
                        )
                        .setView(dialogView)
                        .setNegativeButton(
                                Localizer.translate(
                                        AdvertiserListing,
                                        "Отмена"
                                ),
                                null
                        )
                        .setPositiveButton(
                                Localizer.translate(
                                        AdvertiserListing,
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
                                AdvertiserListing,
                                topupDialog,
                                sourceSelection,
                                amountField,
                                campaign,
                                anchor
                        )
                );
                topupDialog.show();
                return;
            }
            default: {
                context.openPage((String)this.target, (Class)extra);
                return;
            }
        }
    }
}
