package com.talbetro.mod;

/**
 * The Investments pricing mode: 0 = /orders (the service's price), 1 = AH Average, 2 = your
 * own price per item. Prices are in the unit of the position's entry (one market basis).
 */
public final class InvValue {
    private InvValue() {}

    public static int mode() {
        int m = Settings.get().investmentValueMode;
        return m < 0 || m > 2 ? 0 : m;
    }

    public static boolean ordersMode() { return mode() == 0; }

    public static boolean ahMode() { return mode() == 1; }

    public static boolean customMode() { return mode() == 2; }

    public static String modeLabel() {
        return customMode() ? "Your price" : ahMode() ? "AH Average" : "/orders";
    }

    /** Your typed price per item, turned into one market basis; 0 when none is typed. */
    public static double customMarket(Position p) {
        Double each = Settings.get().investmentCustomPx.get(p.id());
        if (each == null || !(each > 0)) return 0;
        MarketItem item = MarketData.item(p.item());
        return each * (item == null ? 1 : Math.max(1, item.basis()));
    }

    /** What one market basis of the position is worth in the current mode; 0 when unknown. */
    public static double price(Position p) {
        if (customMode()) return customMarket(p);
        if (ordersMode()) return p.price();
        MarketItem item = MarketData.item(p.item());
        if (item == null) return 0;
        double avg = LeftoverAh.displayMedian(item);
        return avg > 0 ? avg : item.ahLow();
    }

    public static boolean priced(Position p) {
        return ordersMode() ? p.priced() : price(p) > 0;
    }

    /** Custom mode values the whole quantity; the others what the orders would fill. */
    public static double profit(Position p) {
        return (price(p) - p.entry()) * (customMode() ? p.qty() : p.filled());
    }
}
