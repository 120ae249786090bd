/*
 * Call outcome: success and authorization flags plus a message text.
 */
package app.core;

public final class ProfileFlags {
    public boolean success;
    public boolean authorized;
    public String message;
}
