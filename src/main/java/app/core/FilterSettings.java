/*
 * Mutable holder of balance, limits, payout options and withdraw timing; both lists are final and
 * start empty.
 */
package app.core;

import java.util.ArrayList;

public final class FilterSettings {
    public String csrf = "";
    public double balanceRub;
    public double maxRub;
    public String message = "";
    public double usdRubRate;
    public final ArrayList<AccountData> systems = new ArrayList<>();
    public final ArrayList requests = new ArrayList<>();
    public boolean success;
    public boolean authorized;
    public boolean canWithdrawNow;
    public long nextWithdrawAt;
}
