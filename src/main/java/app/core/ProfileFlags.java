package app.core;

/**
 * Plain flag holder returned by the campaign create calls.
 */
public final class ProfileFlags {
    public boolean active;
    public boolean verified;
    public String login;
}
