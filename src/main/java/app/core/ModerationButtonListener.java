/*
 * Click listener for three buttons of the moderation screen: type 0 closes the screen, 1 reloads
 * the queue, and any other type opens the screen's moderPath in ModerationWebActivity.
 * ServerApi.resolveUrl turns that path into the url extra.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import com.dalvefen.mobile.ModerationActivity;
import com.dalvefen.mobile.ModerationWebActivity;

// Кнопки экрана модерации: назад, обновить, веб-панель модерации.
public final class ModerationButtonListener implements View.OnClickListener {
    public final int type;
    public final ModerationActivity owner;

    public ModerationButtonListener(ModerationActivity target, int type) {
        this.type = type;
        this.owner = target;
    }

    @Override
    public void onClick(View view) {
        if (type == 0) {
            owner.finish();
        } else if (type == 1) {
            owner.loadQueue();
        } else {
            String path = owner.moderPath;
            Intent intent = new Intent(owner, ModerationWebActivity.class);
            // The resolved address is passed under the "url" key, which ModerationWebActivity is
            // started with.
            intent.putExtra("url", ServerApi.resolveUrl(path));
            owner.startActivity(intent);
        }
    }
}
