package app.core;

import java.io.IOException;

import org.json.JSONException;

/** Background request that produces a session result. */
public interface ResultLoader {
    /**
     * This runs off the UI thread, and the caller handles any I/O or parse failure.
     */
    AccountState run() throws IOException, JSONException;
}
