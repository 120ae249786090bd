/*
 * Plain mutable holder for a user's profile data: contact and personal details, PIN state with an
 * expiry value, an avatar URL and several wallet strings.
 */
package app.core;

public final class UserProfile {
    public String avatarUrl;
    public boolean pinActive;
    public String email;
    public int sex;
    public long birthDate;
    public boolean emailConfirmed;
    public String yoomoneyWallet;
    public boolean canEditPersonal;
    public long pinExpiresAt;
    public String faucetpayWallet;
    public String azvoxWallet;
    public String voletWallet;
    public String fullName;
}
