package app.core;

/**
 * Plain data holder for login state; fields start at Java defaults.
 */
public final class AccountState {
    public boolean enabled;
    public boolean loggedIn;
    public boolean busy;
    public String token;
    public String redirect;
    public UserProfile profile;
}
