/*
 * Shows a paged, searchable list of public trader portfolios that can be sorted three ways, and
 * lets the player rate each trader from one to five stars or open their investments. `load`
 * fetches one page from `MarketData`, and its callback runs on the client thread, where it either
 * replaces or appends the rows in `traders`. Each frame, `drawContent` and `drawTrader` paint the
 * toolbar and the visible rows and rebuild `hits`, the list of clickable rectangles.
 * `mouseClicked` then dispatches on the rectangle's kind. `tick` debounces typing in the search
 * box and refreshes short lists on a timer.
 */
package com.talbetro.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Active traders page: searchable, sortable list of public portfolios with inline ratings. */
public class TradersScreen extends Dashboard {

    /**
     * The API sort keys and `SORT_LABELS` are parallel arrays, and `sortIndex` indexes both.
     */
    private static final String[] SORTS = {"rating", "recent", "active"};
    private static final String[] SORT_LABELS = {"Top rated", "Recent", "Most active"};
    /**
     * Indexed by the activity level from `activity` (1 to 5), so slot 0 is never shown.
     */
    private static final String[] ACTIVITY = {"", "Quiet", "Occasional", "Regular", "Active", "Very active"};

    /**
     * One parsed row. `has3` tells a missing or null 3-day count apart from a real zero, which
     * `num` alone would flatten to 0.
     */
    private static final class Trader {
        String username;
        double ratingAvg;
        int ratingCount;
        int days3;
        int changes3;
        int days30;
        boolean has3;
        long lastChange;
        List<String> items = new ArrayList<>();
        int positions;
        String status = "";
    }

    /**
     * Static, so the chosen sort survives leaving and reopening the page, like `query`.
     */
    private static int sortIndex = 0;
    /** Survives page switches because it is static. */
    private static String query = "";
    private EditBox search;
    private final List<Trader> traders = new ArrayList<>();
    private int total;
    private boolean loading;
    /**
     * Incremented for each fetch, so a callback can tell whether a newer request has replaced it.
     */
    private int request;
    private double scroll;
    /**
     * Rebuilt on every draw, so clicks test against the rectangles drawn last. Kinds: 0 sort chip
     * (index = sort), 1 refresh, 2 star (index = row, extra = stars), 3 view button (index = row),
     * 4 show more.
     */
    private final List<int[]> hits = new ArrayList<>(); // x1,y1,x2,y2,kind,index,extra
    private static final int ROW = 46;
    private static final String STAR = "★";

    private int listTop;

    public TradersScreen() {
        super("Active traders");
    }

    @Override
    protected Page page() {
        return Page.TRADERS;
    }

    @Override
    protected void build() {
        int searchW = Math.min(150, (cr - cl) / 3);
        // The box has no border and sits inside the card drawn at the same spot in `drawContent`,
        // which uses the same `searchW` formula.
        search = new EditBox(font, cl + 5, ct + 4, searchW - 10, 10, Component.literal("Search"));
        search.setBordered(false);
        search.setMaxLength(24);
        search.setTextColor(Ui.TEXT);
        search.setValue(query);
        search.setHint(Component.literal("Search traders...").withColor(Ui.MUTED));
        // Typing does not fetch right away. It marks the search dirty and stamps the time, and
        // `tick` fires the request once edits pause.
        search.setResponder(t -> {
            query = t.trim();
            searchDirty = true;
            lastSearchEdit = System.currentTimeMillis();
        });
        addRenderableWidget(search);
        listTop = ct + 24;
        setInitialFocus(search);
        // Only fetch when nothing is loaded yet.
        if (traders.isEmpty()) load(false);
    }

