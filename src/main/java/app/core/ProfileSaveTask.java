/*
 * Builds a save_personal POST from the activity's csrf token, name, sex and birth date, and
 * returns the parsed profile.php reply. The network call happens inside run, so callers must run
 * it off the UI thread.
 */
package app.core;

import com.dalvefen.mobile.ProfileActivity;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;

/** Saves the personal data: full name, sex (1 male, 2 female) and birth date as yyyy-MM-dd. */
public final class ProfileSaveTask implements ResultLoader {

    public final ProfileActivity activity;

    public final String name;

    public final int sex;

    public final String birthDate;

    public ProfileSaveTask(final ProfileActivity activity, final String name, final int sex, final String birthDate) {
        this.activity = activity;
        this.name = name;
        this.sex = sex;
        this.birthDate = birthDate;
    }

    @Override
    public AccountState run() throws IOException, JSONException {
        LinkedHashMap<String, String> fields = ServerApi.buildParams("save_personal", activity.csrf);
        fields.put("fio", name);
        // sex is sent as its decimal string, so 2 becomes "2"; nothing here checks its range.
        fields.put("sex", String.valueOf(sex));
        fields.put("birthdate", birthDate);
        return ServerApi.fetchProfile("POST", fields);
    }
}
