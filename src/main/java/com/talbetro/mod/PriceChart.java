/*
 * Renders a set of value series that share one timestamp array into a plot rectangle, with
 * gridlines, overlays, reference marks, a hover tooltip, and time-axis panning and zooming. set()
 * stores the arrays and refilter() derives the shown copies. render() then scans them inside the
 * visible time window to pick a value range and maps times and values to pixels through px and py.
 * render() also records the plot rectangle and the visible time bounds, and over, click, drag,
 * nearest and scroll read these later, so they respond only after a render that drew something.
 * Zoom and pan are stored as fractions of the full time range and turned into times inside render.
 */
package com.talbetro.mod;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Time-chart widget.
 * Draws any number of named series over a shared time axis, a Y-axis with
 * labeled gridlines and a zero line for signed data, shaded areas,
 * dashed overlays, price levels and segments, a marked time, and a hover tooltip.
 * Supports drag-panning and wheel zooming of the time axis.
 */
public class PriceChart {
    /**
     * stamp() uses TIME for visible spans up to 36 hours and DAY for longer ones, and FULL heads
     * the tooltip; all three print in the system default zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(ZoneId.systemDefault());

    /**
     * values is indexed like times; render draws an overlay only when its length equals
     * times.length, but the range scan and tooltip still read it up to its own length.
     */
    public record Overlay(double[] values, int color, String name, boolean dashed) {} // extra line over the series, optionally dashed
    /** A horizontal reference at a price. */
    public record Level(double price, int color, String label) {}
    /** A dotted horizontal line at a price between two times, with a dot and label at its end. */
    public record Segment(long from, long to, double price, int color, String label) {}

    /**
     * Timestamps in milliseconds, shared by every series; drawCandles, binarySearch and the index
     * scans rely on them being ascending.
     */
    private long[] times = new long[0];
    /**
     * Series exactly as passed to set(); shown holds the same series after the limit() filter, one
     * array per series aligned with times.
     */
    private double[][] raw = new double[0][];
    private double[][] shown = new double[0][];
    /**
     * names, colors and fills are indexed per series, so each needs at least as many entries as
     * there are series.
     */
    private String[] names = new String[0];
    private int[] colors = new int[0];
    private boolean[] fills = new boolean[0];
    /**
     * When true, zero and negative values count as usable, the min/max filter is bypassed, and
     * lines, dots and tooltip values are colored by sign.
     */
    private boolean signed;
    /**
     * Filter bounds passed to limit(); a value of 0 disables that side, which is also the initial
     * state.
     */
    private double filterMin;
    private double filterMax;
    /**
     * A negative mark means no marked time; render draws the marker only for a non-negative time
     * inside the view.
     */
    private long mark = -1;
    /**
     * Formats axis labels, level tags and tooltip values.
     */
    private DoubleFunction<String> format = Money::format;

    private List<Overlay> overlays = new ArrayList<>();
    private List<Level> levels = new ArrayList<>();
    private List<Segment> segments = new ArrayList<>();
    private boolean candles;

    /** Draws the first series as candles instead of a line. */
    public void candles(boolean on) {
        // Takes effect only for unsigned data; render draws signed data as lines regardless.
        this.candles = on;
    }

