/*
 * Holds a session check result: two flags, a device-rebind flag and a message.
 */
package app.core;

public final class SessionState {

    public boolean success;

    public boolean authorized;

    public boolean deviceRebindRequired;

    public String message;
}
