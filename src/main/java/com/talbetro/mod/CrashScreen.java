/*
 * Shows Crash rows as a scrollable grid of cards, with two filter chips on the title line. build
 * picks the column count and card width from the width between cl and cr. rebuild then filters the
 * shared Crash rows, sorts them by risk and then drop, and clamps scroll. Data reloads when it is
 * older than 30s on build or 60s on tick, and each load calls rebuild when it finishes.
 * drawContent records the chip rectangles in hits each frame for mouseClicked. Card clicks are
 * mapped from their coordinates back to a row index and open MarketScreen on that item.
 */
package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

/** Crash predictions as a card grid, riskiest first. */
public class CrashScreen extends Dashboard {
    private static final String[] FILTERS = {"Crash detection", "All items"};

    /**
     * Static, so the chosen chip survives closing and reopening the screen: 0 is "Crash detection"
     * and 1 is "All items".
     */
    private static int filter;
    private final List<Crash.Row> rows = new ArrayList<>();

    private static final int CARD_H = 78, GAP = 6;
    /**
     * Each entry holds x1, y1, x2, y2, a 0, and the filter index at [5]. The list is refilled on
     * every draw, so clicks are tested against the last frame.
     */
    private final List<int[]> hits = new ArrayList<>();
    private double scroll;
    private int listTop, cols = 1, cardW;

    public CrashScreen() {
        super("Crash detector");
    }

    @Override
    protected Page page() {
        return Page.CRASH;
    }

    @Override
    protected void build() {
        // Leaves room above the grid for the title and chip line and the description line drawn at
        // ct+22.
        listTop = ct + 36;
        stackToggle(cr - 54, ct - 1, this::rebuild);
        int w = cr - cl;
        // 3 columns from 420px up, 2 from 260px, otherwise 1. Example with w 500: 3 columns, and
        // cardW is (500-12)/3 = 162.
        cols = w >= 420 ? 3 : w >= 260 ? 2 : 1;
        cardW = (w - GAP * (cols - 1)) / cols;
        // loadedAt is 0 before any load, so the first open always fetches.
        if (System.currentTimeMillis() - Crash.loadedAt() > 30_000) Crash.load(this::rebuild);
        rebuild();
    }

    private int contentHeight() {
        // Rounds up. Example: 7 rows in 3 columns make 3 lines, so the height is 3 * 84 = 252.
        int lines = (rows.size() + cols - 1) / cols;
        return lines * (CARD_H + GAP);
    }

    @Override
    public void tick() {
        // Runs every tick, but Crash.load ignores calls while a request is still pending.
        if (System.currentTimeMillis() - Crash.loadedAt() > 60_000) Crash.load(this::rebuild);
    }

    private void rebuild() {
        rows.clear();
        boolean all = filter == 1;
        for (Crash.Row r : Crash.rows()) {
            // Only keys MarketData knows are kept. Filter 0 keeps rows whose key is not a leftover
            // and filter 1 keeps only leftover keys, so the two chips never show the same row.
            if (MarketData.item(r.key()) != null && LeftoverKeys.isLeftover(r.key()) == all) rows.add(r);
        }
        // Riskiest first, then the biggest drop.
        rows.sort(Comparator.comparingInt(Crash.Row::risk).reversed()
                .thenComparing(r -> -r.drop()));
        // The row count may have shrunk, so scroll is pulled back within how far the grid
        // overflows the list height.
        double max = Math.max(0, contentHeight() - (cb - listTop));
        scroll = Math.max(0, Math.min(scroll, max));
    }

