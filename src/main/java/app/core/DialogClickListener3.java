/*
 * Checks the fields of an open dialog when its button is clicked and, if they pass, dismisses the
 * dialog and starts the matching work. The int action picks the form: 0 checks a budget top-up
 * amount and source, 1 a profile name, gender and birth date, and any other value a wallet account
 * and PIN. The general constructor takes everything as untyped slots. The profile constructor
 * fixes action 1 and stores the spinner, date flag and calendar in view, data1 and data2. On
 * invalid input the dialog stays open and shows an error.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalvefen.mobile.NativeAdvertiserListActivity;
import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.WalletsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DialogClickListener3 implements View.OnClickListener {
    public final int action;
    public final BaseActivity activity;
    public final EditText input;
    public final AlertDialog dialog;
    public final View view;
    public final Object data1;
    public final Object data2;
    
    /**
     * The view, data1 and data2 slots mean something different for each action. Each branch of
     * onClick casts them, so the caller must pass matching types.
     */
    public DialogClickListener3(
            int action,
            BaseActivity activity,
            AlertDialog dialog,
            View view,
            EditText input,
            Object data1,
            Object data2) {
        this.action = action;
        this.activity = activity;
        this.input = input;
        this.view = view;
        this.dialog = dialog;
        this.data1 = data1;
        this.data2 = data2;
    }
    
    public DialogClickListener3(
            ProfileActivity profileActivity,
            EditText nameInput,
            Spinner genderSpinner,
            boolean[] dateChosen,
            Calendar calendar,
            AlertDialog dialog) {
        // Because dateChosen is an array, a change made to its element after construction is still
        // seen at click time.
        this.action = 1;
        this.activity = profileActivity;
        this.input = nameInput;
        this.view = genderSpinner;
        this.data1 = dateChosen;
        this.data2 = calendar;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View view) {
        switch(action) {
            case 0: {
                NativeAdvertiserListActivity listActivity =
                        (NativeAdvertiserListActivity)activity;
                android.widget.RadioGroup radioGroup = (android.widget.RadioGroup)this.view;
                CampaignItem campaign = (CampaignItem)data1;
                View anchor = (View)data2;
                EditText amountInput = input;
                AlertDialog topupDialog = dialog;
                // Trimming and replacing a comma with a dot lets decimal-comma input parse, so "
                // 150,5 " becomes 150.5. Empty text throws NumberFormatException and sets the
                // field error instead.
                String rawAmount = amountInput.getText().toString().trim()
                        .replace(',', '.');
                double parsedAmount;
                try {
                    parsedAmount = Double.parseDouble(rawAmount);
                } catch (NumberFormatException ignored) {
                    amountInput.setError(Localizer.translate(
                            listActivity,
                            "Укажите корректную сумму"
                    ));
                    return;
                }
                // Zero and negative amounts are rejected before the minimum check, with their own
                // message.
                if (parsedAmount <= 0.0) {
                    amountInput.setError(Localizer.translate(
                            listActivity,
                            "Сумма должна быть больше нуля"
                    ));
                    return;
                }
                // The 0.000001 margin stops rounding noise from rejecting an amount equal to the
                // minimum. With minTopup 100, 99.9999995 passes because 100.0000005 is not below
                // 100, while 99.99 fails.
                if (parsedAmount + 0.000001 < listActivity.minTopup) {
                    amountInput.setError(
                            Localizer.translate(
                                    listActivity,
                                    "Минимум: "
                            ) +
                                    ServerApi.formatRate(
                                            listActivity.minTopup
                                    ) +
                                    " ₽"
                    );
                    return;
                }
                // Only the main-account button selects main. The advertising button and no
                // selection (id -1) both give advertising.
                String topupSource = radioGroup.getCheckedRadioButtonId() == com.dalvefen.mobile.R.id.sourceMain
                        ? "main"
                        : "advertising";
                // The main account balance is read from mainBalance and the advertising balance
                // from advertisingBalance, the same fields the dialog text shows.
                double availableBalance =
                        "main".equals(topupSource)
                                ? listActivity.mainBalance
                                : listActivity.advertisingBalance;
                // The same margin applies against the chosen balance. With 50 available,
                // 50.0000005 is allowed and 50.01 is refused.
                if (parsedAmount > availableBalance + 0.000001) {
                    amountInput.setError(
                            Localizer.translate(
                                    listActivity,
                                    "Недостаточно средств на выбранном счёте"
                            )
                    );
                    return;
                }
                // The dialog is dismissed only here, after every check passes, so each error
                // return above leaves it open for correction.
                topupDialog.dismiss();
                listActivity.runAction(
                        campaign,
                        "topup",
                        parsedAmount,
                        topupSource,
                        anchor
                );
                return;
            }
            case 1: {
                ProfileActivity profileActivity =
                        (ProfileActivity)activity;
                Spinner genderSpinner = (Spinner)this.view;
                boolean[] dateChosen = (boolean[])data1;
                Calendar calendar = (Calendar)data2;
                EditText nameInput = input;
                AlertDialog profileDialog = dialog;
                String profileName =
                        nameInput.getText().toString().trim();
                int genderIndex = genderSpinner.getSelectedItemPosition();
                // The name must be at least 2 characters after trimming. Spinner position 0 counts
                // as no gender chosen, and dateChosen[0] must be set by the date picker.
                if (
                        profileName.length() < 2 ||
                        genderIndex == 0 ||
                        !dateChosen[0]
                ) {
                    Toast.makeText(
                            profileActivity,
                            Localizer.translate(
                                    profileActivity,
                                    "Заполните имя, пол и дату рождения"
                            ),
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                // Formatting with Locale.US keeps Latin digits in the yyyy-MM-dd text whatever the
                // device locale is. The calendar holds the picked date.
                String birthDate = new SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.US
                ).format(calendar.getTime());
                profileDialog.dismiss();
                // The gender is passed as the raw spinner position, not as a label.
                profileActivity.submitAction(
                        "Сохраняем личные данные…",
                        new ProfileSaveTask(
                                profileActivity,
                                profileName,
                                genderIndex,
                                birthDate
                        ),
                        true
                );
                return;
            }
            default: {
                WalletsActivity walletsActivity =
                        (WalletsActivity)activity;
                EditText pinInput = (EditText)this.view;
                String method = (String)data1;
                String walletGateway = (String)data2;
                EditText accountInput = input;
                AlertDialog walletDialog = dialog;
                String walletAccount =
                        accountInput.getText().toString().trim();
                String walletPin =
                        pinInput.getText().toString().trim();
                // The PIN must be exactly five characters after trimming. Its content is not
                // checked here, so letters count too.
                if (
                        walletAccount.isEmpty() ||
                                walletPin.length() != 5
                ) {
                    Toast.makeText(
                            walletsActivity,
                            Localizer.translate(
                                    walletsActivity,
                                    "Введите реквизиты и пятизначный PIN"
                            ),
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                walletDialog.dismiss();
                // The method value only appears in this progress text, while walletGateway goes to
                // the verify task.
                String progressMessage = "Проверяем и сохраняем "
                        + method
                        + "…";
                WalletVerifyTask verifyTask = new WalletVerifyTask(
                        walletsActivity,
                        walletGateway,
                        walletAccount,
                        walletPin,
                        1
                );
                // Skipped while another request is still running
                if (!walletsActivity.busy) {
                    walletsActivity.setBusy(progressMessage, true);
                    walletsActivity.executor.execute(
                            new UiTask(walletsActivity, verifyTask, 23)
                    );
                }
                return;
            }
        }
    }
}
