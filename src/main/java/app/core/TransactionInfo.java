/*
 * Mutable record of one withdrawal request: amounts, currency, wallet, status and timestamp.
 */
package app.core;

public final class TransactionInfo {
    public String wallet;
    public long timestamp;
    public String system;
    public double amount;
    public String status;
    public String message;
    public double payoutAmount;
    public String payoutCurrency;
}
