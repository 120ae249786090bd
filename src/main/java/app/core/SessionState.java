package app.core;

/**
 * Plain mutable state holder with no logic.
 */
public final class SessionState {

    public boolean loaded;

    public boolean busy;

    public boolean verified;

    public String email;
}
