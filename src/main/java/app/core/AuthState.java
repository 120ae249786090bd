package app.core;

/**
 * Plain mutable state holder with no logic.
 */
public final class AuthState {

    public boolean loaded;

    public boolean busy;

    public String email;

    public String phone;
}
