package com.talbetro.mod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The auction-house average for an item, with one definition used everywhere so the same item
 * never shows two different averages. Averages are taken over the last {@link #N} usable
 * (positive) low-ah points.
 */
public final class AhAverage {
    public static final int N = 20;

    private AhAverage() {}

    /** Plain mean of the last N usable low-ah points, or 0 if none. */
    public static double of(double[] ah) {
        if (ah == null || ah.length == 0) return 0;
        double sum = 0;
        int n = 0;
        // Walks back from the newest point, skipping non-positive ones, until N usable points are
        // found. For example {0, 5, 0, 7} gives (7 + 5) / 2 = 6.
        for (int i = ah.length - 1; i >= 0 && n < N; i--) {
            if (ah[i] > 0) { sum += ah[i]; n++; }
        }
        return n > 0 ? sum / n : 0;
    }

    /** Per-point trailing mean of the last N usable low-ah samples - feeds a sparkline. */
    public static double[] series(double[] ah) {
        int len = ah == null ? 0 : ah.length;
        double[] out = new double[len];
        // Capacity N + 1 because the window briefly holds the 21st point before its oldest is
        // dropped.
        ArrayDeque<Double> win = new ArrayDeque<>(N + 1);
        double sum = 0;
        for (int i = 0; i < len; i++) {
            double v = ah[i];
            if (v > 0) {
                win.addLast(v);
                sum += v;
                // Only usable points enter or leave the window. A non-positive point repeats the
                // previous mean, and leading non-positive points give 0.
                if (win.size() > N) sum -= win.removeFirst();
            }
            out[i] = win.isEmpty() ? 0 : sum / win.size();
        }
        return out;
    }

    /**
     * The item page's displayed average, resolved in this order:
     *
     *  1. The mean of the recent live AH lows.
     *  2. The spark's rolling mean.
     *  3. For items that need a synthetic price: usualAh, then the typical floor from the spark.
     *  4. The stored AH figures (ahMedian, then usualAh); 0 when none is known.
     */
    public static double display(MarketItem m) {
        if (m == null) return 0;
        String key = m.key();
        // Steps run in priority order, and the first positive value wins. Reordering them changes
        // which average the page shows.
        double any = ofRecent(key);
        if (any > 0) return any;
        double spark = of(m.sparkAh());
        if (spark > 0) return spark;
        // usualAh is tried ahead of the floor only for these items. Other items reach usualAh only
        // after ahMedian.
        if (LeftoverAh.needsSynthetic(key)) {
            if (m.usualAh() > 0) return m.usualAh();
            double floor = LeftoverAh.typical(m.sparkAh());
            if (floor > 0) return floor;
        }
        if (m.ahMedian() > 0) return m.ahMedian();
        if (m.usualAh() > 0) return m.usualAh();
        return 0;
    }

    /** Mean of the last {@link #N} usable points from the live AH-low record, or 0 if none. */
    private static double ofRecent(String key) {
        List<Double> usable = new ArrayList<>(N);
        for (MarketData.Row r : MarketData.recentAhLows(key, N)) {
            // Rows with a non-positive ah are dropped, so fewer than N rows can make up the mean.
            if (r.ah() > 0) usable.add(r.ah());
        }
        if (usable.isEmpty()) return 0;
        double sum = 0;
        for (double v : usable) sum += v;
        return sum / usable.size();
    }
}
