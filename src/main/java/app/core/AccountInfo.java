/*
 * Plain result holder; the no-argument constructor starts name, code, login and extra as empty
 * strings instead of null.
 */
package app.core;

public final class AccountInfo {
    public boolean success;
    public boolean enabled;
    public String name;
    public String code;
    public String login;
    public Object extra;

    public AccountInfo() {
        name = "";
        code = "";
        login = "";
        extra = "";
    }

    // Оставляет строковые поля пустыми (null).
    public AccountInfo(int ignored) {}
}
