/*
 * Lists market items as cards, filtered by search text, selected categories, the hidden set and
 * enabled signal kinds, and sorted so active signals come first. build lays out the search box and
 * column geometry. rebuild walks MarketData.all(), asks Swings for each item's state and refills
 * the cards list. tick rebuilds whenever the market or swings load time changes. drawContent
 * paints the chips and cards and records the chip hit boxes that mouseClicked reads, so a chip can
 * only be clicked after a frame has drawn it.
 */
package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

// Advanced swings — markets whose price moved off their normal level, with the
// buy / sell-on-AH / sell-to-orders signals from Swings.
public class SwingsScreen extends Dashboard {
    /**
     * Index order matters: entries 0 to 2 line up with SIGNAL_LABELS, chipBoxes slots 0 to 2 and
     * the colors array in drawContent.
     */
    private static final String[] SIGNALS = { "buy", "sell", "investment" };
    private static final String[] SIGNAL_LABELS = { "Buy", "Sell on AH", "Sell to orders" };
    /**
     * Rows are spaced CARD_H + 4 = 42 px apart; rowsHeight, cardAt, mouseScrolled and drawContent
     * all rely on that same pitch.
     */
    private static final int CARD_H = 38;

    private Map<String, Swings.Data> data = Collections.emptyMap();
    private long loadedAt;

    /**
     * The query and the two toggles are static, so they survive closing and reopening the screen,
     * but they are never written to Settings.
     */
    private static String query = "";
    private static boolean showHidden;
    private static boolean showNormals = true;

    /**
     * Selected indices outside CATEGORIES are ignored, so only a valid selection that is neither
     * "all" nor "all_items" makes this true.
     */
    private static boolean hasMainCat() {
        for (int i : cats) if (i >= 0 && i < CATEGORIES.size()) {
            String id = CATEGORIES.get(i).id();
            if (!"all".equals(id) && !"all_items".equals(id)) return true;
        }
        return false;
    }

    // "all" and "all_items" don't count as a category here.
    private static boolean swingsCatPass(String key) {
        // An empty selection lets every key through. A selection holding only "all" or "all_items"
        // rejects every key here; rebuild's onlyExtras branch covers that case for leftovers.
        if (cats.isEmpty()) return true;
        if (!hasMainCat()) return false;
        for (int i : cats) if (i >= 0 && i < CATEGORIES.size()) {
            Category c = CATEGORIES.get(i);
            if ("all".equals(c.id()) || "all_items".equals(c.id())) continue;
            if (inCategory(c, key)) return true;
        }
        return false;
    }

    private record Card(String key, String name, Swings.State state, boolean hidden) {}
    private final List<Card> cards = new ArrayList<>();

    private EditBox search;
    private double scroll;
    private int listTop;
    private int cols, cardW;
    private int chipsY;
    /**
     * Boxes are stored as {x0, y0, x1, y1}: slots 0 to 2 are signal chips, 3 is the normals toggle
     * and 4 is the hidden toggle. They stay null until drawn, and slot 4 is reset to null whenever
     * its chip is not shown.
     */
    private final int[][] chipBoxes = new int[5][];
    private int activeCount;
    /**
     * Holds the XOR of the market and swings load times from the last rebuild; tick compares
     * against it to detect fresh data.
     */
    private long builtFor = -1;

    public SwingsScreen() { super("Advanced swings"); }
    @Override protected Page page() { return Page.SWINGS; }