    private void load(boolean more) {
        // The callback captures `id`. If `request` has moved on when a reply arrives, that reply
        // is dropped, so a slow older search cannot overwrite newer results.
        int id = ++request;
        loading = true;
        // Paging appends after the rows already held. A fresh load starts at offset 0 and replaces
        // them in the callback.
        int offset = more ? traders.size() : 0;
        // Only lowercase letters, digits and underscore reach the URL. For example, "Bob Smith!"
        // becomes "bobsmith".
        String q = query.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        MarketData.api("/mod/traders?sort=" + SORTS[sortIndex] + "&o=" + offset + "&q=" + q).thenAccept(json -> minecraft.execute(() -> {
            if (id != request) return;
            loading = false;
            if (json == null || !json.isJsonObject()) return;
            JsonObject root = json.getAsJsonObject();
            total = root.has("total") ? root.get("total").getAsInt() : 0;
            // Clearing happens only once a valid reply arrives, so a failed refresh keeps the old
            // rows on screen.
            if (!more) { traders.clear(); scroll = 0; }
            JsonArray rows = root.has("rows") && root.get("rows").isJsonArray() ? root.getAsJsonArray("rows") : new JsonArray();
            for (JsonElement el : rows) traders.add(parse(el.getAsJsonObject()));
            // Feeds the two-minute refresh check in `tick`.
            loadedAt = System.currentTimeMillis();
        }));
    }

    private static Trader parse(JsonObject o) {
        Trader t = new Trader();
        t.username = str(o, "username");
        t.ratingAvg = num(o, "rating_avg");
        t.ratingCount = (int) num(o, "rating_count");
        t.has3 = o.has("active_days_3d") && !o.get("active_days_3d").isJsonNull();
        t.days3 = (int) num(o, "active_days_3d");
        t.changes3 = (int) num(o, "changes_3d");
        t.days30 = (int) num(o, "active_days_30d");
        String last = str(o, "last_change");
        // Falls back to `updated_at` when no last change is given.
        if (last.isEmpty()) last = str(o, "updated_at");
        try {
            // Swapping the space for "T" turns a space-separated timestamp into the ISO form that
            // `OffsetDateTime.parse` accepts. Any parse failure leaves 0, which `ago` renders as
            // empty.
            t.lastChange = last.isEmpty() ? 0 : OffsetDateTime.parse(last.replace(" ", "T")).toInstant().toEpochMilli();
        } catch (Exception e) {
            t.lastChange = 0;
        }
        Set<String> items = new LinkedHashSet<>();
        if (o.has("investments") && o.get("investments").isJsonArray()) {
            JsonArray inv = o.getAsJsonArray("investments");
            // `positions` counts every investment entry, while `items` keeps each distinct item
            // name once, in first-seen order. Entries without an item still count as positions.
            t.positions = inv.size();
            for (JsonElement el : inv) {
                if (el.isJsonObject() && el.getAsJsonObject().has("item")) {
                    items.add(el.getAsJsonObject().get("item").getAsString());
                }
            }
        }
        t.items.addAll(items);
        return t;
    }

    private static String str(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }

