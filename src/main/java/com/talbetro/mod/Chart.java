package com.talbetro.mod;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Minimal line chart drawn with fills. One color, nothing fancy. */
public final class Chart {
    private Chart() {}

    /**
     * Price range across any number of series, padded a little. Returns
     * null when there is no usable data. A chart full of identical
     * lines gets a small band instead of a zero-height scale.
     */
    public static double[] range(double[]... series) {
        // Start at opposite extremes so the first positive value sets both bounds.
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double[] s : series) {
            if (s == null) continue;
            for (double v : s) {
                // Only positive prices count; zero or below is treated as no data, matching the
                // gaps in line().
                if (v > 0) {
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
            }
        }
        // lo untouched means no positive value in any series, including no series at all or all
        // null.
        if (lo == Double.MAX_VALUE) return null;
        // A spread under 0.2% of hi gets widened; e.g. 100..100.1 becomes 99..101.101 before the
        // 8% padding.
        if (hi - lo < hi * 0.002) {
            lo *= 0.99;
            hi *= 1.01;
        }
        double pad = (hi - lo) * 0.08;
        return new double[] {lo - pad, hi + pad};
    }

    /** Plots one series over the given range; values at or below zero leave gaps. */
    public static void line(GuiGraphicsExtractor g, double[] values, double lo, double hi,
            int x, int y, int w, int h, int color) {
        if (values == null || values.length < 2 || hi <= lo) return;
        int prevX = -1, prevY = 0;
        for (int i = 0; i < values.length; i++) {
            double v = values[i];
            if (v <= 0) {
                prevX = -1;
                continue;
            }
            // Spreads points evenly across the width; e.g. 5 values in w=101 put index 4 at x+100,
            // the last column.
            int px = x + (int) Math.round(i / (double) (values.length - 1) * (w - 1));
            int py = y + h - 1 - (int) Math.round((v - lo) / (hi - lo) * (h - 1));
            // Clamp so values outside lo..hi stay inside the box.
            py = Math.max(y, Math.min(y + h - 1, py));
            if (prevX >= 0) segment(g, prevX, prevY, px, py, color);
            prevX = px;
            prevY = py;
        }
    }

    /** A line segment filled column by column up to the next point, so steep parts never break. */
    private static void segment(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        if (x2 == x1) {
            g.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
            return;
        }
        // Assumes x1 <= x2, which line() keeps because px never decreases. Each column spans from
        // its own y to the next column's y.
        for (int x = x1; x <= x2; x++) {
            double t = (x - x1) / (double) (x2 - x1);
            int y = (int) Math.round(y1 + (y2 - y1) * t);
            int next = x < x2 ? (int) Math.round(y1 + (y2 - y1) * ((x + 1 - x1) / (double) (x2 - x1))) : y;
            g.fill(x, Math.min(y, next), x + 1, Math.max(y, next) + 1, color);
        }
    }
}
