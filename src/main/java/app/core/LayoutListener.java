/*
 * Re-runs Localizer.translateView over the owner's whole window on every global layout pass, so
 * views added later also get translated.
 */
package app.core;

import android.view.ViewTreeObserver;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivity owner;

    public LayoutListener(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onGlobalLayout() {
        Localizer.translateView(owner, owner.getWindow().getDecorView());
    }
}
