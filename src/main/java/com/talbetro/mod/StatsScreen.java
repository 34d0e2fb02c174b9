/*
 * Shows a market price-stats page: per-item history fetched from the server for one price mode and
 * time range, cached in a static map keyed by mode and minutes, then filtered, sorted and drawn as
 * rows with an optional detail panel. build lays out the columns and calls load then rebuild; load
 * requests asynchronously and, back on the client thread, stores the result and calls rebuild
 * again, while tick retries stale or failed loads. drawContent refills the hits list with
 * clickable rectangles every frame, and mouseClicked reads them, so clicks act on the last drawn
 * layout. Mode, range, sort and pick are static, so they carry over when the screen is reopened.
 */
package com.talbetro.mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

// Market stats: price history per item from /mod/stats, as AH median, buy orders or AH low
// over 24h, 7d or 30d, with sortable columns and a side panel for the picked item. Every
// number can be read as each item or per stack. Click a picked row again to open it in the Market.
public class StatsScreen extends Dashboard {

    /**
     * Mode index 1 means buy orders and 2 means AH low, anything else the median; the same index
     * selects the label, the f query value and the branches in leftoverStat and drawContent.
     */
    private static final String[] MODES = {"ah_median", "orders", "ah_low"};
    private static final String[] MODE_LABELS = {"AH Median", "Orders", "AH Low"};
    private static final String[] RANGE_LABELS = {"24h", "7d", "30d"};
    /**
     * Minutes for each range label (24*60, 7 days, 30 days); sent as the m query value, part of
     * the cache key, and 1440 or less selects the short refresh age.
     */
    private static final int[] RANGE_MIN = {1440, 10080, 43200};
    /**
     * A column's index here is its number everywhere else: Stat.value, colOn, colX, sortCol and
     * header hits. Columns 0 to 3 are prices, 4 and 5 are percentages.
     */
    private static final String[] COLS = {"Current", "Low", "Average", "High", "Range", "Change"};
    /**
     * Row height in pixels; also turns a mouse y into a row index and sets the scroll limits and
     * scrollbar size.
     */
    private static final int ROW = 24;

    private record Stat(String key, String name, int basis, int count,
                        double first, double now, double low, double high, double avg) {
        /**
         * Percent of the way from low to high, for example low 80, high 120, now 110 gives 75; a
         * flat range gives 50. Not clamped here, so bar drawing clamps it.
         */
        double position() { return high > low ? (now - low) / (high - low) * 100 : 50; }
        /**
         * Percent move from first to now, for example first 200, now 250 gives 25; a first of zero
         * gives 0.
         */
        double change() { return first > 0 ? (now - first) / first * 100 : 0; }
        double value(int col) {
            return switch (col) {
                case 0 -> now; case 1 -> low; case 2 -> avg; case 3 -> high;
                case 4 -> position(); default -> change();
            };
        }
    }

    /**
     * at is the wall-clock millis when the list was stored, compared with the max age in load and
     * tick.
     */
    private record Loaded(long at, List<Stat> stats) {}

    // Loaded stats per mode and range.
    private static final Map<String, Loaded> CACHE = new HashMap<>();

    /**
     * Sorting starts on Change (column 5), highest first.
     */
    private static int mode = 0, range = 0, sortCol = 5;
    private static boolean sortDesc = true;
    /**
     * Key of the picked row; empty means no pick.
     */
    private static String picked = "";

    private final List<Stat> rows = new ArrayList<>();
    /**
     * Each entry is {x1, y1, x2, y2, group, index}: group 0 mode chips, 1 range chips, 3 column
     * headers, 4 the open chart button.
     */
    private final List<int[]> hits = new ArrayList<>();
    private boolean loading;
    /**
     * Time of the last failed request; tick waits 15 seconds after it before trying again.
     */
    private long failedAt;
    private String error = "";
    /**
     * Pixel offset of the list, kept between 0 and content height minus visible height.
     */
    private double scroll;

    private int listTop, headY, panelX, listRight, nameRight;
    private int[] colX = new int[COLS.length];
    private boolean[] colOn = new boolean[COLS.length];
    private boolean showPanel;

