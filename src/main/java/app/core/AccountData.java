package app.core;

/**
 * Plain mutable account data holder.
 */
public final class AccountData {
    public double balance;
    public String login;
    public String address;
    public double limit;
    public boolean verified;
    public String name;
    public boolean enabled;
}
