/*
 * Holds an authorization result: two flags, a message and an avatar URL.
 */
package app.core;

public final class AuthState {

    public boolean success;

    public boolean authorized;

    public String message;

    public String avatarUrl;
}
