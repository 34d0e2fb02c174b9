/*
 * Computes chart overlay series from timestamped prices: capped trade weights, a sliding-window
 * weighted average, and a rolling 90th/10th percentile band. The output of weights is meant to be
 * passed to compute as w, matching times and values index for index. Times are in milliseconds and
 * must be ascending for the two-pointer windows to work. Values that are NaN or not positive are
 * skipped, but they keep their slots, so every output array matches the input length.
 */
package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Technical-analysis maths for the chart overlays. Windows are measured in calendar time,
 * not sample count.
 */
public final class Ranges {

    private Ranges() {}

    /**
     * NaN, zero and negative prices all count as missing.
     */
    private static boolean has(double v) {
        return !Double.isNaN(v) && v > 0;
    }

    /** Weight = qty (1 when not positive), capped at 3 × median weight so large trades don't dominate. */
    public static double[] weights(double[] raw) {
        int n = raw.length;
        double[] w0 = new double[n];
        for (int i = 0; i < n; i++) {
            w0[i] = raw[i] > 0 ? raw[i] : 1.0;
        }
        double[] sorted = Arrays.copyOf(w0, n);
        Arrays.sort(sorted);
        // For an even n this takes the lower median, and an empty input gives an empty array.
        // Example: raw {1,2,10,0} becomes w0 {1,2,10,1}, sorted {1,1,2,10}, median 1 and cap 3, so
        // the result is {1,2,3,1}.
        double median = n > 0 ? sorted[(n - 1) / 2] : 1.0;
        double cap = median * 3;
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            w[i] = Math.min(w0[i], cap);
        }
        return w;
    }

    /**
     * Sliding calendar-hour VWAP (min 1h, max 24h) plus a rolling 90th/10th percentile
     * envelope over the same window.
     */
    public record Result(double[] vwap, double[] hi, double[] lo, String label) {}

    /**
     * The times, values and w arrays are read at the same indices, so they must all have the same
     * length.
     */
    public static Result compute(long[] times, double[] values, double[] w) {
        int n = times.length;
        double[] vwap = new double[n];
        double[] hi = new double[n];
        double[] lo = new double[n];
        Arrays.fill(vwap, Double.NaN);
        Arrays.fill(hi, Double.NaN);
        Arrays.fill(lo, Double.NaN);
        int firstValid = -1;
        int lastValid = -1;
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (has(values[i])) {
                if (firstValid < 0) {
                    firstValid = i;
                }
                lastValid = i;
                count++;
            }
        }
        // With fewer than two valid points every series stays NaN and the label is plain "VWAP".
        if (count < 2) {
            return new Result(vwap, hi, lo, "VWAP");
        }
        // The span runs from the first valid sample to the last, in hours. Example: a 30h span
        // gives round(5) = 5h; a 200h span gives 33, clamped to 24h; a 2h span gives 0, raised to
        // 1h.
        double spanH = (times[lastValid] - times[firstValid]) / 3_600_000.0;
        // Window is about a sixth of the covered span, clamped to 1-24 hours.
        long winH = Math.max(1, Math.min(24, Math.round(spanH / 6)));
        long win = winH * 3_600_000L;
        double pv = 0;
        double vol = 0;
        int from = 0;
        for (int i = 0; i < n; i++) {
            if (has(values[i])) {
                pv += values[i] * w[i];
                vol += w[i];
            }
            // Samples that fall out of the window are subtracted, so the running sums never need a
            // full rescan. The condition from < i keeps the current sample in the window.
            while (from < i && times[from] < times[i] - win) {
                if (has(values[from])) {
                    pv -= values[from] * w[from];
                    vol -= w[from];
                }
                from++;
            }
            // The value is NaN while the window holds no valid sample.
            vwap[i] = vol > 0 ? pv / vol : Double.NaN;
        }
        // The band is recomputed only every step-th index and at the last index, about 200 times
        // in all. Other indices reuse the last band. Example: n = 1000 gives step 5.
        int step = Math.max(1, n / 200);
        int a = 0;
        double lh = Double.NaN;
        double ll = Double.NaN;
        for (int i = 0; i < n; i++) {
            while (a < i && times[a] < times[i] - win) {
                a++;
            }
            if (i % step == 0 || i == n - 1) {
                List<Double> xs = new ArrayList<>();
                for (int j = a; j <= i; j++) {
                    if (has(values[j])) {
                        xs.add(values[j]);
                    }
                }
                // When the window holds fewer than 5 valid values, lh and ll keep their earlier
                // values, or stay NaN if none has been computed yet.
                if (xs.size() >= 5) {
                    xs.sort(Double::compare);
                    // Example: with 10 values the high index is floor(8.1) = 8 and the low index
                    // is floor(0.9) = 0.
                    lh = xs.get((int) Math.floor((xs.size() - 1) * 0.9));
                    ll = xs.get((int) Math.floor((xs.size() - 1) * 0.1));
                }
            }
            hi[i] = lh;
            lo[i] = ll;
        }
        // Produces "24h VWAP" at the cap, otherwise for example "5h VWAP".
        String label = (winH >= 24 ? "24h" : winH + "h") + " VWAP";
        return new Result(vwap, hi, lo, label);
    }
}
