/*
 * Request that removes one linked social profile by sending the action unbind_ followed by the
 * provider name, with the activity's csrf read at call time.
 */
package app.core;

import com.dalvefen.mobile.SocialProfilesActivity;

import java.io.IOException;

import org.json.JSONException;

public final class UnbindRequest implements RemoteRequest {
    public final SocialProfilesActivity activity;
    public final String provider;

    public UnbindRequest(SocialProfilesActivity activity, String provider) {
        this.activity = activity;
        this.provider = provider;
    }

    @Override public final ProfileData request() throws IOException, JSONException {
        // For provider vk the action is unbind_vk; the name is used exactly as given, and a null
        // provider makes concat throw NullPointerException.
        return ServerApi.updateSocialProfileSafe(activity.csrf, "unbind_".concat(provider), null, null);
    }
}
