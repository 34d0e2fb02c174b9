package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Prices for leftover items from auction-house lows, using medians so
 * single outlier listings don't move the figure.
 */
public final class LeftoverAh {
    private LeftoverAh() {}

    public static boolean needsSynthetic(String key) { return LeftoverKeys.isLeftover(key); }

    public static double displayMedian(MarketItem it) {
        return AhAverage.display(it);
    }

    /**
     * Typical price of the positive lows: their median, then the median of
     * the values within half to double of it.
     */
    public static double typical(double[] lows) {
        if (lows == null || lows.length == 0) return 0;
        List<Double> all = new ArrayList<>();
        for (double v : lows) if (v > 0) all.add(v);
        if (all.isEmpty()) return 0;
        return typicalList(all, all);
    }

    /**
     * The typical price at every sample, each using only samples at or
     * before it.
     */
    public static double[] series(long[] t, double[] ah) {
        int n = t.length;
        double[] out = new double[n];
        if (n == 0) return out;
        for (int i = 0; i < n; i++) out[i] = typicalAt(t, ah, i);
        return out;
    }

    private static double typicalAt(long[] t, double[] ah, int end) {
        long now = t[end];
        long from6 = now - 6 * 3_600_000L, from24 = now - 86_400_000L;
        // positive values of the last 24h and the last 6h
        List<Double> v24 = new ArrayList<>(), v6 = new ArrayList<>();
        for (int i = 0; i <= end; i++) {
            if (!(ah[i] > 0) || t[i] > now) continue;
            if (t[i] >= from24) v24.add(ah[i]);
            if (t[i] >= from6) v6.add(ah[i]);
        }
        List<Double> all = new ArrayList<>();
        for (int i = 0; i <= end; i++) if (ah[i] > 0) all.add(ah[i]);
        return typicalList(v24.isEmpty() ? all : v24, v6.isEmpty() ? (v24.isEmpty() ? all : v24) : v6);
    }

    private static double typicalList(List<Double> v24, List<Double> v6) {
        // median of v24, then median of the v6 values within half to double
        // of it; falls back to the v24 median when nothing is left
        double med24 = median(v24);
        List<Double> pick = new ArrayList<>();
        for (double v : v6) if (v > 0) pick.add(v);
        if (med24 > 0) {
            List<Double> keep = new ArrayList<>();
            for (double v : pick) if (v >= 0.5 * med24 && v <= 2.0 * med24) keep.add(v);
            if (!keep.isEmpty()) pick = keep;
        }
        if (pick.isEmpty()) return med24;
        return median(pick);
    }

    private static double median(List<Double> vals) {
        List<Double> v = new ArrayList<>();
        for (double x : vals) if (x > 0) v.add(x);
        if (v.isEmpty()) return 0;
        Collections.sort(v);
        return v.get(v.size() / 2);
    }
}
