/*
 * Reacts to spinner selection changes, with the kind deciding what target is cast to. Kind 0
 * reloads the moderation queue, kind 1 reruns a CampaignLoadTask, and any other kind updates the
 * withdrawal preview. The target must be the type its kind expects, or the cast fails on the first
 * event.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.WithdrawActivity;

/** Spinner listener that refreshes the owning screen when the selection changes. */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public SpinnerSelectionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                ((ModerationActivity) target).loadQueue();
                return;
            case 1:
                ((CampaignLoadTask) target).run();
                return;
            default:
                ((WithdrawActivity) target).updatePreview();
        }
    }

    @Override public final void onNothingSelected(AdapterView<?> parent) {
        switch (kind) {
            // Clearing the selection does not reload the moderation queue, while the other kinds
            // treat it like a new selection.
            case 0: break;
            case 1:
                ((CampaignLoadTask) target).run();
                break;
            default:
                ((WithdrawActivity) target).updatePreview();
        }
    }
}