    /** Red for danger, amber for watch, green otherwise. */
    private static int riskColor(int risk) {
        return risk >= 70 ? 0xFFFF3B4E : risk >= 40 ? 0xFFF2C14E : 0xFF3DDC84;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // Chips are tested before cards; choosing one resets the scroll to the top.
        for (int[] h : hits) {
            if (Ui.inside(mx, my, h[0], h[1], h[2], h[3])) {
                filter = h[5];
                scroll = 0;
                rebuild();
                return true;
            }
        }
        if (Ui.inside(mx, my, cl, listTop, cr, cb)) {
            int line = (int) ((my - listTop + scroll) / (CARD_H + GAP));
            int col = (int) ((mx - cl) / (cardW + GAP));
            int index = line * cols + col;
            // Leftover pixels past the last column can give col equal to cols, and a short last
            // line leaves indexes past the end, so both are rejected.
            if (col < cols && index >= 0 && index < rows.size()) {
                MarketScreen.select(rows.get(index).key());
                minecraft.gui.setScreen(new MarketScreen());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (Ui.inside(mx, my, cl, listTop, cr, cb)) {
            double max = Math.max(0, contentHeight() - (cb - listTop));
            // Each wheel unit moves 30px; a positive vertical value scrolls back toward the top.
            scroll = Math.max(0, Math.min(max, scroll - vertical * 30));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
        hits.clear();
        Ui.text(g, font, "Crash detector", cl, ct + 4, 0xFFEEF0F3);
        // Filter chips sit on the title line.
        int x = cl + font.width("Crash detector") + 10;
        for (int i = 0; i < FILTERS.length; i++) {
            int w = Ui.chip(g, font, FILTERS[i], x, ct + 2, i == filter);
            hits.add(new int[] {x, ct + 2, x + w, ct + 14, 0, i});
            x += w + 3;
        }
        Ui.text(g, font, Ui.clip(font,
                "Items held up by only a few buy orders. If those fill, /orders drops.", cr - cl),
                cl, ct + 22, 0xFF8A8F97);

        // Clips cards that are partly scrolled past the list bounds; the extra pixel on cr keeps
        // the right edge of the last column.
        g.enableScissor(cl, listTop, cr + 1, cb);
        for (int i = 0; i < rows.size(); i++) {
            int x1 = cl + i % cols * (cardW + GAP);
            int y1 = listTop + i / cols * (CARD_H + GAP) - (int) scroll;
            // Skips cards lying completely above or below the visible list.
            if (y1 + CARD_H < listTop || y1 > cb) continue;
            drawCard(g, rows.get(i), x1, y1, x1 + cardW, y1 + CARD_H,
                    Ui.inside(mx, my, x1, Math.max(y1, listTop), x1 + cardW, Math.min(y1 + CARD_H, cb)));
        }
        g.disableScissor();

        if (rows.isEmpty()) {
            // The messages cover never loaded (failed or still loading) and loaded but empty under
            // each filter. A failure after an earlier success keeps the filter message, but it is
            // then drawn in the failure colour.
            String msg = Crash.loadedAt() == 0
                    ? (Crash.failed() ? "Couldn't load crash data, retrying..." : "Loading...")
                    : (filter == 1 ? "No order data for the full catalog yet."
                            : "Nothing is set up to crash right now.");
            Ui.text(g, font, msg, cl + 4, listTop + 6, Crash.failed() ? 0xFFFF3B4E : 0xFF8A8F97);
        }

        int track = cb - listTop, total = contentHeight();
        if (total > track) {
            // The thumb is proportional to the visible share and at least 14px. Example: track 200
            // and total 400 give a 100px thumb, placed by scroll/max along the remaining 100px.
            int thumb = Math.max(14, track * track / total);
            double max = total - track;
            int ty = listTop + (int) ((track - thumb) * (scroll / max));
            g.fill(cr + 2, ty, cr + 4, ty + thumb, 0x55FFFFFF);
        }
    }

    private void drawCard(GuiGraphicsExtractor g, Crash.Row r, int x1, int y1, int x2, int y2, boolean hover) {
        int col = riskColor(r.risk());
        g.fill(x1, y1, x2, y2, hover ? 0xF0222324 : 0xF0191A1B);
        g.fill(x1, y1, x2, y1 + 2, col);
        g.fill(x1, y2 - 1, x2, y2, 0xFF26282B);

        // Risk pill, top right.
        String pill = r.risk() >= 70 ? "DANGER" : r.risk() >= 40 ? "WATCH" : "SAFE";
        int pw = font.width(pill) + 8;
        // Keeps the risk colour's RGB but replaces its alpha with 0x33 for a faint pill
        // background.
        g.fill(x2 - 5 - pw, y1 + 6, x2 - 5, y1 + 17, (col & 0xFFFFFF) | 0x33000000);
        g.text(font, pill, x2 - 1 - pw, y1 + 8, col, false);

        Ui.item(g, ItemKeys.stackFor(r.key()), x1 + 5, y1 + 4, 1.0f);
        Ui.text(g, font, Ui.clip(font, ItemKeys.name(r.key()), x2 - x1 - pw - 36), x1 + 25, y1 + 8, 0xFFEEF0F3);

        // The translate comes before the scale so the doubled text starts at the card point; push
        // and pop keep the scaling off everything drawn after.
        g.pose().pushMatrix();
        g.pose().translate(x1 + 6, y1 + 21);
        g.pose().scale(2.0f, 2.0f);
        g.text(font, r.risk() + "%", 0, 0, col, false);
        g.pose().popMatrix();

        // Crash-gauge bar: riskier is further right and redder.
        int bx1 = x1 + 6, bx2 = x2 - 6, by = y1 + 41;
        g.fill(bx1, by, bx2, by + 3, 0xFF262729);
        // Risk is clamped to 2..100, so even zero risk shows a sliver. Example: a 150px bar at
        // risk 55 fills 82.5 px, which rounds to 83.
        int fillTo = bx1 + (int) Math.round((bx2 - bx1) * Math.min(100, Math.max(2, r.risk())) / 100.0);
        for (int x = bx1; x < fillTo; x++) {
            // The colour depends on the pixel's place along the full bar, not on the risk, so a
            // higher risk only reaches further into the gradient.
            double t = (x - bx1) / (double) Math.max(1, bx2 - bx1);
            g.fill(x, by, x + 1, by + 3, blend(t));
        }

        // Money.format is used for its number formatting, with the "$" stripped because this is a
        // count, not a price.
        String a = r.hasCliff()
                ? r.orders() + " / " + Money.format(r.items()).replace("$", "") + " items"
                : "Solid orders";
        // Prices are divided down to one item unless per-stack display is on.
        double dv = Settings.get().perStack ? 1.0 : Math.max(1, r.basis());
        // Example with basis 64, now 6400 and to 3200: per item this reads drop 50 and to 50 each;
        // with perStack on it reads to 3200 x64.
        String b = r.hasCliff() ? "drop " + Money.format((r.now() - r.to()) / dv) : "";
        String c = r.hasCliff()
                ? "to " + Money.format(r.to() / dv)
                        + (r.basis() > 1 ? (dv > 1.0 ? " each" : " x" + r.basis()) : "")
                : "";
        String d = r.hasCliff() ? Crash.eta(r.eta()) + " left" : "";
        // The four texts sit in two columns of two lines, each clipped to half the card's inner
        // width.
        int half = (x2 - x1 - 12) / 2;
        Ui.text(g, font, Ui.clip(font, a, half - 4), x1 + 6, y1 + 50, 0xFFC4C8CE);
        Ui.text(g, font, Ui.clip(font, b, half - 4), x1 + 6 + half, y1 + 50, 0xFFFF3B4E);
        Ui.text(g, font, Ui.clip(font, c, half - 4), x1 + 6, y1 + 62, 0xFFC4C8CE);
        Ui.text(g, font, Ui.clip(font, d, half - 4), x1 + 6 + half, y1 + 62, 0xFF8A8F97);
    }

    /**
     * A three-stop gradient: t below 0.5 goes from the first stop to the middle one, the rest from
     * the middle to the last, and k rescales each half to 0..1. Example: t 0.25 lands halfway
     * between the first two stops; channels are truncated.
     */
    private static int blend(double t) {
        int[] a = {0x9B, 0xE3, 0x7A}, m = {0xF2, 0xC1, 0x4E}, z = {0xFF, 0x6B, 0x81};
        int[] from = t < 0.5 ? a : m, to = t < 0.5 ? m : z;
        double k = t < 0.5 ? t * 2 : (t - 0.5) * 2;
        int r = (int) (from[0] + (to[0] - from[0]) * k);
        int g = (int) (from[1] + (to[1] - from[1]) * k);
        int b = (int) (from[2] + (to[2] - from[2]) * k);
        return 0xFF00_0000 | r << 16 | g << 8 | b;
    }
}