    public StatsScreen() {
        super("Market stats");
    }

    @Override
    protected Page page() {
        return Page.STATS;
    }

    @Override
    protected void build() {
        // The toggle is given rebuild, which re-sorts because price columns sort by per-item or
        // per-stack value through div.
        stackToggle(cr - 54, ct - 1, this::rebuild);
        headY = ct + 40;
        listTop = headY + 16;
        int w = cr - cl;
        // The side panel takes the right 150 pixels only when the content area is at least 520
        // wide.
        showPanel = w >= 520;
        panelX = showPanel ? cr - 150 : cr;
        listRight = showPanel ? panelX - 8 : cr;

        // fixed columns laid out right to left; Low and Average need a wider list, and any
        // column that would run into the name column is hidden
        int listW = listRight - cl;
        // Name column width is half the list, held between 140 and 220: a 300-wide list gives 150,
        // a 500-wide list gives 220.
        int nameCol = Math.max(140, Math.min(220, listW / 2));
        // Current and Change are always asked for, Average from 340 wide, Low from 380; High and
        // Range start off.
        colOn = new boolean[]{true, listW >= 380, listW >= 340, false, false, true};
        int[] widths = {54, 48, 52, 48, 58, 56};
        int x = listRight - 4;
        // Walking from the right gives Change the rightmost slot; colX holds each column's right
        // edge, since values are right-aligned.
        for (int c = COLS.length - 1; c >= 0; c--) {
            if (!colOn[c]) continue;
            if (x - widths[c] < cl + nameCol) { colOn[c] = false; continue; }
            colX[c] = x;
            x -= widths[c];
        }
        // Left edge of the leftmost shown column, which bounds the name and scan text.
        nameRight = x;

        // load returns at once when a fresh cache entry exists, so rebuild can fill rows straight
        // away.
        load();
        rebuild();
    }

    /**
     * For example "orders|10080" for buy orders over 7 days.
     */
    private String cacheKey() { return MODES[mode] + "|" + minutes(); }
    private int minutes() { return RANGE_MIN[range]; }

    private void load() {
        String key = cacheKey();
        Loaded hit = CACHE.get(key);
        // the 24h range refreshes after 90 seconds, longer ranges after 10 minutes
        long maxAge = minutes() <= 1440 ? 90_000 : 600_000;
        if (hit != null && System.currentTimeMillis() - hit.at() < maxAge) return;
        // Only one request runs at a time; a mode or range picked meanwhile is caught when this
        // one finishes.
        if (loading) return;
        loading = true;
        error = "";
        // The reply is handled inside minecraft.execute so screen state is only changed on the
        // client thread.
        MarketData.api("/mod/stats?f=" + MODES[mode] + "&m=" + minutes()).thenAccept(json -> minecraft.execute(() -> {
            // anything but an array is an error: note the time for the retry backoff and
            // cache nothing
            if (json == null || !json.isJsonArray()) {
                failedAt = System.currentTimeMillis();
                error = json != null && json.isJsonObject() && json.getAsJsonObject().has("error")
                        ? json.getAsJsonObject().get("error").getAsString() : "Couldn't load stats";
            }
            // Each element carries k (key), b (basis, at least 1, default 1), n (count), f, c, lo,
            // hi and avg; missing or null numbers read as 0, and items sanitize rejects are left
            // out.
            if (json != null && json.isJsonArray()) {
                List<Stat> list = new ArrayList<>();
                for (JsonElement el : json.getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    String k = o.get("k").getAsString();
                    Stat cleaned = sanitize(k, ItemKeys.name(k),
                        o.has("b") && !o.get("b").isJsonNull() ? Math.max(1, o.get("b").getAsInt()) : 1,
                        o.has("n") && !o.get("n").isJsonNull() ? o.get("n").getAsInt() : 0,
                        num(o, "f"), num(o, "c"), num(o, "lo"), num(o, "hi"), num(o, "avg"));
                    if (cleaned != null) list.add(cleaned);
                }
                // Stored under the key captured when the request started, not the current one.
                CACHE.put(key, new Loaded(System.currentTimeMillis(), list));
            }
            loading = false;
            if (key.equals(cacheKey())) rebuild(); // mode or range changed meanwhile: load that one
            else load();
        }));
    }

