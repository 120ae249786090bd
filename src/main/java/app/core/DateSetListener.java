/*
 * Receives the date picked in a birthday dialog, writes it into a shared Calendar, marks a shared
 * one-element flag as chosen and asks the profile screen to relabel the date button.
 */
package app.core;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;

import com.dalvefen.mobile.ProfileActivity;

import java.util.Calendar;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final ProfileActivity activity;

    public final Calendar calendar;

    public final boolean[] selectedFlag;

    public final Button dateButton;

    public DateSetListener(final ProfileActivity activity, final Calendar calendar, final boolean[] selectedFlag, final Button dateButton) {
        this.activity = activity;
        this.calendar = calendar;
        this.selectedFlag = selectedFlag;
        this.dateButton = dateButton;
    }

    @Override
    public final void onDateSet(final DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
        // The month is zero-based, as DatePicker supplies it; time is reset to midnight, though
        // milliseconds are not cleared.
        this.calendar.set(year, month, dayOfMonth, 0, 0, 0);
        // The one-element array lets this callback hand the chosen state back to every holder of
        // the same array.
        this.selectedFlag[0] = true;
        this.activity.setBirthdayButtonText(this.dateButton, this.calendar, true);
    }


}