    /** OHLC candles over time buckets spanning the current view. */
    private void drawCandles(GuiGraphicsExtractor g, double[] v, int a, int b, double from, double to, double lo, double hi) {
        // For example, a plot 300 px wide gives 50 buckets, 30 px gives 5, raised to 6, and 900 px
        // gives 150, capped at 90.
        int span = Math.max(6, Math.min(90, plotW / 6)); // bucket count scales with plot width
        double step = (to - from) / span;
        if (step <= 0) return;
        // Each body gets its bucket's pixel width minus a 2 px gap, at least 1; a 300 px plot with
        // 50 buckets gives 6 − 2 = 4 px bodies.
        int bodyW = Math.max(1, (int) Math.floor((double) plotW / span) - 2);
        // i moves only forward across buckets, so each sample in a..b is visited once because
        // times ascend.
        int i = a;
        for (int k = 0; k < span; k++) {
            double s = from + k * step, e = s + step;
            // A NaN open marks a bucket with no usable sample yet; high and low start at extremes
            // so the first usable value replaces both.
            double open = Double.NaN, close = 0, high = -1e300, low = 1e300;
            while (i <= b && times[i] < s) i++;
            int j = i;
            while (j <= b && times[j] < e) {
                double x = v[j];
                if (usable(x)) {
                    if (Double.isNaN(open)) open = x;
                    close = x;
                    high = Math.max(high, x);
                    low = Math.min(low, x);
                }
                j++;
            }
            i = j;
            // A bucket with no usable sample draws nothing and leaves a gap.
            if (Double.isNaN(open)) continue;
            int cx = px(s + step / 2, from, to);
            // One color when the bucket closes at or above its open, the other when it closes
            // lower.
            int c = close >= open ? 0xFF3DDC84 : 0xFFFF3B4E;
            g.fill(cx, py(high, lo, hi), cx + 1, py(low, lo, hi) + 1, c); // wick
            int yo = py(open, lo, hi), yc = py(close, lo, hi);
            int top = Math.min(yo, yc), bot = Math.max(yo, yc);
            // A candle whose open and close map to the same row still gets a body 1 px tall.
            if (bot - top < 1) bot = top + 1;
            int left = cx - bodyW / 2;
            g.fill(left, top, left + Math.max(1, bodyW), bot + 1, c); // body
        }
    }

    /**
     * A null argument becomes an empty list; a non-null list is stored by reference, so later
     * changes to it appear on the next render.
     */
    public void overlays(List<Overlay> extra) { this.overlays = extra == null ? new ArrayList<>() : extra; }

    public void marks(List<Level> levelList, List<Segment> segmentList) {
        // Levels and segments follow the same null and reference handling as overlays.
        this.levels = levelList == null ? new ArrayList<>() : levelList;
        this.segments = segmentList == null ? new ArrayList<>() : segmentList;
    }

    private double viewStart = 0.0; // zoom/pan window as fractions of the full
    private double viewEnd = 1.0;   // time range
    /**
     * dragging also suppresses the hover highlight and tooltip while a pan is in progress.
     */
    private boolean dragging;
    /**
     * lastX is the previous drag position, so each drag() moves the view by the change since that
     * last call.
     */
    private double lastX;
    private double viewFrom;        // time range shown in the last render
    private double viewTo;
    private long zoomEnd;           // end of the time range the zoom was taken on
    /**
     * pressX and moved let release() tell a plain click apart from a pan that travelled more than
     * 2 px.
     */
    private double pressX;
    private boolean moved;

    /**
     * Plot rectangle from the last render; plotW stays 0 when nothing was drawn.
     */
    private int plotX;
    private int plotY;
    private int plotW;
    private int plotH;

    /**
     * The arrays are stored without copying. With keepZoom the old view fractions are applied to
     * the new time range; otherwise the view resets. shown is rebuilt either way.
     */
    public void set(long[] times, double[][] series, String[] names, int[] colors, boolean[] fills, boolean signed, boolean keepZoom) {
        this.times = times == null ? new long[0] : times;
        this.raw = series == null ? new double[0][] : series;
        this.names = names;
        this.colors = colors;
        this.fills = fills;
        this.signed = signed;
        if (!keepZoom) reset();
        refilter();
    }

    /**
     * Drops overlays and marks, then clears the data through set() with keepZoom false, which also
     * resets the zoom; afterwards empty() is true.
     */
    public void clear() {
        overlays = new ArrayList<>();
        levels = new ArrayList<>();
        segments = new ArrayList<>();
        set(new long[0], new double[0][], new String[0], new int[0], new boolean[0], false, false);
    }

