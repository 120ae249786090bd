/*
 * Computed withdrawal quote: chosen option, ruble amount, rate used, fee and payout.
 */
package app.core;

public final class RateInfo {
    public double feePercent;
    public double rateUsed;
    public String wallet;
    public String payoutCurrency;
    public double amountRub;
    public double payoutAmount;
    public AccountData system;
}
