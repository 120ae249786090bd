/*
 * Click handler for the history screen chosen by an action code: 0 closes the screen, and any
 * other value reloads the history with loadHistory(true).
 */
package app.core;

import android.view.View;

import com.dalvefen.mobile.HistoryActivity;

public final class HistoryClickListener implements View.OnClickListener {

    public final int action;

    public final HistoryActivity activity;

    public HistoryClickListener(final HistoryActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // Every code other than 0, including negative ones, ends in the same reload.
        switch (action) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.loadHistory(true);
                break;
            default:
                activity.loadHistory(true);
                break;
        }
    }


}
