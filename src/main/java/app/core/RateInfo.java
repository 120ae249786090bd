package app.core;

/**
 * Plain mutable data holder filled by the caller.
 */
public final class RateInfo {
    public double commission;
    public double limit;
    public String note;
    public String unit;
    public double minValue;
    public double maxValue;
    public AccountData account;
}
