/*
 * Downloads avatar images off the UI thread and hands them to the main or profile screen. Kind 0
 * downloads for MainActivity and posts an AvatarUpdater. Kind 1 downloads for ProfileActivity and
 * posts a new BitmapLoader built by the bitmap constructor. That loader's kind 2 sets the image
 * only when its captured generation still equals the activity's loadGeneration.
 */
package app.core;

import android.graphics.Bitmap;

import com.dalvefen.mobile.MainActivity;
import com.dalvefen.mobile.ProfileActivity;

public final class BitmapLoader implements Runnable {
    public final BaseActivity context;
    public final Object payload;
    /**
     * For kinds 0 and 1, generation is the load generation captured at request time and passed on
     * for a staleness check.
     */
    public final int generation;
    public final int kind;

    public BitmapLoader(BaseActivity context, String payload, int generation, int kind) {
        this.context = context;
        this.payload = payload;
        this.generation = generation;
        this.kind = kind;
    }

    public BitmapLoader(ProfileActivity context, int generation, Bitmap payload) {
        this.context = context;
        this.payload = payload;
        this.generation = generation;
        this.kind = 2;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                MainActivity owner = (MainActivity) context;
                String url = (String) payload;
                try {
                    Bitmap bitmap = ServerApi.downloadImage(url);
                    // A null bitmap and any download exception are both ignored silently, leaving
                    // the current avatar in place.
                    if (bitmap != null) owner.runOnUiThread(new AvatarUpdater(owner, generation, url, bitmap));
                } catch (Exception ignored) {
                }
                break;
            }
            case 1: {
                ProfileActivity owner = (ProfileActivity) context;
                String url = (String) payload;
                try {
                    Bitmap bitmap = ServerApi.downloadImage(url);
                    if (bitmap != null) owner.runOnUiThread(new BitmapLoader(owner, generation, bitmap));
                } catch (Exception ignored) {
                }
                break;
            }
            default:
                ProfileActivity owner = (ProfileActivity) context;
                Bitmap bitmap = (Bitmap) payload;
                // A mismatch means a newer load has started since this request, so the stale image
                // is discarded.
                if (generation == owner.loadGeneration) owner.avatarView.setImageBitmap(bitmap);
                break;
        }
    }
}
