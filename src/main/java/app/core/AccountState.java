/*
 * Mutable holder for an account result: status flags, message, csrf value and profile.
 */
package app.core;

public final class AccountState {
    public boolean reauthRequired;
    public boolean success;
    public boolean authorized;
    public String message;
    public String csrf;
    public UserProfile profile;
}