    public void format(DoubleFunction<String> formatter) {
        this.format = formatter;
    }

    /**
     * Returning early when the bounds are unchanged avoids rebuilding shown on every call; since
     * both start at 0, an initial filter(0, 0) does nothing.
     */
    public void filter(double min, double max) {
        if (min == filterMin && max == filterMax) return;
        filterMin = min;
        filterMax = max;
        refilter();
    }

    public void mark(long timeMs) {
        mark = timeMs;
    }

    public long[] times() {
        return times;
    }

    /**
     * A chart needs at least two timestamps; render draws nothing below that.
     */
    public boolean empty() {
        return times.length < 2;
    }

    public boolean zoomed() {
        // The small tolerances keep floating-point drift from panning and zooming from counting as
        // a zoom.
        return viewStart > 0.0001 || viewEnd < 0.9999;
    }

    /**
     * Also ends any drag, so drag() does nothing until the next click.
     */
    public void reset() {
        viewStart = 0.0;
        viewEnd = 1.0;
        dragging = false;
    }

    private void refilter() {
        shown = new double[raw.length][];
        // Signed series skip limit() and share the raw arrays directly.
        for (int s = 0; s < raw.length; s++) shown[s] = signed ? raw[s] : limit(raw[s], filterMin, filterMax);
    }

    /** Optional floor/ceiling for chart readability; 0 disables either side. */
    public static double[] limit(double[] values, double min, double max) {
        // With both bounds disabled the input array itself is returned, with no copy.
        if (min <= 0 && max <= 0) return values;
        double[] out = Arrays.copyOf(values, values.length);
        for (int i = 0; i < out.length; i++) {
            // Only positive values are tested. With min 10 and max 1000, the values 5 and 2000
            // become NaN while 500, 0 and negatives stay, and drawSeries passes over the NaN
            // entries.
            if (out[i] > 0 && ((min > 0 && out[i] < min) || (max > 0 && out[i] > max))) out[i] = Double.NaN;
        }
        return out;
    }

    private boolean usable(double v) {
        // Unsigned data treats zero and negatives as unusable, as well as NaN and infinities.
        return !Double.isNaN(v) && !Double.isInfinite(v) && (signed || v > 0);
    }

    public void render(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Cleared first so a render that returns early leaves over(), drag() and nearest()
        // inactive.
        plotW = 0;
        if (empty()) return;

        long t0 = times[0];
        // The last sample time; the unzoomed view runs past it to the current clock when the clock
        // is later.
        long truncated = times[times.length - 1];
        // An unzoomed view extends to the current time.
        // A user zoom is a frozen window, so it must not slide forward.
        long t1 = zoomed() ? zoomEnd
                : System.currentTimeMillis() <= truncated
                ? truncated
                : System.currentTimeMillis();
        // Tracking the end while unzoomed means the first zoom freezes the window at the end seen
        // in that frame.
        if (!zoomed()) zoomEnd = t1;
        // For example, t0 = 0 and t1 = 10000 with a view of 0.25..0.75 give from = 2500 and to =
        // 7500.
        double span = Math.max(1, t1 - t0);
        double from = t0 + viewStart * span;
        double to = t0 + viewEnd * span;

        // first and last bound the sample indices inside the window; when none fall inside, the
        // whole array is used so a value range can still be found.
        int first = times.length;
        int last = -1;
        for (int i = 0; i < times.length; i++) {
            if (times[i] >= from && times[i] <= to) {
                first = Math.min(first, i);
                last = Math.max(last, i);
            }
        }
        if (last < 0) {
            first = 0;
            last = times.length - 1;
        }

        // The value range covers every shown series and every overlay, but only usable values
        // within first..last.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double[] s : shown) {
            for (int i = first; i <= last; i++) {
                if (usable(s[i])) {
                    min = Math.min(min, s[i]);
                    max = Math.max(max, s[i]);
                }
            }
        }
        for (Overlay o : overlays) {
            for (int i = first; i <= last && i < o.values().length; i++) {
                if (usable(o.values()[i])) {
                    min = Math.min(min, o.values()[i]);
                    max = Math.max(max, o.values()[i]);
                }
            }
        }
        if (min == Double.MAX_VALUE) return; // nothing usable in this window

