package app.core;

/**
 * Plain profile data holder with no logic; the AccountInfo fields can be null.
 */
public final class ProfileData {
    public boolean enabled;
    public boolean verified;
    public AccountInfo primary;
    public AccountInfo secondary;
    public AccountInfo tertiary;
    public AccountInfo fallback;
    public String phone;
    public String email;
    public String city;
    public String note;
}