    private static double num(JsonObject o, String f) {
        // Zero marks a missing number, which sanitize then fills in.
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsDouble() : 0;
    }

    // Fills in missing numbers and clamps the rest so the range bar and change stay readable:
    // the high at most 1.8x the current price, the low at least a quarter of it, the change
    // within 500% either way. Returns null when there is no price at all.
    private static Stat sanitize(String key, String name, int basis, int count,
                                 double first, double now, double low, double high, double avg) {
        // The negated comparisons also treat NaN as missing.
        if (!(now > 0) && !(low > 0)) return null;
        if (!(now > 0)) now = low;
        if (!(low > 0) || low > now) low = Math.min(low > 0 ? low : now, now);
        if (!(high > 0) || high < now) high = Math.max(high > 0 ? high : now, now);
        if (!(avg > 0)) avg = (low + high + now) / 3;
        // the low and high anchor the range-position bar; keep them near the current price
        double hiCap = now * 1.8;
        if (high > hiCap) high = hiCap;
        double loFloor = now / 4;
        if (low > 0 && low < loFloor) low = loFloor;
        // Clamping can leave the average outside low..high, so it is replaced by the mean of the
        // three.
        if (avg > high || avg < low) avg = (low + now + high) / 3;
        // percent change beyond five times is treated as bad data
        if (!(first > 0)) first = avg > 0 ? avg : now;
        double ch = first > 0 ? (now - first) / first * 100 : 0;
        // For example first 10, now 100 is a 900% rise, so first becomes 100 / 6, about 16.67,
        // which makes the change exactly 500%.
        if (Math.abs(ch) > 500) first = now / (1 + Math.copySign(500.0, ch) / 100);
        return new Stat(key, name, basis, count, first, now, low, high, avg);
    }

    @Override
    protected void categoryChanged() {
        // A new category may hold fewer rows, so the list goes back to the top.
        scroll = 0;
        rebuild();
    }

    private void rebuild() {
        // while the mode is loading, keep the last list on screen instead of wiping it
        Loaded l = CACHE.get(cacheKey());
        // Rows are cleared whenever there is cached data or no request running; only with no cache
        // and a load in flight are they kept.
        if (l != null || !loading) rows.clear();
        HashSet<String> have = new HashSet<>();
        if (l != null) for (Stat s : l.stats()) {
            // skip dropped leftovers and items outside the chosen category
            if (LeftoverKeys.dropped(s.key()) || !catPass(s.key())) continue;
            rows.add(s);
            have.add(s.key());
        }

        // With all items on, leftover items the server sent no history for get a row built
        // from their live market data.
        if (allItemsOn()) for (MarketItem it : MarketData.all()) {
            if (!LeftoverKeys.isLeftover(it.key()) || LeftoverKeys.dropped(it.key())
                || have.contains(it.key()) || !catPass(it.key())) continue;
            Stat syn = leftoverStat(it);
            if (syn != null) {
                rows.add(syn);
                have.add(it.key());
            }
        }

        // Price columns are divided by div so the order matches the shown per-item or per-stack
        // values; equal values fall back to name order.
        Comparator<Stat> cmp = Comparator.comparingDouble(s -> s.value(sortCol) / (sortCol <= 3 ? div(s) : 1));
        if (sortDesc) cmp = cmp.reversed();
        rows.sort(cmp.thenComparing(Stat::name));
        // keep the current pick while it is still listed, otherwise pick the first row
        if (picked.isEmpty() || rows.stream().noneMatch(s -> s.key().equals(picked)))
            picked = rows.isEmpty() ? "" : rows.get(0).key();
        // For example 50 rows is 1200 pixels; with 300 visible the scroll limit is 900.
        double max = Math.max(0, rows.size() * ROW - (cb - listTop));
        scroll = Math.max(0, Math.min(scroll, max));
    }