        // A nearly flat range is widened. With min and max both 500, the difference 0 is under 500
        // × 0.002 = 1, so the pad is max(5, 1) = 5 and the range becomes 495..505.
        if (max - min < Math.max(Math.abs(max), 1) * 0.002) {
            double pad = Math.max(Math.abs(max) * 0.01, 1);
            min -= pad;
            max += pad;
        }
        // An 8% margin is then added on both sides so extremes do not touch the plot edges.
        double pad = (max - min) * 0.08;
        min -= pad;
        max += pad;

        int gutter = 0;
        // Five labels run from max down to min in quarter steps; the widest one plus 5 px sets the
        // gutter to the left of the plot.
        String[] labels = new String[5];
        for (int i = 0; i < 5; i++) {
            labels[i] = format.apply(max - (max - min) * i / 4.0);
            gutter = Math.max(gutter, font.width(labels[i]));
        }
        final int gutterPx = gutter + 5;
        plotX = x + gutterPx;
        plotY = y;
        plotW = Math.max(10, w - gutterPx);
        plotH = h;

        // background, gridlines and axis labels outside the scissor so the labels are not clipped
        g.fill(plotX, plotY, plotX + plotW, plotY + plotH, 0x30000000);
        for (int i = 0; i < 5; i++) {
            // Gridlines are inset 4 px at top and bottom, matching py(), so i = 0 sits on py(max)
            // and i = 4 on py(min).
            int ly = plotY + 4 + (int) ((plotH - 8) * i / 4.0);
            g.fill(plotX, ly, plotX + plotW, ly + 1, 0x14FFFFFF);
            g.text(font, labels[i], plotX - 4 - font.width(labels[i]), ly - 4, 0xFF8A8F97, false);
        }
        // brighter zero line for signed data
        if (signed && min < 0 && max > 0) {
            int zy = py(0, min, max);
            // Dashed zero line, 2 px drawn and 2 px skipped.
            for (int zx = plotX; zx < plotX + plotW; zx += 4) g.fill(zx, zy, Math.min(zx + 2, plotX + plotW), zy + 1, 0x55FFFFFF);
        }

        // Everything from here to disableScissor is clipped to the plot rectangle.
        g.enableScissor(plotX, plotY, plotX + plotW, plotY + plotH);
        // One extra sample on each side lets lines run into the plot edges from points just
        // outside the view.
        int a = Math.max(0, first - 1);
        int b = Math.min(times.length - 1, last + 1);
        for (int s = 0; s < shown.length; s++) {
            // Only the first series of unsigned data is drawn as candles.
            if (s == 0 && candles && !signed) drawCandles(g, shown[s], a, b, from, to, min, max);
            else drawSeries(g, shown[s], a, b, from, to, min, max, colors[s], fills[s], false);
        }
        for (Overlay o : overlays) {
            // An overlay whose length differs from times is left out of drawing.
            if (o.values().length == times.length) drawSeries(g, o.values(), a, b, from, to, min, max, o.color(), false, o.dashed());
        }

