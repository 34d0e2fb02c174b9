/*
 * Draws three overlay panels: swing signals, a watchlist of favorites, and rows from the Market
 * page. Each panel is placed through Hud.place under its own id and drawn in local unscaled
 * coordinates between Hud.begin and Hud.end. When its setting is off or huds are hidden, the panel
 * clears its slot instead. The swings panel reuses a cached signal list that rebuild() regenerates
 * at most once a second from MarketData, Swings state and Settings filters. dayChange supplies the
 * watchlist's up/down percentage.
 */
package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class MarketHud {
    /**
     * ARGB colors; the b0 alpha keeps the panel background translucent.
     */
    private static final int BG = 0xb0161718;
    private static final int MUTED = 0xffa6aab1, WHITE = 0xffeef0f3;

    private static boolean hidden(Minecraft mc) { return Hud.hidden(); }

    // Cached signal list, rebuilt at most once a second.
    private record Signal(String key, Swings.State state) {}
    /**
     * Only ever replaced as a whole by rebuild(), so the draw loop walks a list that is not
     * changed under it.
     */
    private static List<Signal> signals = new ArrayList<>();
    /**
     * Starts at 0, so the first frame always rebuilds.
     */
    private static long builtAt;
    private static final int MAX_WATCH = 5;

    private MarketHud() {
    }

    public static void swings(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!Settings.get().swingHud || hidden(mc)) { Hud.clear("swings"); return; }
        long now = System.currentTimeMillis();
        if (now - builtAt > 1000) { builtAt = now; rebuild(); }
        var font = mc.font;
        float scale = Hud.scale("swings", 0.75f);

        // default spot = right under the portfolio box
        int defTop = PortfolioHud.bottom > 0 ? PortfolioHud.bottom + 4 : 4;
        double[] saved = Settings.get().hudPos.get("swings");
        // Only the saved y is used here, to size the columns; a missing or negative y falls back
        // to the default top.
        int startY = saved != null && saved.length > 1 && saved[1] >= 0 ? (int) Math.round(saved[1]) : defTop;

        // In edit mode a placeholder is drawn so the empty panel can still be positioned.
        if (signals.isEmpty()) {
            if (Hud.editing()) {
                String t = "Swings · no signals right now";
                int w = font.width(t) + 10;
                int[] at = Hud.place("swings", 4, defTop, Math.round(w * scale), Math.round(14 * scale));
                Hud.begin(g, at[0], at[1], scale);
                g.fill(0, 0, w, 14, BG); g.text(font, t, 5, 3, MUTED);
                Hud.end(g);
            } else Hud.clear("swings");
            return;
        }

        // column-major packing: each column fills the screen top → bottom
        int screenH = (int) ((mc.getWindow().getGuiScaledHeight() - startY) / scale);
        int top = 0, left = 0, rowH = 12, iconSlot = 11;
        // Example: (333 - 30) / 12 = 25 rows per column, never fewer than 4.
        int perColumn = Math.max(4, (screenH - 30) / rowH);
        // Ceiling division. Example: 12 signals at 4 per column gives 3 columns.
        int columns = (signals.size() + perColumn - 1) / perColumn;
        // The panel is as tall as its fullest column.
        int rows = Math.min(signals.size(), perColumn);
        int count = signals.size();
        String[] names = new String[count], prices = new String[count], pcts = new String[count];
        int[] colName = new int[columns], colPrice = new int[columns], colPct = new int[columns];
        int tagW = 0;
        // One tag width is shared by all columns: the widest label plus 6 px padding.
        for (Signal s : signals) tagW = Math.max(tagW, font.width(Swings.hudLabel(s.state())) + 6);
        for (int i = 0; i < count; i++) {
            Signal s = signals.get(i);
            MarketItem it = MarketData.item(s.key());
            double price = s.state().mainPrice();
            names[i] = Ui.clip(font, ItemKeys.name(s.key()), 96);
            prices[i] = price > 0 ? Money.format(price / Dashboard.divisor(it)) : "-";   // per-stack or each
            pcts[i] = Money.percent(s.state().mainChange());
            // Column index of row i. Example: with 25 per column, row 30 falls in column 1.
            int c = i / perColumn;
            colName[c] = Math.max(colName[c], font.width(names[i]));
            colPrice[c] = Math.max(colPrice[c], font.width(prices[i]));
            colPct[c] = Math.max(colPct[c], font.width(pcts[i]));
        }
        int[] colW = new int[columns];
        int total = 0;
        for (int c = 0; c < columns; c++) {
            // tag | icon | name | price | pct, with gaps and padding
            colW[c] = tagW + 4 + iconSlot + 4 + colName[c] + 8 + colPrice[c] + 8 + colPct[c] + 5;
            total += colW[c];
        }
        String title = "Swings · " + count + (Settings.get().perStack ? " · x64" : " · x1");
        // The panel is never narrower than its title.
        total = Math.max(total, font.width(title) + 10);
        // 14 px header, 12 px per row and 2 px bottom padding. Example: 5 rows gives 76.
        int height = 14 + rows * rowH + 2;

        // Hud.place receives the scaled footprint and returns the on-screen position.
        int[] at = Hud.place("swings", 4, defTop, Math.round(total * scale), Math.round(height * scale));
        Hud.begin(g, at[0], at[1], scale);
        g.fill(left, top, left + total, top + height, BG);
        g.text(font, title, left + 5, top + 3, WHITE);
        int cx = left;
        for (int c = 0; c < columns; c++) {
            int ry = top + 14;
            for (int i = c * perColumn; i < Math.min(count, (c + 1) * perColumn); i++) {
                Signal s = signals.get(i);
                var st = s.state();
                int color = Swings.color(st);
                String tag = Swings.hudLabel(st);
                // The tag backdrop reuses the signal color with its alpha replaced by 0x40.
                g.fill(cx + 4, ry - 1, cx + 4 + tagW, ry + 8, (color & 0xffffff) | 0x40000000);
                // Centers the label inside the shared tag width.
                g.text(font, tag, cx + 4 + (tagW - font.width(tag)) / 2, ry, color, false);
                int iconX = cx + tagW + 6;
                Ui.item(g, ItemKeys.stackFor(s.key()), iconX, ry - 2, 0.6f);
                int textX = iconX + iconSlot;
                g.text(font, names[i], textX, ry, WHITE);
                // Price and percentage are right-aligned to the ends of their column's fields, so
                // the numbers line up down the column.
                int priceRight = textX + colName[c] + 8 + colPrice[c];
                g.text(font, prices[i], priceRight - font.width(prices[i]), ry, MUTED, false);
                int pctRight = priceRight + 8 + colPct[c];
                g.text(font, pcts[i], pctRight - font.width(pcts[i]), ry, color, false);
                ry += rowH;
            }
            cx += colW[c];
        }
        Hud.end(g);
    }

    private static void rebuild() {
        Map<String, Swings.Data> data = Swings.data();
        List<String> off = Settings.get().swingSignalsOff;
        // True when any selected category index is in range and names "all_items"; out-of-range
        // indices are ignored.
        boolean extras = Dashboard.cats.stream().anyMatch(
                i -> i >= 0 && i < Dashboard.CATEGORIES.size() && "all_items".equals(Dashboard.CATEGORIES.get(i).id()));
        // group by signal type so Buy/Sell/Sell Orders each get their own guaranteed lane
        List<Signal> buys = new ArrayList<>(), sellAh = new ArrayList<>(), sellOrders = new ArrayList<>();
        for (MarketItem item : MarketData.all()) {
            String key = item.key();
            // leftover items only show with the catch-all category selected or when pinned
            if (LeftoverKeys.dropped(key)
                    || LeftoverKeys.isLeftover(key) && !extras && !Settings.get().pinned.contains(key)) continue;
            if (Settings.get().swingHidden.contains(key)) continue;
            var st = Swings.state(key, data.get(key));
            // Skips inactive states and signal types switched off in settings.
            if (!st.active() || off.contains(st.signal())) continue;
            Signal s = new Signal(key, st);
            // Signals other than these three types are discarded.
            switch (st.signal()) {
                case "buy" -> buys.add(s);
                case "sell" -> sellAh.add(s);
                case "investment" -> sellOrders.add(s);
                default -> {
                }
            }
        }
        // Sorts descending by the size of the move. Example: -8% ranks before +5%.
        Comparator<Signal> byMove = (a, b) -> Double.compare(Math.abs(b.state().mainChange()),
                Math.abs(a.state().mainChange()));
        buys.sort(byMove);
        sellAh.sort(byMove);
        sellOrders.sort(byMove);
        List<Signal> all = new ArrayList<>();
        // guarantee a few slots per lane, then fill up to 12 from the rest
        take(all, buys, 4);
        take(all, sellAh, 4);
        take(all, sellOrders, 4);
        List<Signal> rest = new ArrayList<>();
        // Math.min keeps subList in range when a lane has fewer than 4 entries.
        rest.addAll(buys.subList(Math.min(4, buys.size()), buys.size()));
        rest.addAll(sellAh.subList(Math.min(4, sellAh.size()), sellAh.size()));
        rest.addAll(sellOrders.subList(Math.min(4, sellOrders.size()), sellOrders.size()));
        // Higher priority first, with ties broken by size of move.
        rest.sort((a, b) -> {
            int p = b.state().priority() - a.state().priority();
            return p != 0 ? p : byMove.compare(a, b);
        });
        // Example: 6 buys, 1 sell and no orders gives 4 + 1 guaranteed entries plus the 2
        // remaining buys, for 7 in total.
        for (Signal s : rest) {
            if (all.size() >= 12) break;
            all.add(s);
        }
        // The final sort interleaves the lanes by priority for display.
        all.sort((a, b) -> {
            int p = b.state().priority() - a.state().priority();
            return p != 0 ? p : byMove.compare(a, b);
        });
        signals = all;
    }

    private static void take(List<Signal> out, List<Signal> src, int n) {
        // Copies the first n entries, or fewer if the source is shorter.
        for (int i = 0; i < Math.min(n, src.size()); i++) out.add(src.get(i));
    }

    // ── Watchlist - live prices for pinned favorites, top center ────────────
    public static void watchlist(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        List<String> favorites = Settings.get().favorites;
        // An empty favorites list clears the panel just as turning the setting off does.
        if (!Settings.get().watchHud || favorites.isEmpty() || hidden(mc)) { Hud.clear("watchlist"); return; }
        var font = mc.font;
        int screenW = mc.getWindow().getGuiScaledWidth();
        // build entries first so the width fits within 70% of the screen
        List<String[]> parts = new ArrayList<>();   // {price, change}
        List<String> keys = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        int total = 0;
        for (String key : favorites) {
            // At most MAX_WATCH entries are shown; unknown keys are skipped without using a slot.
            if (keys.size() >= MAX_WATCH) break;
            MarketItem it = MarketData.item(key);
            if (it == null) continue;
            boolean shop = Swings.isShopOnly(key);
            // Shop-only items, or items without buy orders, show the AH low instead.
            double raw = !shop && it.orders() > 0 ? it.orders() : it.ahLow();
            String price = raw > 0 ? Money.format(raw / Dashboard.divisor(it)) : "-";
            // change across the sparkline
            double ch = dayChange(it);
            // A NaN change leaves the change text empty, and the entry then omits it.
            String change = Double.isNaN(ch) ? "" : (ch >= 0 ? "▲" : "▼") + String.format(Locale.ROOT, "%.1f%%", Math.abs(ch));
            // 11 px icon slot, the price, and a 3 px gap before any change text.
            int w = 11 + font.width(price) + (change.isEmpty() ? 0 : 3 + font.width(change));
            // Each later entry also costs a 12 px separator. The first entry is always kept.
            // Example: a 480 px screen stops adding entries past 336 px.
            if (total + w + 12 > screenW * 0.7 && !keys.isEmpty()) break;
            total += w + (keys.isEmpty() ? 0 : 12);
            keys.add(key);
            parts.add(new String[]{price, change});
            // Green for a rise, red for a fall, muted when there is no history.
            colors.add(Double.isNaN(ch) ? MUTED : (ch >= 0 ? 0xff4ce5b1 : 0xffff6b81));
        }
        if (keys.isEmpty()) { Hud.clear("watchlist"); return; }
        int width = total + 10;
        float ws = Hud.scale("watchlist", 1.0f);
        // Centers horizontally using the scaled width; the default y is 2.
        int[] at = Hud.place("watchlist", Math.round((screenW - width * ws) / 2f), 2,
                Math.round(width * ws), Math.round(13 * ws));
        Hud.begin(g, at[0], at[1], ws);
        int x = 0, y = 0;
        g.fill(x, y, x + width, y + 13, BG);
        int cx = x + 5;
        for (int i = 0; i < keys.size(); i++) {
            // Draws a 1 px divider 5 px into the 12 px gap between entries.
            if (i > 0) { g.fill(cx + 5, y + 3, cx + 6, y + 10, 0x40ffffff); cx += 12; }
            Ui.item(g, ItemKeys.stackFor(keys.get(i)), cx, y + 2, 0.5f);
            cx += 11;
            var p = parts.get(i);
            g.text(font, p[0], cx, y + 3, WHITE); cx += font.width(p[0]);
            if (!p[1].isEmpty()) { cx += 3; g.text(font, p[1], cx, y + 3, colors.get(i), false); cx += font.width(p[1]); }
        }
        Hud.end(g);
    }

    // ── Market overlay - rows from the Market page, bottom-left by default ──
    public static void market(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!Settings.get().marketHud || hidden(mc)) { Hud.clear("market"); return; }

        var font = mc.font;
        // Clamps the configured row count to the range 3 to 24.
        int max = Math.max(3, Math.min(24, Settings.get().marketHudRows));
        List<MarketScreen.Row> rows = MarketScreen.hudRows(max);
        float scale = Hud.scale("market", 0.85f);

        // default resting spot = bottom-left corner
        int sh = mc.getWindow().getGuiScaledHeight();
        String head = "Flip";
        // header leads with freshness: "Market · 14s ago"
        MarketItem clock = MarketData.item(MarketScreen.selected());
        // Uses the selected item's scan time for freshness, falling back to the first row.
        if (clock == null && !rows.isEmpty()) clock = rows.get(0).item();
        String title = "Market · " + MarketScreen.agoFor(clock);

        // footprint (scaled) → default position, then draw in unscaled local coords
        int rowH = 22, innerW = 210;
        // Starts from the header width so the metric column also fits "Flip".
        int metricW = font.width(head);
        for (MarketScreen.Row r : rows) {
            metricW = Math.max(metricW, font.width(MarketScreen.metricFlip(r.item()).text()));   // footprint covers the widest headline
            metricW = Math.max(metricW, font.width(MarketScreen.metricFlip(r.item()).note()));
        }
        innerW = Math.max(innerW, 156 + metricW + 12);   // never underrun the drawn row
        // An empty list still reserves one row for the status message. Example: 4 rows gives 15 +
        // 88 + 3 = 106.
        int height = 15 + Math.max(1, rows.size()) * rowH + 3;
        // By default the bottom edge sits 6 px above the screen bottom, and the panel never goes
        // above y = 4.
        int[] at = Hud.place("market", 4, Math.max(4, sh - Math.round(height * scale) - 6),
                Math.round(innerW * scale), Math.round(height * scale));
        Hud.begin(g, at[0], at[1], scale);
        g.fill(0, 0, innerW, height, BG);
        // The title is clipped so it stops short of the right-aligned "Flip" label.
        g.text(font, Ui.clip(font, title, innerW - 12 - font.width(head)), 5, 3, WHITE, false);
        g.text(font, head, innerW - 6 - font.width(head), 3, MUTED, false);

        if (rows.isEmpty()) {
            // A market load time of 0 means no prices have arrived yet.
            g.text(font, MarketData.marketLoadedAt() == 0 ? "Loading prices..." : "Nothing matches",
                    6, 18, MUTED, false);
            Hud.end(g);
            return;
        }

        int y = 14;
        for (MarketScreen.Row r : rows) {
            var it = r.item();
            MarketScreen.Metric m = MarketScreen.metricFlip(it);
            Ui.item(g, r.icon(), 4, y + 3, 0.9f);

            String pct = m.text();
            int pctX = innerW - 6 - font.width(pct);
            g.text(font, pct, pctX, y + 2, m.color(), false);
            // The name is clipped to the space left of the metric, but never below 48 px.
            g.text(font, Ui.clip(font, r.name(), Math.max(48, pctX - 30)), 22, y + 2, WHITE, false);

            double dv = Dashboard.divisor(it);
            String o = it.orders() > 0 ? Money.format(it.orders() / dv) : "-";
            String a = it.ahLow() > 0 ? Money.format(it.ahLow() / dv) : "-";
            g.text(font, o, 22, y + 12, it.orders() > 0 ? 0xff4ce5b1 : MUTED, false);
            // The AH price starts 5 px after the order price, in gold when present.
            g.text(font, a, 22 + font.width(o) + 5, y + 12, it.ahLow() > 0 ? 0xfff2c14e : MUTED, false);
            if (!m.note().isEmpty())
                g.text(font, m.note(), innerW - 6 - font.width(m.note()), y + 12, MUTED, false);
            y += rowH;
        }
        Hud.end(g);
    }

    // % change from the first to the last positive sparkline point.
    // NaN if the sparkline has no history yet.
    static double dayChange(MarketItem it) {
        double[] sp = it.spark();
        double first = 0, last = 0;
        // Zero and negative points are treated as gaps. Example: {0, 100, 0, 110} gives first =
        // 100 and last = 110, so the change is 10%; an empty or all-zero array gives NaN.
        for (double v : sp) if (v > 0) { if (first == 0) first = v; last = v; }
        return first > 0 && last > 0 ? (last - first) / first * 100 : Double.NaN;
    }
}