    /**
     * Missing, null or unreadable values all become 0. Casts to int elsewhere truncate any
     * fraction.
     */
    private static double num(JsonObject o, String f) {
        try {
            return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsDouble() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Activity level 1-5, the day count it came from, and 1 if the 3-day window was used. */
    private static int[] activity(Trader t) {
        if (t.has3) {
            int d = t.days3;
            // 3-day window: with at least 3 active days, 6 or more changes gives 5 and fewer gives
            // 4. Two days gives 3, one day gives 2, none gives 1. For example, `days3` = 3 with 4
            // changes gives 4.
            int stars = d >= 3 && t.changes3 >= 6 ? 5 : d >= 3 ? 4 : d == 2 ? 3 : d == 1 ? 2 : 1;
            return new int[]{stars, d, 1};
        }
        int d = t.days30;
        // 30-day fallback. For example, `days30` = 10 passes 8 but not 15, so it gives 4.
        int stars = d >= 15 ? 5 : d >= 8 ? 4 : d >= 4 ? 3 : d >= 1 ? 2 : 1;
        return new int[]{stars, d, 0};
    }

    /**
     * Returns empty for a missing time (0 or less). Minutes are rounded to hours, and from 48
     * hours on, hours are rounded to days. For example, 90 minutes becomes round(1.5) = 2 and
     * gives "2h ago". 3000 minutes is 50 hours, which gives round(2.08) = "2d ago".
     */
    private static String ago(long t) {
        if (t <= 0) return "";
        long m = Math.max(0, (System.currentTimeMillis() - t) / 60000);
        if (m <= 1) return "just now";
        if (m < 60) return m + "m ago";
        long h = Math.round(m / 60.0);
        return h < 48 ? h + "h ago" : Math.round(h / 24.0) + "d ago";
    }

    /**
     * A row is the player's own only when the name matches the configured portfolio (ignoring case
     * and surrounding spaces) and a portfolio key of at least 4 characters is set.
     */
    private boolean own(Trader t) {
        return t.username.equalsIgnoreCase(Settings.get().portfolio.trim())
                && Settings.get().portfolioKey.length() >= 4;
    }

    private void rate(Trader t, int stars) {
        // Players cannot rate their own portfolio. The drawing code also registers no star hits
        // for it.
        if (own(t)) return;
        t.status = "Saving...";
        JsonObject body = new JsonObject();
        body.addProperty("u", t.username);
        body.addProperty("rater", Settings.get().clientId);
        body.addProperty("stars", stars);
        // On success the average and count come from the server reply, not a local recompute. The
        // player's stars are stored under the lowercased username so `drawTrader` can show "you
        // gave N".
        MarketData.post("/mod/rate", body).thenAccept(out -> minecraft.execute(() -> {
            if (out != null && out.has("ok") && out.get("ok").getAsBoolean()) {
                t.ratingAvg = num(out, "rating_avg");
                t.ratingCount = (int) num(out, "rating_count");
                t.status = "";
                Settings.get().myRatings.put(t.username.toLowerCase(Locale.ROOT), stars);
                Settings.save();
            } else {
                t.status = out != null && out.has("error") ? out.get("error").getAsString() : "Could not save";
            }
        }));
    }

    private boolean searchDirty;
    private long lastSearchEdit;
    private long loadedAt;

    @Override
    public void tick() {
        // Debounced search, then refresh a short list every two minutes.
        if (searchDirty && System.currentTimeMillis() - lastSearchEdit > 300) {
            searchDirty = false;
            load(false);
        }
        // Only short lists (10 rows or fewer) auto-refresh, so paged-in rows and the scroll
        // position of a longer list are not thrown away.
        if (!loading && traders.size() <= 10 && System.currentTimeMillis() - loadedAt > 120_000) {
            load(false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // The first rectangle containing the click wins and consumes it. Clicks outside every
        // rectangle go to the parent screen.
        for (int[] h : hits) {
            if (!Ui.inside(mx, my, h[0], h[1], h[2], h[3])) continue;
            switch (h[4]) {
                case 0:
                    // Re-clicking the active sort does nothing, and a new sort always reloads from
                    // offset 0.
                    if (sortIndex != h[5]) { sortIndex = h[5]; load(false); }
                    break;
                case 1:
                    load(false);
                    break;
                case 2:
                    rate(traders.get(h[5]), h[6]);
                    break;
                case 3: {
                    Trader t = traders.get(h[5]);
                    minecraft.gui.setScreen(own(t) ? new InvestmentsScreen()
                            : InvestmentsScreen.viewing(t.username));
                    break;
                }
                case 4:
                    load(true);
                    break;
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (Ui.inside(mx, my, cl, listTop, cr, cb)) {
            double max = Math.max(0, contentHeight() - (cb - listTop));
            // One wheel notch moves one row (46 px). Scroll is clamped between 0 and the overflow.
            // For example, with 10 rows (460 px) and a 300 px list area, the range is 0 to 160.
            scroll = Math.max(0, Math.min(max, scroll - vertical * ROW));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    private int contentHeight() {
        // Adds room for the show-more button while the server reports more rows than are loaded.
        return traders.size() * ROW + (total > traders.size() ? 22 : 0);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
        hits.clear();
        // Toolbar: search + sort chips + refresh.
        int searchW = Math.min(150, (cr - cl) / 3);
        Ui.card(g, cl, ct, cl + searchW, ct + 16);
        int x = cl + searchW + 6;
        for (int i = 0; i < SORTS.length; i++) {
            int w = Ui.chip(g, font, SORT_LABELS[i], x, ct + 2, i == sortIndex);
            hits.add(new int[]{x, ct + 2, x + w, ct + 14, 0, i});
            x += w + 3;
        }
        String refresh = loading ? "Loading..." : "Refresh";
        boolean overR = Ui.inside(mx, my, cr - font.width(refresh) - 2, ct + 2, cr + 2, ct + 14);
        Ui.right(g, font, refresh, cr, ct + 4, overR ? Ui.TEXT : Ui.BLUE);
        hits.add(new int[]{cr - font.width(refresh) - 2, ct + 2, cr + 2, ct + 14, 1, 0});
        // The count label appears only if it fits between the last sort chip and the refresh link.
        if (total > 0 && x + 10 + font.width(total + " traders") < cr - font.width(refresh) - 8) {
            Ui.right(g, font, total + " traders", cr - font.width(refresh) - 8, ct + 4, Ui.MUTED);
        }

        // Virtualized list: only draw rows that overlap the clip area.
        g.enableScissor(cl, listTop, cr + 1, cb);
        // `y` keeps advancing past the last row, so after the loop it marks where the show-more
        // button goes.
        int y = listTop - (int) scroll;
        for (int i = 0; i < traders.size(); i++, y += ROW) {
            // Skips rows that lie entirely above or below the list area. Only rows that overlap it
            // are drawn and get hit rectangles.
            if (y + ROW < listTop || y > cb) continue;
            drawTrader(g, traders.get(i), i, y, mx, my);
        }
        if (total > traders.size()) {
            int left = total - traders.size();
            // The "10" mirrors the page size the label assumes. For example, 37 total with 30
            // loaded reads "Show 7 more (7 left)".
            String more = loading ? "Loading..." : "Show " + Math.min(10, left) + " more (" + left + " left)";
            boolean over = Ui.inside(mx, my, cl, Math.max(y, listTop), cr, Math.min(y + 18, cb));
            Ui.card(g, cl, y + 2, cr, y + 18, over ? Ui.SELECT : Ui.CARD, Ui.BORDER);
            Ui.text(g, font, more, cl + (cr - cl - font.width(more)) / 2, y + 6, Ui.BLUE);
            // The hit rectangle is clamped to the list area and skipped when fully clipped, so
            // clicks above or below the list cannot trigger paging.
            if (y + 2 < cb && y + 18 > listTop) hits.add(new int[]{cl, Math.max(y + 2, listTop), cr, Math.min(y + 18, cb), 4, 0});
        }
        g.disableScissor();

        if (traders.isEmpty()) {
            String msg = loading ? "Loading traders..."
                    : !query.isBlank() ? "No public trader matches \"" + query + "\"" : "No public portfolios yet";
            Ui.text(g, font, msg, cl + 4, listTop + 6, Ui.MUTED);
        }
        // Scroll thumb.
        int track = cb - listTop;
        int totalH = contentHeight();
        if (totalH > track) {
            // The thumb's length is proportional to how much of the content is visible, with a
            // minimum of 14 px. For example, a 200 px track over 400 px of content gives a 100 px
            // thumb. At scroll 100 out of 200, its top is 50 px down.
            int thumb = Math.max(14, track * track / totalH);
            int ty = listTop + (int) ((track - thumb) * (scroll / (totalH - track)));
            g.fill(cr + 2, ty, cr + 4, ty + thumb, 0x55FFFFFF);
        }
    }

    private void drawTrader(GuiGraphicsExtractor g, Trader t, int index, int y, int mx, int my) {
        boolean hover = Ui.inside(mx, my, cl, Math.max(y, listTop), cr, Math.min(y + ROW - 3, cb));
        Ui.card(g, cl, y, cr, y + ROW - 3, hover ? Ui.SELECT : Ui.CARD, hover ? Ui.SELECT_BORDER : Ui.BORDER);
        boolean own = own(t);

        Ui.text(g, font, "#" + (index + 1), cl + 6, y + 5, Ui.MUTED);
        int x = cl + 26;
        Ui.text(g, font, t.username, x, y + 5, own ? Ui.GOLD : Ui.TEXT);
        x += font.width(t.username) + 8;

        // Inline stars — rateable. Own portfolio: display only.
        int mine = Settings.get().myRatings.getOrDefault(t.username.toLowerCase(Locale.ROOT), 0);
        int shown = mine > 0 ? mine : (int) Math.round(t.ratingAvg);
        // Star hits are registered only when the star line is fully inside the list area, so
        // half-clipped stars ignore clicks.
        boolean visible = y + 5 >= listTop && y + 14 <= cb;
        int hoverStar = 0;
        for (int s = 1; s <= 5; s++) {
            int sw = font.width(STAR) + 1;
            // A first pass finds the hovered star, so the second pass can light stars up to it as
            // a preview of the rating a click would give.
            if (!own && Ui.inside(mx, my, x + (s - 1) * sw, y + 3, x + s * sw, y + 14)) hoverStar = s;
        }
        for (int s = 1; s <= 5; s++) {
            int sw = font.width(STAR) + 1;
            int sx = x + (s - 1) * sw;
            boolean lit = hoverStar > 0 ? s <= hoverStar : s <= shown;
            Ui.text(g, font, STAR, sx, y + 5, lit ? Ui.GOLD : 0xFF44464A);
            if (!own && visible) hits.add(new int[]{sx, y + 3, sx + sw, y + 14, 2, index, s});
        }
        x += 5 * (font.width(STAR) + 1) + 6;
        String rating = t.ratingCount > 0
                ? String.format(Locale.ROOT, "%.1f (%d)", t.ratingAvg, t.ratingCount)
                : own ? "No ratings yet" : "Click to rate";
        Ui.text(g, font, rating, x, y + 5, t.ratingCount > 0 ? Ui.SOFT : Ui.MUTED);
        x += font.width(rating) + 6;
        if (!t.status.isEmpty()) {
            Ui.text(g, font, t.status, x, y + 5, t.status.startsWith("Saving") ? Ui.MUTED : Ui.RED);
        } else if (mine > 0 && !own) {
            Ui.text(g, font, "you gave " + mine, x, y + 5, 0xFF61656E);
        }

        // Activity bars + meta line.
        int[] act = activity(t);
        int bx = cl + 26;
        for (int b = 1; b <= 5; b++) {
            // Bars rise from 3 to 7 px tall. The first `act[0]` bars are lit.
            int h = 2 + b; // short bars, ascending
            g.fill(bx, y + 24 - h, bx + 2, y + 24, b <= act[0] ? Ui.GREEN : 0xFF36373A);
            bx += 3;
        }
        String meta = ACTIVITY[act[0]] + " · " + t.positions + (t.positions == 1 ? " position" : " positions")
                + (t.lastChange > 0 ? " · traded " + ago(t.lastChange) : "");
        // The meta line is clipped so it stops short of the View button area at the right edge.
        Ui.text(g, font, Ui.clip(font, meta, cr - 60 - (bx + 4)), bx + 4, y + 17, Ui.SOFT);

        // Item icon strip.
        int ix = cl + 26;
        // At least one icon is always allowed. Any items beyond the limit are summarized as "+N".
        int maxIcons = Math.max(1, (cr - 70 - ix) / 13);
        for (int i = 0; i < Math.min(maxIcons, t.items.size()); i++) {
            Ui.item(g, ItemKeys.stackFor(t.items.get(i)), ix, y + 29, 0.75f);
            ix += 13;
        }
        if (t.items.size() > maxIcons) {
            Ui.text(g, font, "+" + (t.items.size() - maxIcons), ix + 2, y + 31, Ui.MUTED);
        }

        // View / Yours button.
        String view = own ? "Yours" : "View";
        int vw = font.width(view) + 14;
        int vx = cr - 8 - vw;
        // Centres the 14 px button on y + 21 inside the 43 px card. The button is clickable only
        // when fully inside the list area.
        int vy = y + 21 - 7;
        boolean overV = Ui.inside(mx, my, vx, vy, vx + vw, vy + 14);
        g.fill(vx, vy, vx + vw, vy + 14, overV ? Ui.CHIP_ON : Ui.CHIP);
        Ui.text(g, font, view, vx + 7, vy + 3, Ui.TEXT);
        if (vy >= listTop && vy + 14 <= cb) hits.add(new int[]{vx, vy, vx + vw, vy + 14, 3, index});
    }
}