    // Builds a stat for a leftover item from its live price and sparkline for the current
    // mode. Returns null when there is no price.
    private Stat leftoverStat(MarketItem it) {
        double now;
        double[] spark;
        // Same mode numbering as MODES; the median falls back to the AH low when it has no
        // positive value.
        if (mode == 1) {
            // buy orders use the cleaned best order price
            spark = it.spark();
            now = MarketData.cleanOrders(it);
        } else if (mode == 2) {
            spark = it.sparkAh();
            now = it.ahLow();
        } else {
            spark = it.sparkAh();
            now = LeftoverAh.displayMedian(it);
            if (!(now > 0)) now = it.ahLow();
        }
        // no live price: fall back to the newest positive sparkline point
        if (!(now > 0) && spark != null) {
            for (int i = spark.length - 1; i >= 0; i--)
                if (spark[i] > 0) { now = spark[i]; break; }
        }
        if (!(now > 0)) return null;
        // first, low, high and average come from the positive sparkline points
        double first = now, low = now, high = now, sum = 0;
        int n = 0;
        if (spark != null) for (double v : spark) if (v > 0) {
            if (n == 0) first = v;
            low = Math.min(low, v);
            high = Math.max(high, v);
            sum += v;
            n++;
        }
        // With no usable points the average is now and the count is 1.
        if (n == 0) { n = 1; sum = now; }
        return sanitize(it.key(), ItemKeys.name(it.key()), it.basis(), n, first, now, low, high, sum / n);
    }

