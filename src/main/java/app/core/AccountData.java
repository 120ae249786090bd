/*
 * Mutable record of one withdrawal option's fee, minimum amount, wallet and flags.
 */
package app.core;

public final class AccountData {
    public double feePercent;
    public String name;
    public String wallet;
    public double minRub;
    public boolean enabled;
    public String code;
    public boolean linked;
}
