package app.core;

import com.dalvefen.mobile.SocialProfilesActivity;

import java.io.IOException;

import org.json.JSONException;

/**
 * Binds a profile of one network to the account, using the screen's csrf token; the last argument
 * is always null.
 */
public final class BindProfileTask implements RemoteRequest {
    public final SocialProfilesActivity activity;
    public final String network;
    public final String value;

    public BindProfileTask(SocialProfilesActivity activity, String network, String value) {
        this.activity = activity;
        this.network = network;
        this.value = value;
    }

    @Override public final ProfileData request() throws IOException, JSONException {
        // The action name is "bind_" plus the network, for example "bind_vk"; the value goes in
        // the identifier field.
        return ServerApi.updateSocialProfileSafe(activity.csrf, "bind_".concat(network), value, null);
    }
}
