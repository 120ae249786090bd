/*
 * Handles the advertiser form's buttons, chosen by kind: kind 0 closes the screen, and any other
 * kind validates the form and, if every check passes, hands a CampaignCreateTask to the activity's
 * executor. The checks run in a fixed order. The first one that fails shows its message and
 * returns, so a click reports at most one problem.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.mobile.NativeAdvertiserFormActivity;

public final class AdvertiserFormClickListener implements View.OnClickListener {
    public final int kind;
    public final NativeAdvertiserFormActivity activity;

    public AdvertiserFormClickListener(NativeAdvertiserFormActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            default:
                // Submission needs the tariff data to have loaded successfully. While searchFilter
                // is null or unsuccessful, a toast asks the user to wait for the tariffs.
                if (activity.searchFilter == null || !activity.searchFilter.success) {
                    Toast.makeText(activity, Localizer.translate(activity, "Сначала дождитесь загрузки тарифов."), Toast.LENGTH_SHORT).show();
                    return;
                }
                final String title = activity.titleInput.getText().toString().trim();
                final String description = activity.descriptionInput.getText().toString().trim();
                final String link = activity.urlInput.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    activity.titleInput.setError(Localizer.translate(activity, "Укажите название"));
                    return;
                }
                // The description is required only in the serf mode; every other mode may submit
                // it empty.
                if ("serf".equals(activity.mode) && TextUtils.isEmpty(description)) {
                    activity.descriptionInput.setError(Localizer.translate(activity, "Укажите описание"));
                    return;
                }
                if (TextUtils.isEmpty(link)) {
                    activity.urlInput.setError(Localizer.translate(activity, "Укажите ссылку"));
                    return;
                }
                if (!activity.tosCheck.isChecked()) {
                    Toast.makeText(activity, Localizer.translate(activity, "Подтвердите согласие с правилами."), Toast.LENGTH_SHORT).show();
                    return;
                }
                final ViewTariff viewTariff = (ViewTariff) activity.timerSpinner.getSelectedItem();
                // A traffic option applies only in youtube mode and only when the selected item is
                // an Option. Otherwise trafficId is 0, so a youtube form with nothing selected
                // sends 0.
                final int trafficId = "youtube".equals(activity.mode) && activity.trafficSpinner.getSelectedItem() instanceof Option
                        ? ((Option) activity.trafficSpinner.getSelectedItem()).code
                        : 0;
                // The button enters its busy state before the request is queued on the activity's
                // executor.
                activity.setSubmitState(Localizer.translate(activity, "Создание…"), true);
                activity.executor.execute(new CampaignCreateTask(activity, title, description, link, viewTariff, trafficId));
        }
    }
}
