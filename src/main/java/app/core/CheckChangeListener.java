package app.core;

import android.widget.CompoundButton;

import com.dalvefen.mobile.NativeAdvertiserFormActivity;
import com.dalvefen.mobile.SocialProfilesActivity;

/**
 * Kinds 0 to 3 expect a NativeAdvertiserFormActivity owner and any other kind a
 * SocialProfilesActivity; a wrong owner type throws ClassCastException.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final BaseActivity owner;
    public final int kind;

    public CheckChangeListener(BaseActivity owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                ((NativeAdvertiserFormActivity) owner).updatePrice();
                return;
            case 1:
                ((NativeAdvertiserFormActivity) owner).updatePrice();
                return;
            case 2:
                ((NativeAdvertiserFormActivity) owner).updatePrice();
                return;
            case 3:
                ((NativeAdvertiserFormActivity) owner).updatePrice();
                return;
            default:
                SocialProfilesActivity activity = (SocialProfilesActivity) owner;
                // The save is skipped while the screen is updating its own switches, and until the
                // VK profile state has loaded successfully, so programmatic changes are not
                // sent back to the server.
                if (!activity.updatingUi && activity.profileState != null && activity.profileState.vk != null && activity.profileState.vk.success) {
                    activity.runInBackground("Сохраняем настройку входа…", new SetVkLoginRequest(activity, isChecked));
                }
        }
    }
}
