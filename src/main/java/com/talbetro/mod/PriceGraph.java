/*
 * Adds a small price-history image to an item's tooltip with up to two panels: one for the /orders
 * history and one for the auction-house history. of() checks the settings and the item's data and
 * returns a PriceGraph holding only the item key. View reads the item again by that key at draw
 * time. If both histories have at least two positive samples it draws two side-by-side panels,
 * otherwise one full-width panel. Each panel shows a label, the percent change from the first to
 * the last positive value, and a line drawn through Chart.
 */
package com.talbetro.mod;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Price sparklines for an item: /orders price and auction house price
 * history, drawn as an inline image in the hover tooltip, each with its
 * percentage change.
 */
public record PriceGraph(String key) implements TooltipComponent {
    static final int ORDERS = 0xFFF0C54D; // /orders
    static final int AH = 0xFF49A5FF;     // auction house

    private static final int W = 74; // one panel width
    /**
     * Horizontal gap between the two panels; a single panel spans both widths plus this gap.
     */
    private static final int GAP = 6;
    /**
     * Height in pixels of each chart box below its label row.
     */
    private static final int CHART = 22;

    /** The graph for the stack, or null when disabled in Settings or without enough data. */
    public static TooltipComponent of(ItemStack stack) {
        Settings.Values s = Settings.get();
        if (!s.tooltips || !s.miniCharts || stack.isEmpty()) return null;
        MarketItem item = ItemKeys.lookup(stack);
        // An item qualifies when either history has at least two positive samples.
        if (item == null || (count(item.spark()) < 2 && count(item.sparkAh()) < 2)) return null;
        return new PriceGraph(item.key());
    }

    /**
     * Only positive entries count; zero and negative entries are ignored.
     */
    private static int count(double[] spark) {
        int n = 0;
        for (double v : spark) if (v > 0) n++;
        return n;
    }

    public static final class View implements ClientTooltipComponent {
        private final String key;

        public View(PriceGraph data) {
            this.key = data.key();
        }

        @Override
        public int getHeight(Font font) {
            return 9 + 2 + CHART + 3; // label row + chart + bottom margin
        }

        @Override
        public int getWidth(Font font) {
            // The width is fixed whether one or two panels are shown.
            return 2 * W + GAP;
        }

        @Override
        public void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor g) {
            // Read again by key on every draw; if the item is missing, nothing is drawn but the
            // space stays reserved.
            MarketItem it = MarketData.item(key);
            if (it == null) return;
            boolean orders = PriceGraph.count(it.spark()) >= 2;
            boolean ah = PriceGraph.count(it.sparkAh()) >= 2;
            if (orders && ah) {
                draw(g, font, x, y + 2, W, "/orders", it.spark(), ORDERS);
                draw(g, font, x + W + GAP, y + 2, W, "/ah", it.sparkAh(), AH);
            } else if (orders) {
                draw(g, font, x, y + 2, 2 * W + GAP, "/orders", it.spark(), ORDERS);
            } else if (ah) {
                draw(g, font, x, y + 2, 2 * W + GAP, "/ah", it.sparkAh(), AH);
            }
        }

        private static void draw(GuiGraphicsExtractor g, Font font, int x, int y, int w, String label,
                                 double[] vals, int color) {
            double first = 0, last = 0;
            for (double v : vals) {
                if (v > 0) {
                    // first == 0 doubles as "not set yet", so it takes the first positive value
                    // and last takes the final one.
                    if (first == 0) first = v;
                    last = v;
                }
            }
            // For example, first 200 and last 250 give 25.0, shown as "+25.0%"; with no positive
            // value the result is 0, shown as "+0.0%".
            double pct = first > 0 ? (last - first) / first * 100 : 0;
            // Locale.ROOT keeps a dot as the decimal separator in every locale.
            String delta = (pct >= 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f%%", pct);
            g.text(font, label, x, y, color);
            g.text(font, delta, x + w - font.width(delta), y, pct >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E, false);
            // The chart box starts 11 px below the label row.
            int top = y + 11;
            g.fill(x, top, x + w, top + CHART, 0x50000000);
            g.fill(x, top + CHART - 1, x + w, top + CHART, 0x30FFFFFF);
            double[] r = Chart.range(vals);
            // A null range from Chart.range draws no line; otherwise the line sits 1 px inside the
            // box.
            if (r != null) Chart.line(g, vals, r[0], r[1], x + 1, top + 1, w - 2, CHART - 2, color);
        }
    }
}