        for (Segment sg : segments) {
            // Segments fully outside the time window or value range are skipped.
            if (sg.to() < from || sg.from() > to || sg.price() < min || sg.price() > max) continue;
            int x1 = Math.max(plotX, px(sg.from(), from, to));
            int x2 = Math.min(plotX + plotW - 1, px(sg.to(), from, to));
            int yy = py(sg.price(), min, max);
            for (int cx = x1; cx <= x2; cx++) {
                // Dotted guide based on the absolute pixel column: 3 px drawn, 3 px skipped.
                if (cx / 3 % 2 == 0) g.fill(cx, yy, cx + 1, yy + 1, sg.color()); // guide
            }
            if (sg.to() <= to) { // endpoint inside this view
                g.fill(x2 - 1, yy - 1, x2 + 2, yy + 2, sg.color());
                // The label starts 3 px right of the end dot but is pulled left so it stays inside
                // the plot.
                if (!sg.label().isEmpty()) g.text(font, sg.label(), Math.min(x2 + 3, plotX + plotW - font.width(sg.label()) - 1), yy - 9, sg.color(), false);
            }
        }
        for (Level lv : levels) {
            if (lv.price() < min || lv.price() > max) continue;
            int yy = py(lv.price(), min, max);
            for (int cx = plotX; cx < plotX + plotW; cx++) {
                // cx / 2 % 3 cycles 0, 1, 2 every 2 px, so each 6 px run has 4 px drawn, 2 px
                // thick.
                if (cx / 2 % 3 != 2) g.fill(cx, yy, cx + 1, yy + 2, lv.color()); // dashed guide
            }
            int lw = font.width(lv.label());
            // The label sits right-aligned above the line on a dark backing box.
            int lx = plotX + plotW - lw - 4;
            g.fill(lx - 2, yy - 10, lx + lw + 2, yy - 1, 0xC01A1B1C);
            g.text(font, lv.label(), lx, yy - 9, lv.color(), false);
        }

        if (mark >= 0 && mark >= from && mark <= to) {
            int mx = px(mark, from, to);
            for (int yy = plotY; yy < plotY + plotH; yy += 3) g.fill(mx, yy, mx + 1, yy + 2, 0xCCFFFFFF);
            for (int s = 0; s < shown.length; s++) {
                // Dots appear only when the marked time exactly equals a sample time, since
                // binarySearch returns a negative index otherwise.
                int mi = Arrays.binarySearch(times, mark);
                if (mi >= 0 && usable(shown[s][mi])) {
                    int my = py(shown[s][mi], min, max);
                    g.fill(mx - 3, my - 3, mx + 4, my + 4, 0xFFFFFFFF);
                    // Signed data is colored by the sign of the value and unsigned data by the
                    // series color.
                    g.fill(mx - 2, my - 2, mx + 3, my + 3, signed ? (shown[s][mi] >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E) : colors[s]);
                }
            }
        }

        // Saved for nearest(), which maps mouse positions using the view of the last render.
        viewFrom = from;
        viewTo = to;
        int hover = -1;
        if (!dragging && Ui.inside(mouseX, mouseY, plotX, plotY, plotX + plotW, plotY + plotH)) {
            // Converts the mouse column to a time inside the view.
            double at = from + (double) (mouseX - plotX) / plotW * (to - from);
            double best = Double.MAX_VALUE;
            for (int i = first; i <= last; i++) {
                double d = Math.abs(times[i] - at);
                // Indices where no series has a usable value are skipped; on equal distance the
                // earlier index wins.
                if (d < best && anyValue(i)) {
                    best = d;
                    hover = i;
                }
            }
            if (hover >= 0) {
                int hx = px(times[hover], from, to);
                g.fill(hx, plotY, hx + 1, plotY + plotH, 0x40FFFFFF);
                for (int s = 0; s < shown.length; s++) {
                    if (usable(shown[s][hover])) {
                        int hy = py(shown[s][hover], min, max);
                        g.fill(hx - 2, hy - 2, hx + 3, hy + 3, signed ? (shown[s][hover] >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E) : colors[s]);
                    }
                }
            }
        }
        g.disableScissor();

