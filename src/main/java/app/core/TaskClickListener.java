/*
 * Click listener for the task screen. Every kind except 2 finishes the activity, and kind 2 acts
 * according to the state button's tag.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import com.dalvefen.mobile.SocialProfilesActivity;
import com.dalvefen.mobile.TaskActivity;

/** Click handlers for the task screen buttons. */
public final class TaskClickListener implements View.OnClickListener {
    public final int kind;
    public final TaskActivity activity;

    public TaskClickListener(TaskActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.finish();
                return;
            case 2:
                // The action button's tag selects its meaning. When the tag holds
                // youtube_profile_required, the social profiles screen is opened for a result with
                // request code 2041; any other tag, including none, loads the next task.
                if ("youtube_profile_required".equals(activity.stateActionButton.getTag())) {
                    activity.startActivityForResult(new Intent(activity, SocialProfilesActivity.class), 2041);
                } else {
                    activity.loadNextTask();
                }
                return;
            default:
                activity.finish();
        }
    }
}