    @Override
    protected void build() {
        // drawContent recomputes this same width for the search background, so both formulas must
        // stay in step.
        int searchW = Math.min(170, (cr - cl) / 2);
        search = new EditBox(font, cl + 5, ct + 4, searchW - 10, 10, Component.literal("Search"));
        search.setBordered(false);
        search.setMaxLength(40);
        search.setTextColor(0xFFEEF0F3);
        search.setValue(query);
        search.setHint(Component.literal("Search markets...").withColor(0xFF8A8F97));
        // Every keystroke stores the query, jumps back to the top and rebuilds the list.
        search.setResponder(t -> { query = t; scroll = 0; rebuild(); });
        addRenderableWidget(search);
        stackToggle(cr - 54, ct - 1, () -> {});

        chipsY = ct + 22;
        listTop = ct + 40;
        // Two columns appear from 380 px of content width. For a width of 400, each card is (400 -
        // 6 - 6) / 2 = 194 px.
        cols = (cr - cl) >= 380 ? 2 : 1;
        cardW = (cr - cl - 6 - (cols - 1) * 6) / cols;
        setInitialFocus(search);
        data = Swings.data();
        loadedAt = Swings.loadedAt();
        rebuild();
    }

    @Override protected void categoryChanged() { scroll = 0; rebuild(); }

