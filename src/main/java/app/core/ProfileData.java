/*
 * Profile response holder: success and authorized flags, four AccountInfo entries, message texts,
 * csrf and site address.
 */
package app.core;

public final class ProfileData {
    public boolean success;
    public boolean authorized;
    public AccountInfo tiktok;
    public AccountInfo vk;
    public AccountInfo telegram;
    public AccountInfo instagram;
    public String error;
    public String message;
    public String csrf;
    public String siteUrl;
}
