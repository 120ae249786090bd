/*
 * A single server call that returns a ProfileData reply, so callers can hold a social-profile
 * action as a value.
 */
package app.core;

import java.io.IOException;

import org.json.JSONException;

public interface RemoteRequest {
    ProfileData request() throws IOException, JSONException;
}
