/*
 * Request that turns VK login on or off through the set_vk_login action, sending the activity's
 * current csrf.
 */
package app.core;

import com.dalvefen.mobile.SocialProfilesActivity;

import java.io.IOException;

import org.json.JSONException;

public final class SetVkLoginRequest implements RemoteRequest {
    public final SocialProfilesActivity activity;
    public final boolean enabled;

    public SetVkLoginRequest(SocialProfilesActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override public final ProfileData request() throws IOException, JSONException {
        // The flag is sent as the string 1 or 0. The csrf is read when request runs, not when the
        // object is built.
        return ServerApi.updateSocialProfileSafe(activity.csrf, "set_vk_login", null, enabled ? "1" : "0");
    }
}
