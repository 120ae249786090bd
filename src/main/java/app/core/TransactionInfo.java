package app.core;

/**
 * Plain mutable record of one transaction, filled by the caller.
 */
public final class TransactionInfo {
    public String code;
    public long timestamp;
    public String name;
    public double amount;
    public String currency;
    public String status;
    public double balance;
    public String account;
}
