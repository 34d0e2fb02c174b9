package com.talbetro.mod;

/**
 * A price alert: watch one item's price on one side of the market, and fire when it crosses.
 * auction=true watches the /ah price (ahEach); false watches the /orders price (ordersEach).
 * below=true fires when price falls to/under the target; false fires when it rises to/over it.
 * hitAt/hitPrice are set when it fires; once set the alert is inert until re-armed.
 */
public class Alert {
    public String item = "";
    public boolean auction = true;
    public boolean below = true;
    public double price;
    public long hitAt;
    public double hitPrice;

    /**
     * Leaves item empty and price 0. Callers are expected to fill the fields in afterwards.
     */
    public Alert() {}

    public Alert(String item, boolean auction, boolean below, double price) {
        this.item = item;
        this.auction = auction;
        this.below = below;
        this.price = price;
    }

    /** Has this alert already fired (and so is waiting to be re-armed)? */
    public boolean hit() {
        // 0 means armed. Re-arming writes 0 back, which makes Alerts.tick check it again.
        return hitAt > 0;
    }

    /** Human summary, e.g. "AH &#8804; 4.5m", "Order &#8805; 2.0m". */
    public String describe() {
        // The symbol reflects only below. Equal prices fire in both directions.
        return (auction ? "AH" : "Order") + " " + (below ? "\u2264" : "\u2265") + " " + Money.format(price);
    }
}
