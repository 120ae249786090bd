/*
 * Applies a downloaded avatar bitmap to the main screen on the UI thread, but only while the
 * request is still current.
 */
package app.core;

import android.graphics.Bitmap;

import com.dalvefen.mobile.MainActivity;

public final class AvatarUpdater implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final String url;
    public final Bitmap bitmap;

    public AvatarUpdater(MainActivity activity, int generation, String url, Bitmap bitmap) {
        this.activity = activity;
        this.generation = generation;
        this.url = url;
        this.bitmap = bitmap;
    }

    @Override public final void run() {
        // The bitmap is dropped if the activity's generation has moved on, the profile is gone, or
        // the profile now points at another avatar URL, so a slow download cannot overwrite a
        // newer picture.
        if (generation == activity.generation && activity.userProfile != null && url.equals(activity.userProfile.avatarUrl)) activity.avatarView.setImageBitmap(bitmap);
    }
}
