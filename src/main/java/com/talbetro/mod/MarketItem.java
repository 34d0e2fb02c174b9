package com.talbetro.mod;

// One item at the market band's current (most recent) minute.
//   orders / ahLow / ahMedian          = actual current prices (used for displayed live values)
//   usualOrders / usualAh              = the recent typical level (strategy baseline); usualAhEach
//     falls back to ahMedian when usualAh is missing
//   volume24                           = 24h total unit volume for the active band
//   orders7d                           = orders price 7 days ago (for the weekly trend)
public record MarketItem(String key, int basis, double orders, double ahLow, double ahMedian,
        double usualOrders, double usualAh, double volume24, double orders7d,
        double[] spark, double[] sparkAh,   // intraday history, oldest→newest
        long scannedAt) {   // wall-clock ms of this row's scan
    public double ordersEach() {
        // Per-unit value. Example: orders 640 with basis 64 → 10.
        return orders / basis;
    }

    public double ahEach() {
        return ahLow / basis;
    }

    public double usualOrdersEach() {
        return usualOrders / basis;
    }

    public double usualAhEach() {
        // Falls back to the AH median when no typical AH level is known.
        double usual = usualAh > 0 ? usualAh : ahMedian;
        return usual / basis;
    }

    public double flipEach() {
        return flip() / basis;
    }

    // Flip: cleaned buy price -> AH lowest BIN (median as fallback).
    public double flip() {
        double o = MarketData.cleanOrders(this);
        // Returns 0, not a negative margin, when either side is missing.
        if (o <= 0) return 0;
        double ah = ahLow > 0 ? ahLow : ahMedian;
        if (ah <= 0) return 0;
        // Example: AH 1200, cleaned orders 1000 → 200. The result goes negative when the buy price
        // is above AH.
        return ah - o;
    }

    // Buy price with the junk-order filter applied.
    public double ordersSafe() {
        return MarketData.cleanOrders(this);
    }

    // % change in the buy price vs ~7 days ago.
    public double change7d() {
        // NaN when either price is missing. Example: 110 now vs 100 a week ago → +10%.
        if (orders7d <= 0 || orders <= 0) return Double.NaN;
        return (orders - orders7d) / orders7d * 100;
    }
}