        // price tags on the axis edge for each visible level
        for (Level lv : levels) {
            // Price tags go in the gutter left of the plot, outside the scissor, clamped so they
            // never start left of the widget's x.
            if (lv.price() < min || lv.price() > max) continue;
            int yy = py(lv.price(), min, max);
            String tag = format.apply(lv.price());
            int tw = font.width(tag) + 4;
            int tx = Math.max(x, plotX - tw - 1);
            g.fill(tx, yy - 5, plotX, yy + 6, lv.color());
            g.text(font, tag, tx + 2, yy - 3, 0xFF1A1206, false);
        }

        // stamp() picks the time-only or date format from the visible span; an unzoomed view ends
        // at the present, so its right label reads "now".
        String left = stamp((long) from, to - from);
        String right = zoomed() ? stamp((long) to, to - from) : "now";
        g.text(font, left, plotX, plotY + plotH + 3, 0xFF8A8F97, false);
        g.text(font, right, plotX + plotW - font.width(right), plotY + plotH + 3, 0xFF8A8F97, false);

        if (hover >= 0) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(FULL.format(Instant.ofEpochMilli(times[hover]))).withColor(0xFF8A8F97));
            for (int s = 0; s < shown.length; s++) {
                double v = shown[s][hover];
                // Unusable values show as "-"; signed values get an explicit plus sign.
                String value = usable(v) ? (signed ? signedText(v) : format.apply(v)) : "-";
                int vc = signed && usable(v) ? (v >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E) : colors[s];
                lines.add(Component.literal(names[s] + "  ").withColor(0xFFC4C8CE).append(Component.literal(value).withColor(vc)));
            }
            for (Overlay o : overlays) {
                // Only overlays with a name and a usable value at the hovered index appear in the
                // tooltip.
                if (hover < o.values().length && usable(o.values()[hover]) && !o.name().isEmpty()) {
                    lines.add(Component.literal(o.name() + "  ").withColor(0xFFC4C8CE).append(Component.literal(format.apply(o.values()[hover])).withColor(o.color())));
                }
            }
            g.setTooltipForNextFrame(font, lines, Optional.empty(), mouseX, mouseY);
        }
    }

    private String signedText(double value) {
        String s = format.apply(value);
        // Prefixes "+" for positive values unless the formatter already did; zero and negatives
        // are left as formatted.
        return value > 0 && !s.startsWith("+") ? "+" + s : s;
    }

    /**
     * True when at least one shown series has a usable value at index i.
     */
    private boolean anyValue(int i) {
        for (double[] s : shown) if (usable(s[i])) return true;
        return false;
    }

    private static String stamp(long time, double spanMs) {
        // 36 × 3,600,000 = 129,600,000 ms, so spans up to a day and a half show clock times.
        return (spanMs <= 36 * 3_600_000.0 ? TIME : DAY).format(Instant.ofEpochMilli(time));
    }

    private int px(double time, double from, double to) {
        // Maps from..to onto plotX..plotX + plotW − 1 without clamping. With plotW 201, from 0 and
        // to 1000, time 500 gives plotX + 100.
        return plotX + (int) Math.round((time - from) / Math.max(1, to - from) * (plotW - 1));
    }

    private int py(double value, double min, double max) {
        // The value range maps to rows 4 px inside the top and bottom edges, and the result is
        // clamped into the plot.
        int y = plotY + plotH - 4 - (int) Math.round((value - min) / (max - min) * (plotH - 8));
        return Math.max(plotY, Math.min(plotY + plotH - 1, y));
    }

    private void drawSeries(GuiGraphicsExtractor g, double[] v, int a, int b, double from, double to,
                            double min, double max, int color, boolean fill, boolean dashed) {
        // Integer.MIN_VALUE means no previous point, so the next usable point starts a fresh line.
        int prevX = Integer.MIN_VALUE;
        int prevY = 0;
        // The zero row is clamped to the plot so fills stay inside when zero lies off-scale.
        int zero = signed ? Math.max(plotY, Math.min(plotY + plotH, py(0, min, max))) : plotY + plotH;
        boolean zeroInside = signed && min < 0 && max > 0;
        // area fills reach the zero line for signed data, otherwise the plot bottom
        int base = signed ? zero : plotY + plotH;
        for (int i = a; i <= b; i++) {
            double value = v[i];
            // A NaN sample is passed over without clearing prevX, so the line runs straight from
            // the previous usable point to the next one.
            if (Double.isNaN(value)) continue; // gap
            if (!usable(value)) {
                // Infinite values, and non-positive ones when unsigned, break the line: the next
                // usable point does not connect back.
                prevX = Integer.MIN_VALUE;
                continue;
            }
            int x = px(times[i], from, to);
            int y = py(value, min, max);
            if (prevX != Integer.MIN_VALUE && x == prevX) {
                // several samples on one pixel: keep the latest value
                prevY = y;
                continue;
            }
            if (prevX != Integer.MIN_VALUE) {
                // walk every pixel across the gap, interpolating the line
                int x1 = Math.max(prevX, plotX);
                int x2 = Math.min(x, plotX + plotW - 1);
                for (int cx = x1; cx <= x2; cx++) {
                    // t0 and t1 are the segment fractions at this column and the next, and the
                    // fill from cy to ny keeps steep segments unbroken. From (10, 50) to (12, 30),
                    // column 10 covers rows 40..50, column 11 covers 30..40 and column 12 covers
                    // row 30.
                    double t0 = x == prevX ? 1 : (double) (cx - prevX) / (x - prevX);
                    double t1 = x == prevX ? 1 : Math.min(1, (double) (cx + 1 - prevX) / (x - prevX));
                    int cy = (int) Math.round(prevY + (y - prevY) * t0);
                    int ny = cx < x ? (int) Math.round(prevY + (y - prevY) * t1) : cy;
                    int c = color;
                    if (signed) {
                        // With zero inside the range, each column is colored by whether it lies at
                        // or above the zero row; otherwise one color is used, chosen by whether
                        // max is positive.
                        boolean up = zeroInside ? cy <= zero : max > 0;
                        c = up ? 0xFF3DDC84 : 0xFFFF3B4E;
                    }
                    if (fill) {
                        // Keeps the line's RGB and replaces its alpha with 0x1E for a faint fill.
                        int fillColor = (c & 0x00FFFFFF) | 0x1E000000;
                        if (cy < base) g.fill(cx, cy, cx + 1, base, fillColor);
                        else if (cy > base) g.fill(cx, base, cx + 1, cy, fillColor);
                    }
                    // Dashed lines draw 3 columns and skip 3.
                    if (!dashed || cx / 3 % 2 == 0) g.fill(cx, Math.min(cy, ny), cx + 1, Math.max(cy, ny) + 1, c);
                }
            } else if (i == b || !nextUsable(v, i, b)) {
                // isolated finite island: no neighboring segment will paint it
                int c = signed ? (value >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E) : color;
                // Reached only for the first point after a break or at the start; it gets a 3×3
                // dot when no usable value follows it.
                g.fill(x - 1, y - 1, x + 2, y + 2, c);
            }
            prevX = x;
            prevY = y;
        }
        // extend the last known value to the right edge; dashed lines do not extend
        if (!dashed && prevX != Integer.MIN_VALUE) {
            // Undashed lines carry the last value flat up to the view's end, clamped to the plot.
            int xEnd = Math.min(plotX + plotW - 1, px(to, from, to));
            if (xEnd > prevX) {
                int c = signed
                        ? (zeroInside ? (prevY <= zero ? 0xFF3DDC84 : 0xFFFF3B4E) : (max > 0 ? 0xFF3DDC84 : 0xFFFF3B4E))
                        : color;
                for (int cx = prevX; cx <= xEnd; cx++) {
                    if (fill) {
                        int fillColor = (c & 0x00FFFFFF) | 0x1E000000;
                        if (prevY < base) g.fill(cx, prevY, cx + 1, base, fillColor);
                        else if (prevY > base) g.fill(cx, base, cx + 1, prevY, fillColor);
                    }
                    g.fill(cx, prevY, cx + 1, prevY + 1, c);
                }
            }
        }
    }

    private boolean nextUsable(double[] v, int i, int b) {
        // NaN entries are skipped, and the first non-NaN value decides the result; if none
        // remains, it is false.
        for (int j = i + 1; j <= b; j++) if (!Double.isNaN(v[j])) return usable(v[j]);
        return false;
    }

    /** True when the point is over the plotted area. */
    public boolean over(double mouseX, double mouseY) {
        // plotW is 0 until a render draws something, so this is false before that.
        return plotW > 0 && Ui.inside(mouseX, mouseY, plotX, plotY, plotX + plotW, plotY + plotH);
    }

    /** Starts a pan drag over the plot area; a double click resets the zoom. Returns true when consumed. */
    public boolean click(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only the primary button is handled; a double click inside the plot resets the zoom
        // instead of starting a pan.
        if (button != 0 || !over(mouseX, mouseY)) return false;
        if (doubleClick) {
            reset();
            return true;
        }
        dragging = true;
        lastX = mouseX;
        pressX = mouseX;
        moved = false;
        return true;
    }

    public boolean drag(double mouseX) {
        if (!dragging || plotW <= 0) return false;
        double dx = mouseX - lastX;
        lastX = mouseX;
        if (Math.abs(mouseX - pressX) > 2) moved = true;
        double width = viewEnd - viewStart;
        // The view moves against the mouse and scales with its width: plotW 200, width 0.5 and dx
        // +40 give a shift of −0.1.
        double shift = -dx / plotW * width;
        // The shift is clamped so the window stays within 0..1; an unzoomed view of width 1 cannot
        // pan.
        shift = Math.max(-viewStart, Math.min(1.0 - viewEnd, shift));
        viewStart += shift;
        viewEnd += shift;
        return true;
    }

    /** Ends a drag; true when it was only a click (no movement past 2px). */
    public boolean release() {
        // Also clears dragging, so later drag() calls are ignored.
        boolean wasClick = dragging && !moved;
        dragging = false;
        return wasClick;
    }

    /** Data index nearest an X pixel within the current view, or -1. */
    public int nearest(double mouseX) {
        if (plotW <= 0 || times.length == 0) return -1;
        // Uses the plot and view bounds saved by the last render, not values recomputed here.
        double at = viewFrom + (mouseX - plotX) / plotW * (viewTo - viewFrom);
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < times.length; i++) {
            // Only samples inside the last view with at least one usable value are candidates.
            if (times[i] < viewFrom || times[i] > viewTo || !anyValue(i)) continue;
            double d = Math.abs(times[i] - at);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Mouse wheel over the plot zooms the time axis around the cursor. */
    public boolean scroll(double mouseX, double mouseY, double amount) {
        // Needs at least three samples and a non-zero wheel amount.
        if (!over(mouseX, mouseY) || amount == 0 || times.length < 3) return false;
        double f = (mouseX - plotX) / plotW;
        double width = viewEnd - viewStart;
        // anchor is the view fraction under the cursor, held in place across the zoom.
        double anchor = viewStart + f * width;
        // minimum width limited by the sampling density
        double minWidth = Math.min(1, Math.max(0.01, 4.0 / times.length));
        // A positive amount shrinks the width to 80%; a negative one grows it by 25%, up to the
        // full range.
        double next = Math.max(minWidth, Math.min(1.0, width * (amount > 0 ? 0.8 : 1.25)));
        double start = anchor - f * next;
        // The start is clamped so the whole window stays inside 0..1.
        start = Math.max(0, Math.min(1.0 - next, start));
        viewStart = start;
        viewEnd = start + next;
        return true;
    }
}
