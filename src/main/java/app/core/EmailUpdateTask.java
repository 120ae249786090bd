/*
 * Builds a change_email POST from the activity's csrf token, the new email and the confirming
 * password, and returns the parsed profile.php reply as AccountState. The request is sent only
 * when run is called, and run blocks on the network.
 */
package app.core;

import com.dalvefen.mobile.ProfileActivity;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;

/** Changes the account email; the current password confirms it. */
public final class EmailUpdateTask implements ResultLoader {

    public final ProfileActivity activity;

    public final String password;

    public final String email;

    public EmailUpdateTask(final ProfileActivity activity, final String password, final String email) {
        this.activity = activity;
        this.password = password;
        this.email = email;
    }

    @Override
    public AccountState run() throws IOException, JSONException {
        // buildParams gets the action and the csrf token first, and the email and password go in
        // after them in this insertion-ordered map.
        LinkedHashMap<String, String> fields = ServerApi.buildParams("change_email", activity.csrf);
        fields.put("email", email);
        fields.put("password", password);
        return ServerApi.fetchProfile("POST", fields);
    }
}