    // Divisor for per-item prices; 1 when the per-stack view is on.
    private static double div(Stat s) {
        // For example a basis of 64 and a stack price of 6400 shows 100 each.
        return Settings.get().perStack ? 1 : Math.max(1, s.basis());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // Rectangles are checked in the order they were drawn, and the first one hit handles the
        // click.
        for (int[] h : hits) {
            if (!Ui.inside(mx, my, h[0], h[1], h[2], h[3])) continue;
            switch (h[4]) {
                case 0 -> mode = h[5];
                case 1 -> range = h[5];
                case 4 -> { // open chart: show the picked item in the Market
                    MarketScreen.select(picked);
                    minecraft.gui.setScreen(new MarketScreen());
                    return true;
                }
                // Header clicks: the same column flips direction, a new column starts descending.
                default -> {
                    if (sortCol == h[5]) sortDesc = !sortDesc;
                    else { sortCol = h[5]; sortDesc = true; }
                }
            }
            // Every chip or header click goes back to the top, then load (which does nothing when
            // the cache is fresh) and rebuild.
            scroll = 0;
            load();
            rebuild();
            return true;
        }
        if (Ui.inside(mx, my, cl, listTop, listRight, cb)) {
            // For example my 100, listTop 60, scroll 30 gives (100 - 60 + 30) / 24 = row 2.
            int index = (int) ((my - listTop + scroll) / ROW);
            if (index >= 0 && index < rows.size()) {
                String key = rows.get(index).key();
                // Only a left click on the row already picked opens it in the Market; any other
                // click on a row picks it.
                if (key.equals(picked) && event.button() == 0) {
                    MarketScreen.select(key);
                    minecraft.gui.setScreen(new MarketScreen());
                } else picked = key;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (Ui.inside(mx, my, cl, listTop, listRight, cb)) {
            double max = Math.max(0, rows.size() * ROW - (cb - listTop));
            // Each wheel step moves two rows, and a positive vertical value moves the list up.
            scroll = Math.max(0, Math.min(max, scroll - vertical * ROW * 2));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    /**
     * Loads when nothing is running, the last failure is over 15 seconds old, and the cache entry
     * is missing or older than its max age; failedAt starts at 0, so the first check passes.
     */
    public void tick() {
        Loaded l = CACHE.get(cacheKey());
        long maxAge = minutes() <= 1440 ? 90_000 : 600_000;
        if (!loading && System.currentTimeMillis() - failedAt > 15_000
            && (l == null || System.currentTimeMillis() - l.at() > maxAge)) load();
    }

    /**
     * Draws chips left to right with a 3-pixel gap, registers each as a hit with its group and
     * index, and returns the x after the last chip.
     */
    private int chipRow(GuiGraphicsExtractor g, String[] labels, int selected, int x, int y, int group) {
        for (int i = 0; i < labels.length; i++) {
            int w = Ui.chip(g, this.font, labels[i], x, y, i == selected);
            hits.add(new int[]{x, y, x + w, y + 12, group, i});
            x += w + 3;
        }
        return x;
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Cleared every frame because the rectangles below are rebuilt as they are drawn.
        hits.clear();
        Ui.text(g, this.font, "DonutSMP", cl, ct, 0xFFF2C14E);
        Ui.text(g, this.font, "Market stats", cl, ct + 10, 0xFFEEF0F3);
        String sub = switch (mode) {
            case 1 -> "Buy order prices over " + RANGE_LABELS[range];
            case 2 -> "Auction house lows over " + RANGE_LABELS[range];
            default -> "Auction house medians over " + RANGE_LABELS[range];
        };
        Ui.text(g, this.font, Ui.clip(this.font, sub, Math.max(40, cr - 60 - cl)), cl + this.font.width("Market stats") + 8, ct + 10, 0xFF8A8F97);

        int y2 = ct + 24;
        int x = chipRow(g, MODE_LABELS, mode, cl, y2, 0) + 8;
        chipRow(g, RANGE_LABELS, range, x, y2, 1);
        String count = loading ? "Loading..." : rows.size() + " markets";
        Ui.right(g, this.font, count, cr - 58, y2 + 2, 0xFF8A8F97);

        Ui.text(g, this.font, "Item", cl + 20, headY, 0xFF8A8F97);
        for (int c = 0; c < COLS.length; c++) {
            if (!colOn[c]) continue;
            String label = COLS[c] + (sortCol == c ? (sortDesc ? " v" : " ^") : "");
            int w = this.font.width(label);
            // The header hit area is the label width ending at the column's right edge, plus 2
            // pixels of margin.
            boolean over = Ui.inside(mx, my, colX[c] - w - 2, headY - 2, colX[c] + 2, headY + 10);
            Ui.right(g, this.font, label, colX[c], headY, sortCol == c ? 0xFFEEF0F3 : (over ? 0xFFC4C8CE : 0xFF8A8F97));
            hits.add(new int[]{colX[c] - w - 2, headY - 2, colX[c] + 2, headY + 10, 3, c});
        }
        g.fill(cl, headY + 12, listRight, headY + 13, 0xFF26282B);

        // The scissor clips rows to the list area; rows wholly outside it are skipped below
        // without drawing.
        g.enableScissor(cl, listTop, listRight + 1, cb);
        int y = listTop - (int) scroll;
        int nameMax = Math.max(40, nameRight - 6 - (cl + 20));
        for (int i = 0; i < rows.size(); i++, y += ROW) {
            if (y + ROW < listTop || y > cb) continue;
            Stat s = rows.get(i);
            boolean on = s.key().equals(picked);
            boolean hover = Ui.inside(mx, my, cl, Math.max(y, listTop), listRight, Math.min(y + ROW, cb));
            if (on) {
                g.fill(cl, y, listRight, y + ROW - 1, 0xFF1C1D20);
                g.fill(cl, y, cl + 2, y + ROW - 1, 0xFFF2C14E);
            } else if (hover) g.fill(cl, y, listRight, y + ROW - 1, 0x16FFFFFF);
            else if (i % 2 == 0) g.fill(cl, y, listRight, y + ROW - 1, 0x0CFFFFFF);

            Ui.item(g, ItemKeys.stackFor(s.key()), cl + 2, y + 4, 0.85f);
            Ui.text(g, this.font, Ui.clip(this.font, s.name(), nameMax), cl + 20, y + 2, 0xFFEEF0F3);
            // A basis above 1 says whether the numbers are per stack of that size or each.
            String unit = s.basis() > 1 ? (Settings.get().perStack ? " \u00b7 per x" + s.basis() : " \u00b7 each") : "";
            Ui.text(g, this.font, Ui.clip(this.font, s.count() + " scans" + unit, nameMax), cl + 20, y + 12, 0xFF61656E);

            double dv = div(s);
            int ty = y + 8;
            if (colOn[0]) Ui.right(g, this.font, Money.format(s.now() / dv), colX[0], ty, 0xFFEEF0F3);
            if (colOn[1]) Ui.right(g, this.font, Money.format(s.low() / dv), colX[1], ty, 0xFFFF3B4E);
            if (colOn[2]) Ui.right(g, this.font, Money.format(s.avg() / dv), colX[2], ty, 0xFFC4C8CE);
            if (colOn[3]) Ui.right(g, this.font, Money.format(s.high() / dv), colX[3], ty, 0xFF3DDC84);
            if (colOn[4]) {
                // A 28-pixel bar sits left of a slot as wide as "100%".
                int bx2 = colX[4] - this.font.width("100%") - 4, bx1 = bx2 - 28;
                g.fill(bx1, ty + 3, bx2, ty + 5, 0x40FFFFFF);
                // The marker is 2 pixels wide, so the position, clamped to 0..100, maps over the
                // bar width minus 2; 75% on a 28-wide bar gives an offset of 20.
                int px = bx1 + (int) Math.round(Math.max(0, Math.min(100, s.position())) / 100 * (bx2 - bx1 - 2));
                g.fill(px, ty + 1, px + 2, ty + 7, 0xFFF2C14E);
                Ui.right(g, this.font, Math.round(s.position()) + "%", colX[4], ty, 0xFFC4C8CE);
            }
            if (colOn[5]) {
                double ch = s.change();
                String pct = Money.percent(ch);
                // The tinted pill fits the percent text plus 6 pixels and ends at the column edge.
                int pw = this.font.width(pct) + 6, px = colX[5] - pw;
                int bg = ch > 0 ? 0x334CE5B1 : (ch < 0 ? 0x33FF6B81 : 0x22FFFFFF);
                g.fill(px, ty - 2, colX[5], ty + 10, bg);
                Ui.right(g, this.font, pct, colX[5] - 3, ty, ch > 0 ? 0xFF3DDC84 : (ch < 0 ? 0xFFFF3B4E : 0xFF8A8F97));
            }
        }
        g.disableScissor();
        // The error stays until the next load clears it, so the retry note shows until tick
        // retries.
        if (rows.isEmpty() && !loading) {
            if (!error.isEmpty())
                Ui.text(g, this.font, Ui.clip(this.font, error + ". Retrying in a few seconds.", listRight - cl - 8), cl + 4, listTop + 6, 0xFFFF3B4E);
            else
                Ui.text(g, this.font, "No history for this metric and time. Try a longer range.", cl + 4, listTop + 6, 0xFF8A8F97);
        }
        int track = cb - listTop;
        if (rows.size() * ROW > track) {
            // Thumb size is the visible share of the track, at least 14: a 300 track over 1200 of
            // content gives 75.
            int thumb = Math.max(14, track * track / (rows.size() * ROW));
            double max = rows.size() * ROW - track;
            // With a 75 thumb, a scroll of 450 of 900 places the thumb 112 pixels down.
            int ty = listTop + (int) ((track - thumb) * (scroll / max));
            g.fill(listRight + 1, ty, listRight + 3, ty + thumb, 0x55FFFFFF);
        }

        if (showPanel) drawPanel(g, mx, my);
    }

    /**
     * Null when the pick is not among the current rows.
     */
    private Stat pickedStat() {
        for (Stat s : rows) if (s.key().equals(picked)) return s;
        return null;
    }

    private void drawPanel(GuiGraphicsExtractor g, int mx, int my) {
        Ui.card(g, panelX, listTop - 16, cr, cb, 0x40111112, 0xFF26282B);
        Stat s = pickedStat();
        if (s == null) {
            Ui.text(g, this.font, "Pick an item", panelX + 8, listTop - 6, 0xFF8A8F97);
            return;
        }
        double dv = div(s);
        double ch = s.change();
        Ui.item(g, ItemKeys.stackFor(s.key()), panelX + 7, listTop - 10, 1f);
        Ui.text(g, this.font, Ui.clip(this.font, s.name(), cr - panelX - 16), panelX + 28, listTop - 10, 0xFFEEF0F3);
        Ui.text(g, this.font, MODE_LABELS[mode] + " \u00b7 " + RANGE_LABELS[range], panelX + 28, listTop, 0xFF8A8F97);

        Ui.text(g, this.font, "Current price", panelX + 8, listTop + 16, 0xFF8A8F97);
        Ui.text(g, this.font, Money.format(s.now() / dv), panelX + 8, listTop + 26, 0xFFEEF0F3);
        Ui.text(g, this.font, Money.percent(ch), panelX + 8, listTop + 38, ch > 0 ? 0xFF3DDC84 : (ch < 0 ? 0xFFFF3B4E : 0xFF8A8F97));
        Ui.text(g, this.font, "vs previous " + RANGE_LABELS[range], panelX + 8, listTop + 48, 0xFF61656E);

        int y = listTop + 64;
        String[][] rows3 = {{"Low", Money.format(s.low() / dv)}, {"Average", Money.format(s.avg() / dv)},
            {"High", Money.format(s.high() / dv)}};
        int[] colors = {0xFFFF3B4E, 0xFFC4C8CE, 0xFF3DDC84};
        // The inner panel width is split into three equal columns for low, average and high.
        int col = (cr - panelX - 16) / 3;
        for (int i = 0; i < rows3.length; i++) {
            int sx = panelX + 8 + i * col;
            Ui.text(g, this.font, rows3[i][0], sx, y, 0xFF8A8F97);
            Ui.text(g, this.font, Ui.clip(this.font, rows3[i][1], col - 4), sx, y + 10, colors[i]);
        }

        y += 32;
        Ui.text(g, this.font, "Range position", panelX + 8, y, 0xFF8A8F97);
        Ui.right(g, this.font, Math.round(s.position()) + "%", cr - 8, y, 0xFFC4C8CE);
        int bx1 = panelX + 8, bx2 = cr - 8;
        g.fill(bx1, y + 12, bx2, y + 15, 0x40FFFFFF);
        int px = bx1 + (int) Math.round(Math.max(0, Math.min(100, s.position())) / 100 * (bx2 - bx1 - 2));
        g.fill(px, y + 10, px + 2, y + 17, 0xFFF2C14E);
        y += 28;

        // live sparkline for the mode (orders or AH), falling back to the order sparkline;
        // drawn only when there is room above the button
        MarketItem live = MarketData.item(s.key());
        // Buy orders use the order sparkline, other modes the AH one; a missing or one-point
        // sparkline falls back to the order sparkline.
        double[] spark = live == null ? null : (mode == 1 ? live.spark() : live.sparkAh());
        if (spark == null || spark.length < 2) spark = live == null ? null : live.spark();
        // Chart.range's first two values are the lower and upper bounds passed to Chart.line.
        double[] rr = spark == null ? null : Chart.range(spark);
        String open = "Open chart";
        int ow = this.font.width(open) + 8, ox = panelX + 8;
        int oy = cb - 18;
        // The sparkline is drawn only with more than 40 pixels between it and the button.
        if (rr != null && oy - y > 40) {
            Ui.text(g, this.font, MODE_LABELS[mode] + " spark", panelX + 8, y, 0xFF8A8F97);
            int sparkH = Math.min(56, oy - y - 16);
            // Green when the last point is at least the first, red otherwise.
            Chart.line(g, spark, rr[0], rr[1], panelX + 8, y + 12, cr - panelX - 16, sparkH,
                spark[spark.length - 1] >= spark[0] ? 0xFF3DDC84 : 0xFFFF3B4E);
        }

        boolean over = Ui.inside(mx, my, ox, oy, ox + ow, oy + 12);
        g.fill(ox, oy, ox + ow, oy + 12, over ? 0xFF1E2023 : 0xFF161719);
        Ui.text(g, this.font, open, ox + 4, oy + 2, 0xFFEEF0F3);
        // Group 4, which mouseClicked uses to open the picked item in the Market.
        hits.add(new int[]{ox, oy, ox + ow, oy + 12, 4, 0});
    }
}
