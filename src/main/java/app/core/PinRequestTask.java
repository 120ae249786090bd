/*
 * Background request with two entry points. run posts request_pin with the csrf token of either
 * the profile or the wallets screen, chosen by mode. request sends an unbind action for the social
 * profiles screen.
 */
package app.core;

import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.SocialProfilesActivity;
import com.dalvefen.mobile.WalletsActivity;

import java.io.IOException;

import org.json.JSONException;

public final class PinRequestTask implements RemoteRequest, ResultLoader {

    public final int mode;

    public final BaseActivity activity;

    public PinRequestTask(final BaseActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public AccountState run() throws IOException, JSONException {
        // Mode 0 casts the activity to ProfileActivity and any other mode to WalletsActivity, so a
        // mismatched pair throws ClassCastException.
        return switch (mode) {
            case 0 -> ServerApi.fetchProfile("POST", ServerApi.buildParams("request_pin", ((ProfileActivity) activity).csrf));
            default -> ServerApi.fetchProfile("POST", ServerApi.buildParams("request_pin", ((WalletsActivity) activity).csrf));
        };
    }

    @Override
    public ProfileData request() throws IOException, JSONException {
        // This cast ignores mode, so request only works when the activity is a
        // SocialProfilesActivity.
        return ServerApi.updateSocialProfileSafe(((SocialProfilesActivity) activity).csrf, "unbind_tiktok", null, null);
    }
}
