package app.core;

import com.dalvefen.mobile.ProfileActivity;
import com.dalvefen.mobile.WalletsActivity;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * Mode 0 changes the password from the profile screen (current, new and confirmation password);
 * any other mode saves a wallet from the wallets screen (system code, wallet, PIN). activity must be
 * of the matching class or the cast fails.
 */
public final class WalletVerifyTask implements ResultLoader {

    public final int mode;

    public final BaseActivity activity;

    public final String first;

    public final String second;

    public final String third;

    public WalletVerifyTask(final BaseActivity activity, final String first, final String second, final String third, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public AccountState run() throws IOException, JSONException {
        LinkedHashMap<String, String> fields;
        // The mode picks both the action and the csrf source; only mode 0 reads ProfileActivity.
        if (mode == 0) {
            fields = ServerApi.buildParams("change_password", ((ProfileActivity) activity).csrf);
            fields.put("current_password", first);
            fields.put("new_password", second);
            // The confirmation is sent along with the new password; nothing here compares the two.
            fields.put("confirm_password", third);
        } else {
            fields = ServerApi.buildParams("save_wallet", ((WalletsActivity) activity).csrf);
            fields.put("system", first);
            fields.put("wallet", second);
            // All three values are sent as given, with no check here.
            fields.put("pin", third);
        }
        return ServerApi.fetchProfile("POST", fields);
    }
}
