package app.core;

import android.graphics.Bitmap;

import com.dalvefen.mobile.MainActivity;

public final class AvatarUpdater implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final String url;
    public final Bitmap bitmap;

    public AvatarUpdater(MainActivity activity, int index, String url, Bitmap bitmap) {
        this.activity = activity;
        this.index = index;
        this.url = url;
        this.bitmap = bitmap;
    }

    @Override public final void run() {
        MainActivity current = activity;
        // The bitmap is applied only if the generation is unchanged and the profile still points
        // to this URL, so late downloads cannot overwrite a newer avatar.
        if (index == current.generation && current.userProfile != null && url.equals(current.userProfile.subtitle)) current.avatarView.setImageBitmap(bitmap);
    }
}