    private void rebuild() {
        builtFor = MarketData.marketLoadedAt() ^ loadedAt;
        cards.clear();
        // The trimmed, lowercased query matches either the lowercased display name or the key with
        // underscores turned into spaces. The key itself is not lowercased.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<String> off = Settings.get().swingSignalsOff;
        activeCount = 0;
        boolean extras = allItemsOn();
        // True when the all-items toggle is on and no real category is selected; in that case only
        // leftover keys are listed.
        boolean onlyExtras = extras && !hasMainCat();
        Swings.ensure();
        data = Swings.data();
        loadedAt = Swings.loadedAt();
        for (MarketItem item : MarketData.all()) {
            String key = item.key();
            if (LeftoverKeys.dropped(key)) continue;
            String name = ItemKeys.name(key);
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)
                    && !key.replace('_', ' ').contains(q)) continue;
            boolean hidden = Settings.get().swingHidden.contains(key);
            if (hidden && !showHidden) continue;
            boolean leftover = LeftoverKeys.isLeftover(key);
            // Read as: onlyExtras ? !leftover : (leftover ? (!extras && !pinned) :
            // !swingsCatPass). Leftovers show only with all-items on or when pinned, and every
            // other key must pass the category filter.
            if (onlyExtras ? !leftover : leftover
                    ? (!extras && !Settings.get().pinned.contains(key))
                    : !swingsCatPass(key)) continue;
            Swings.State st = Swings.state(key, data.get(key));
            // Active cards whose signal is switched off are dropped before counting, so they never
            // add to activeCount.
            if (st.active() && off.contains(st.signal())) continue; // signal filter
            // Counted before the normals filter below, so this total can differ from the number of
            // cards shown.
            if (st.active() && !hidden) activeCount++;
            // A non-empty query overrides both rules. Otherwise, with normals off every inactive
            // card is dropped; with normals on, waiting cards with no usable samples are dropped.
            if ((!showNormals && q.isEmpty() && !st.active())
                    || (showNormals && "waiting".equals(st.signal()) && st.usable() <= 0 && q.isEmpty())) continue;
            cards.add(new Card(key, name, st, hidden));
        }
        // Order: non-hidden first, then non-waiting, then higher priority, then the larger
        // absolute change, then the name ignoring case. For example, at equal priority a card at
        // -20% comes before one at +12%.
        cards.sort((a, b) -> {
            // Hidden items always sink to the bottom, out of the way.
            if (a.hidden() != b.hidden()) return a.hidden() ? 1 : -1;
            boolean aw = "waiting".equals(a.state().signal()), bw = "waiting".equals(b.state().signal());
            if (aw != bw) return aw ? 1 : -1;
            int group = b.state().priority() - a.state().priority();
            if (group != 0) return group;
            int byPct = Double.compare(Math.abs(b.state().mainChange()), Math.abs(a.state().mainChange()));
            if (byPct != 0) return byPct;
            return a.name().compareToIgnoreCase(b.name());
        });
        // The card count may have shrunk, so the old offset could point past the end.
        clampScroll();
    }

    private int rowsHeight() {
        // Uses ceiling division: 5 cards in 2 columns make 3 rows, which is 126 px.
        int rows = (cards.size() + cols - 1) / cols;
        return rows * (CARD_H + 4);
    }

    private void clampScroll() {
        // The furthest scroll is the content height minus the visible list height, and never below
        // zero.
        double max = Math.max(0, rowsHeight() - (cb - listTop));
        scroll = Math.max(0, Math.min(scroll, max));
    }

    public void tick() {
        data = Swings.data();
        loadedAt = Swings.loadedAt();
        // Rebuilds only when the data fingerprint changes, not on every tick.
        if (builtFor != (MarketData.marketLoadedAt() ^ loadedAt)) rebuild();
    }

    /**
     * Maps a mouse point to a card index, or -1. For example, an offset of 50 px into the list
     * gives row 1 and inY 8, which is a hit; an offset of 82 gives inY 40, which falls in the 4 px
     * gap between rows.
     */
    private int cardAt(double mx, double my) {
        if (!Ui.inside(mx, my, cl, listTop, cr, cb)) return -1;
        int col = (int) ((mx - cl) / (cardW + 6));
        int row = (int) ((my - listTop + scroll) / (CARD_H + 4));
        if (col < 0 || col >= cols) return -1;
        double inY = (my - listTop + scroll) - (row * (CARD_H + 4));
        if (inY > CARD_H) return -1;
        int index = row * cols + col;
        return index < cards.size() ? index : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // Chips are tested before cards, so a click on a chip never reaches the list.
        for (int i = 0; i < chipBoxes.length; i++) {
            int[] b = chipBoxes[i];
            if (b == null || !Ui.inside(mx, my, b[0], b[1], b[2], b[3])) continue;
            if (i < 3) {
                List<String> off = Settings.get().swingSignalsOff;
                // remove returns false when the signal is not in the list, so this one line
                // toggles it on or off, and the result is saved.
                if (!off.remove(SIGNALS[i])) off.add(SIGNALS[i]);
                Settings.save();
            } else if (i == 3) {
                showNormals = !showNormals;
            } else {
                showHidden = !showHidden;
            }
            rebuild();
            return true;
        }
        int index = cardAt(mx, my);
        if (index >= 0) {
            Card c = cards.get(index);
            // Right-click toggles hiding — a fast way to clear unwanted markets out.
            if (event.button() == 1) {
                // Uses the same remove-or-add toggle, then saves and rebuilds so the card moves to
                // or from the bottom at once.
                if (!Settings.get().swingHidden.remove(c.key())) Settings.get().swingHidden.add(c.key());
                Settings.save(); rebuild();
            } else {
                // Any other button preselects the key and opens the market screen on it.
                MarketScreen.select(c.key());
                minecraft.gui.setScreen(new MarketScreen());
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (Ui.inside(mx, my, cl, listTop, cr, cb)) {
            // Each wheel notch moves one row, 42 px.
            scroll -= vertical * (CARD_H + 4);
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Search + title.
        int searchW = Math.min(170, (cr - cl) / 2);
        Ui.card(g, cl, ct, cl + searchW, ct + 16);
        Ui.text(g, font, "Advanced swings", cl + searchW + 8, ct + 4, 0xFFEEF0F3);
        String hint = "right-click hides a market";
        // The hint sits after the title and is drawn only if it ends more than 60 px before the
        // right edge.
        int hx = cl + searchW + 16 + font.width("Advanced swings");
        if (hx + font.width(hint) < cr - 60) Ui.text(g, font, hint, hx, ct + 4, 0xFF61656E);

        // Signal toggle chips (color per signal), plus the "show normals" and
        // hidden-items toggles.
        int x = cl;
        List<String> off = Settings.get().swingSignalsOff;
        int[] colors = { 0xFF3DDC84, 0xFFFF3B4E, 0xFFF2C14E };
        for (int i = 0; i < 3; i++) {
            boolean on = !off.contains(SIGNALS[i]);
            int w = font.width(SIGNAL_LABELS[i]) + 16;
            // An enabled chip is filled with its signal color at alpha 0x40; a disabled one gets a
            // dark fill and a gray dot.
            g.fill(x, chipsY, x + w, chipsY + 13, on ? (colors[i] & 0xFFFFFF) | 0x40000000 : 0xFF161719);
            g.fill(x + 4, chipsY + 4, x + 8, chipsY + 8, on ? colors[i] : 0xFF8A8F97);
            Ui.text(g, font, SIGNAL_LABELS[i], x + 11, chipsY + 3, on ? 0xFFEEF0F3 : 0xFF8A8F97);
            // Hit boxes are rewritten every frame because the chip widths depend on the font and
            // the labels.
            chipBoxes[i] = new int[]{ x, chipsY, x + w, chipsY + 13 };
            x += w + 4;
        }
        String allLabel = showNormals ? "Hide normals" : "Show normals";
        int aw = font.width(allLabel) + 8;
        g.fill(x, chipsY, x + aw, chipsY + 13, showNormals ? 0xFF2F7BFF : 0xFF161719);
        Ui.text(g, font, allLabel, x + 4, chipsY + 3, 0xFFEEF0F3);
        chipBoxes[3] = new int[]{ x, chipsY, x + aw, chipsY + 13 };
        x += aw + 4;
        int hiddenCount = Settings.get().swingHidden.size();
        String hiddenLabel = (showHidden ? "Hide hidden" : "Show hidden") + " (" + hiddenCount + ")";
        int hw = font.width(hiddenLabel) + 8;
        // The hidden chip shows only while something is hidden or hidden cards are being shown;
        // otherwise its box is cleared so clicks pass through.
        if (hiddenCount > 0 || showHidden) {
            g.fill(x, chipsY, x + hw, chipsY + 13, showHidden ? 0xFF2F7BFF : 0xFF161719);
            Ui.text(g, font, hiddenLabel, x + 4, chipsY + 3, 0xFFEEF0F3);
            chipBoxes[4] = new int[]{ x, chipsY, x + hw, chipsY + 13 };
        } else {
            chipBoxes[4] = null;
        }
        // A loadedAt of 0 means swings data has not arrived yet.
        String count = loadedAt == 0 ? "Loading..."
                : (activeCount + " active" + (showNormals ? " · " + cards.size() + " shown" : " signals"))
                    + (allItemsOn() ? " · All Items" : "");
        Ui.right(g, font, count, cr, chipsY + 3, 0xFF8A8F97);

        // Cards.
        g.enableScissor(cl, listTop, cr + 1, cb);
        for (int i = 0; i < cards.size(); i++) {
            int col = i % cols, row = i / cols;
            int cx = cl + col * (cardW + 6);
            int cy = listTop + row * (CARD_H + 4) - (int) scroll;
            // Skips cards lying wholly above or below the clipped list area.
            if (cy + CARD_H < listTop || cy > cb) continue;
            drawCard(g, cards.get(i), cx, cy, mx, my);
        }
        g.disableScissor();

        if (cards.isEmpty()) Ui.text(g, font, loadedAt == 0 ? "Loading swings..." : "No markets match", cl + 4, listTop + 6, 0xFF8A8F97);

        int track = cb - listTop;
        int total = rowsHeight();
        if (total > track) {
            // The thumb is proportional to the visible share, with a 14 px minimum. For example, a
            // 200 px track with 400 px of content gives a 100 px thumb that reaches the bottom at
            // maximum scroll.
            int thumb = Math.max(14, track * track / total);
            int ty = listTop + (int) ((track - thumb) * (scroll / (total - track)));
            g.fill(cr + 2, ty, cr + 4, ty + thumb, 0x55FFFFFF);
        }
    }

    private void drawCard(GuiGraphicsExtractor g, Card c, int x, int y, int mx, int my) {
        Swings.State st = c.state();
        // Hover is tested against the visible part of the card only, so a card scrolled half out
        // of view cannot be hovered from outside the list.
        boolean hover = Ui.inside(mx, my, x, Math.max(y, listTop), x + cardW, Math.min(y + CARD_H, cb));
        int border = st.active() ? Swings.color(st) : (hover ? 0xFF3B6FD0 : 0xFF26282B);
        Ui.card(g, x, y, x + cardW, y + CARD_H, hover ? 0xFF1C1D20 : 0xE60E0E10, border);
        if (st.active()) g.fill(x + 1, y + 1, x + 3, y + CARD_H - 1, Swings.color(st));

        Ui.item(g, ItemKeys.stackFor(c.key()), x + 6, y + 4, 1.0f);

        String tag = c.hidden() ? "HIDDEN" : Swings.shortLabel(st);
        int tagColor = c.hidden() ? 0xFF8A8F97 : (st.active() ? Swings.color(st) : 0xFF8A8F97);
        int tw = font.width(tag) + 6;
        Ui.tag(g, font, tag, x + cardW - 5 - tw, y + 4, tagColor);

        Ui.text(g, font, Ui.clip(font, c.name(), cardW - 36 - tw), x + 26, y + 5, c.hidden() ? 0xFF8A8F97 : 0xFFEEF0F3);

        MarketItem item = MarketData.item(c.key());
        Swings.Data d = data.get(c.key());
        // The basis comes from swings data first, then the market item, and falls back to 1.
        int basis = d != null ? d.basis() : (item != null ? item.basis() : 1);
        // With per-stack off, prices are divided by the basis: a basis of 64 and a price of 640
        // show as 10 each.
        double dv = Settings.get().perStack ? 1.0 : Math.max(1, basis);
        String unit = basis > 1 ? (Settings.get().perStack ? " per x" + basis : " each") : "";
        if ("waiting".equals(st.signal())) {
            double p = st.ordersNow() > 0 ? st.ordersNow() : st.ahNow();
            // Progress is scaled to three steps against a gate of 21 for shop markets or 9
            // otherwise; 14 usable samples on a shop market give 14 * 3 / 21 = 2, so "Building
            // 2/3".
            int gate = st.shop() ? 21 : 9;
            int have = Math.min(3, st.usable() * 3 / Math.max(1, gate));
            boolean noAh = !st.shop() && st.usable() <= 0
                    && (item == null || (item.ahLow() <= 0 && item.ahMedian() <= 0));
            String line = noAh ? "No AH history yet"
                    : p > 0 ? Money.format(p / dv) + unit : "Building baseline";
            Ui.text(g, font, Ui.clip(font, line, cardW - 32), x + 26, y + 16, 0xFFC4C8CE);
            // Markets without any AH prices show what they need instead of a progress count.
            String prog = noAh ? "Needs /ah listings" : "Building " + have + "/3";
            Ui.text(g, font, Ui.clip(font, prog, cardW - 32), x + 26, y + 27, 0xFF8A8F97);
            return;
        }

        // Price + %Δ against the usual price.
        String price = Money.format(st.mainPrice() / dv);
        Ui.text(g, font, price, x + 26, y + 16, 0xFFEEF0F3);
        int px = x + 26 + font.width(price);
        Ui.text(g, font, unit, px, y + 16, 0xFF8A8F97);
        px += font.width(unit) + 4;
        double ch = st.mainChange();
        Ui.text(g, font, Money.percent(ch), px, y + 16, ch >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E);

        // The label for the usual price names the source it comes from: the AH low average for
        // shop markets, the AH median for sell signals, and orders otherwise.
        String what = st.shop() ? "AH low avg" : ("sell".equals(st.signal()) ? "/ah median" : "/orders");
        String meta = what + " usually ~" + Money.format(st.usual() / dv);
        Ui.text(g, font, Ui.clip(font, meta, cardW - 32), x + 26, y + 27, 0xFF8A8F97);
    }
}
