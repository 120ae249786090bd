/*
 * Formats a tariff as its seconds, the per-view price from ServerApi.formatRate, and a rouble
 * suffix.
 */
package app.core;

public final class ViewTariff {
    public int seconds;
    public double pricePerView;
    
    @Override
    public final String toString() {
        return this.seconds + " сек. · " +
                ServerApi.formatRate(this.pricePerView) +
                " ₽ за просмотр";
    }
}
