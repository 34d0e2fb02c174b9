/*
 * Abstract base for the dashboard screens: it lays out a framed panel with a left rail of page
 * links and a category picker, and leaves page content to subclasses through build, drawContent
 * and drawOverlay. init computes every layout field first and then calls build, and drawing and
 * click handling reuse the same geometry: nav rows every 13 px and catCell for categories. The
 * category selection is static, so it is shared by every dashboard page, and catPass and
 * inCategory filter item keys against it using LeftoverKeys and the pinned keys in Settings. It
 * also supplies shared helpers: stat cards, range chips with a matching hit test, the per-stack
 * unit toggle, and a per-key min/max filter row stored in Settings.filters.
 */
package com.talbetro.mod;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Shared shell for the dashboard pages: nav rail and category list on the left, page content to the right. */
public abstract class Dashboard extends BaseScreen {

    /**
     * Declaration order matters because NAV is values(), and the label, icon and colour arrays
     * below are read at the same index.
     */
    public enum Page { MARKET, INVESTMENTS, SELL, SWINGS, STATS, CRASH, TRADERS, ALERTS, CALC, SETTINGS }

    /**
     * drawSidebar indexes NAV_LABELS, NAV_ICONS and NAV_COLORS with the position in NAV, so a new
     * Page needs an entry in all three arrays at the matching position.
     */
    private static final Page[] NAV = Page.values();
    private static final String[] NAV_LABELS = {
            "Market", "Investments", "Sell", "Advanced swings", "Market stats", "Crash detector", "Active traders",
            "Alerts", "Calculator", "Settings"
    };
    private static final String[] NAV_ICONS = {
            "gold_ingot", "emerald", "gold_nugget", "recovery_compass", "spyglass", "tnt", "player_head",
            "bell", "paper", "comparator"
    };
    private static final int[] NAV_COLORS = {0xFFF2C14E, 0xFF4CE5B1, 0xFF7DFF8A, 0xFF7FB2FF, 0xFFC0C3C7, 0xFFFF6B81, 0xFFF2C14E, 0xFFF2C14E, 0xFF7FB2FF, 0xFF878C94};
    // {id, label, icon, keys (empty = everything)}
    public record Category(String id, String label, String icon, Set<String> keys) {
        /**
         * An empty key set matches any key, but inCategory answers the "all" and "all_items"
         * entries by id before has is ever reached.
         */
        public boolean has(String key) { return keys.isEmpty() || keys.contains(key); }
    }

    /**
     * cats stores indices into this list, and the sidebar treats index 0 as the option that clears
     * the selection, so "all" must stay first. categoryIdOf walks the list in order, so a key
     * listed under two categories goes to the earlier one.
     */
    public static final List<Category> CATEGORIES = List.of(
            new Category("all", "All", "nether_star", Set.of()),
            new Category("all_items", "All Items", "chest", Set.of()),
            new Category("crystal_pvp", "Crystal PvP", "end_crystal", Set.of(
                    "end_crystal", "respawn_anchor", "golden_apple", "enchanted_golden_apple", "totem_of_undying",
                    "glowstone", "experience_bottle", "ender_pearl")),
            new Category("armor_gear", "Armor & gear", "netherite_chestplate", Set.of(
                    "trident", "diamond_helmet_p4", "diamond_chestplate_p4", "diamond_leggings_bp4",
                    "diamond_boots_bp4", "netherite_helmet_p4", "netherite_chestplate_p4", "netherite_leggings_bp4",
                    "netherite_boots_bp4", "diamond_sword_kb2", "diamond_sword_kb1", "diamond_sword_kb1_sharp5",
                    "netherite_sword_kb2")),
            new Category("skulls", "Skulls", "wither_skeleton_skull", Set.of(
                    "skeleton_skull", "wither_skeleton_skull", "piglin_head", "zombie_head", "creeper_head", "dragon_head")),
            new Category("vals", "Vals", "netherite_block", Set.of(
                    "diamond_block", "gold_block", "netherite_block", "netherite_ingot", "ancient_debris", "iron_block",
                    "emerald_block", "gold_nugget")),
            new Category("ores", "Ores", "diamond", Set.of(
                    "diamond", "iron_ingot", "gold_ingot", "emerald", "deepslate_diamond_ore", "deepslate_emerald_ore",
                    "deepslate_emerald_ore_x64")),
            new Category("blocks", "Blocks", "blue_ice", Set.of(
                    "blue_ice", "crying_obsidian", "glass", "sand", "gravel", "carved_pumpkin", "pumpkin", "sponge_x64",
                    "wet_sponge_x64")),
            new Category("farming", "Farming", "bone_meal", Set.of(
                    "bone_block", "bone_meal", "spruce_log", "charcoal", "coal", "moss_block", "blaze_rod", "gunpowder")),
            new Category("redstone", "Redstone", "redstone", Set.of(
                    "redstone", "redstone_block", "observer", "dispenser", "dropper", "repeater", "comparator",
                    "hopper", "piston", "sticky_piston", "redstone_torch", "crafter", "redstone_lamp",
                    "slime_block", "honey_block", "armor_stand")),
            new Category("misc", "Misc", "elytra", Set.of(
                    "elytra", "gilded_blackstone", "chorus_fruit", "firework_rocket_fd1", "firework_rocket_fd2",
                    "firework_rocket_fd3", "shulker_box", "tnt_minecart", "furnace", "smoker",
                    "blast_furnace", "heavy_core", "swift_sneak_3"))
    );

    // Global category selection, shared across pages.
    // Multiple categories can be selected at once; empty set = All.
    protected static int category = 0;
    /**
     * The selected CATEGORIES indices. Because it is static, the selection survives switching
     * pages. Clicks never add index 0, since clicking All clears the set instead.
     */
    protected static final Set<Integer> cats = new LinkedHashSet<>();

    /** Whether a key passes the current category selection. */
    public static boolean catPass(String key) {
        // Dropped keys are filtered out under every selection.
        if (LeftoverKeys.dropped(key)) return false;
        // With nothing selected the filter acts like All: leftover keys are hidden unless they are
        // pinned.
        if (cats.isEmpty()) return !LeftoverKeys.isLeftover(key) || Settings.get().pinned.contains(key);
        // Several selected categories combine as a union, so a key passes if any one of them
        // claims it.
        for (int idx : cats) if (inCategory(CATEGORIES.get(idx), key)) return true;
        return false;
    }

    public static boolean allItemsOn() {
        // The bounds check means an out-of-range index in cats is skipped rather than throwing.
        for (int i : cats) if (i >= 0 && i < CATEGORIES.size() && "all_items".equals(CATEGORIES.get(i).id())) return true;
        return false;
    }

    /** True when nothing is selected or "All" is among the selection. */
    public static boolean allCatalogOn() {
        if (cats.isEmpty()) return true;
        for (int i : cats) if (i >= 0 && i < CATEGORIES.size() && "all".equals(CATEGORIES.get(i).id())) return true;
        return false;
    }

    protected Dashboard(String title) { super(title, null); }

    /**
     * Decides which nav row is highlighted and, through showsCategories, whether the category list
     * is shown.
     */
    protected abstract Page page();
    /**
     * Called at the end of init, after every layout field is set, so pages can place widgets using
     * cl, cr, ct and cb.
     */
    protected abstract void build();

    /** The single shop category a key belongs to. */
    public static String categoryIdOf(String key) {
        for (Category c : CATEGORIES) {
            // The three catch-all categories are skipped so that only explicit key sets decide.
            // The first match in list order wins.
            if (c.id().equals("all") || c.id().equals("all_items") || c.id().equals("misc")) continue;
            if (inCategory(c, key)) return c.id();
        }
        // A key no set claims falls back to all_items if it is leftover and to misc otherwise.
        return LeftoverKeys.isLeftover(key) ? "all_items" : "misc";
    }

    /** Category membership; Misc also takes every key no other category claims. */
    public static boolean inCategory(Category c, String key) {
        if (LeftoverKeys.dropped(key)) return false;
        boolean leftover = LeftoverKeys.isLeftover(key);
        // Pinned keys are treated as normal catalogue keys even when they are leftover.
        boolean pinned = Settings.get().pinned != null && Settings.get().pinned.contains(key);
        // For example, a non-leftover key such as "diamond" is in All, but a leftover key is in
        // All only once it is pinned.
        if (c.id().equals("all")) return !leftover || pinned;
        if (c.id().equals("all_items")) return leftover || pinned;
        // Unpinned leftover keys appear only under All Items.
        if (leftover && !pinned) return false;
        // Misc claims its own listed keys plus any key that no specific category claims. For
        // example, "elytra" matches directly, while an unlisted non-leftover key matches because
        // every other check fails.
        if (c.id().equals("misc")) {
            if (c.keys().contains(key)) return true;
            for (Category other : CATEGORIES) {
                // Misc itself is skipped, so this recursion goes only one level deep.
                if (other == c || other.id().equals("all") || other.id().equals("all_items")) continue;
                if (inCategory(other, key)) return false;
            }
            return true;
        }
        return c.has(key);
    }

    // Layout, set in init() and read by drawing, hit tests and the pages.
    protected int px1, py1, px2, py2;
    protected int side;          // sidebar width
    protected boolean compact;   // icon-only sidebar on narrow screens
    protected int cl, cr, ct, cb; // page content area
    private int catTop;
    private int catRow;
    private int catCols;
    private int navTop;

    @Override
    protected final void init() {
        // The panel is capped at 780 px wide with a 5 px margin on each side. Its height is at
        // least 300 even on a shorter window, in which case py1 goes negative.
        int w = Math.min(780, this.width - 10);
        int h = Math.max(300, this.height - 10);
        px1 = (this.width - w) / 2;
        py1 = (this.height - h) / 2;
        px2 = px1 + w;
        py2 = py1 + h;
        // For example, a window 500 px wide gives w = 490, which is not compact and gets a 92 px
        // sidebar because 490 < 540.
        compact = w < 430;
        side = compact ? 24 : w < 540 ? 92 : 108;
        // The inherited left and right fields are set to the panel's horizontal bounds.
        left = px1;
        right = px2;
        cl = px1 + side + 10;
        cr = px2 - 9;
        ct = py1 + 8;
        cb = py2 - 8;
        // Nav takes the top; the category list starts below it.
        navTop = py1 + (compact ? 8 : 36);
        // Each nav row is 13 px, so the 10 pages take 130 px, plus a 7 px gap for the divider.
        catTop = navTop + NAV.length * 13 + 7;
        int avail = (py2 - 6) - catTop;
        // For example, with h = 300 and a full sidebar, avail = 294 - 173 = 121, and 121 / 11 =
        // 11, so the list is one column of 11 px rows. With h = 400, avail = 221, which gives 20,
        // capped at 15.
        if (avail / CATEGORIES.size() >= 11) {
            // Full-width list rows, only when they fit the panel height.
            catCols = 1;
            catRow = Math.min(15, avail / CATEGORIES.size());
        } else {
            // The grid uses 18 px cells. For example, side 108 gives (108 - 8) / 18 = 5 columns.
            catCols = Math.max(1, (side - 8) / 18);
            catRow = 18;
        }
        build();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Dims the whole game view behind the panel.
        g.fill(0, 0, this.width, this.height, 0xD80B0B0B);
        // Outer frame.
        g.fill(px1, py1, px2, py2, 0xFF2C2E31);
        Ui.earth(g, px1 + 1, py1 + 1, px2 - 1, py2 - 1);
        // A translucent dark layer over the Ui.earth background keeps text readable.
        g.fill(px1 + 1, py1 + 1, px2 - 1, py2 - 1, 0xCC050506);
        // Sidebar, then the page content.
        drawSidebar(g, mouseX, mouseY);
        drawContent(g, mouseX, mouseY, delta);
        // The sidebar and content are drawn before super, so the widgets render above them.
        // drawOverlay runs afterwards so it can sit above the widgets.
        super.extractRenderState(g, mouseX, mouseY, delta);
        drawOverlay(g, mouseX, mouseY);
    }

    protected abstract void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    /** Anything that must draw above the widgets. */
    protected void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {}

    /** Whether the category list under the nav applies to this page. */
    protected boolean showsCategories() {
        // Only these three pages filter by category. Subclasses can override this to change it.
        return page() == Page.MARKET || page() == Page.SWINGS || page() == Page.STATS;
    }

    /** Fine-grained hook: hide individual categories that make no sense on a page. */
    protected boolean showCategory(Category c) { return true; }

    // Cell bounds {x1, y1, x2, y2} for index i into CATEGORIES; hidden categories leave their slot empty.
    private int[] catCell(int i) {
        if (catCols == 1) {
            int y = catTop + i * catRow;
            // Single-column cells span the sidebar width, minus 4 px on each side.
            return new int[]{px1 + 4, y, px1 + side - 4, y + catRow};
        }
        // Slots come from the index in CATEGORIES, not the visible position. For example, with 5
        // columns, i = 7 gives column 2 and row 1, so x = px1 + 40 and y = catTop + 18.
        int col = i % catCols;
        int row = i / catCols;
        int x = px1 + 4 + col * 18;
        int y = catTop + row * 18;
        return new int[]{x, y, x + 17, y + 17};
    }

    private void drawSidebar(GuiGraphicsExtractor g, int mx, int my) {
        // Nav rail with a thin divider into the content.
        int x = px1 + 1;
        g.fill(x, py1 + 1, px1 + side, py2 - 1, 0xC40A0A0B);
        g.fill(px1 + side, py1 + 1, px1 + side + 1, py2 - 1, 0xFF26282B);

        if (!compact) {
            Ui.text(g, font, "Donut", px1 + 9, py1 + 9, 0xFFEEF0F3);
            Ui.text(g, font, "Market", px1 + 9 + font.width("Donut "), py1 + 9, 0xFFF2C14E);
            // A load time of 0 means market data has not arrived yet, so the header shows
            // "connecting..." instead of the item count.
            long at = MarketData.marketLoadedAt();
            Ui.text(g, font, at == 0 ? "connecting..." : MarketData.all().size() + " items", px1 + 9, py1 + 21,
                    at == 0 ? 0xFFF2C14E : 0xFF8A8F97);
        }

        for (int i = 0; i < NAV.length; i++) {
            // Uses the same 13 px spacing and the same y - 2 to y + 11 band that mouseClicked
            // tests.
            int y = navTop + i * 13;
            boolean on = page() == NAV[i];
            boolean hover = Ui.inside(mx, my, px1 + 4, y - 2, px1 + side - 4, y + 11);
            if (on) {
                g.fill(px1 + 4, y - 2, px1 + side - 4, y + 11, 0xFF1E2023);
                g.fill(px1 + 4, y - 2, px1 + 6, y + 11, NAV_COLORS[i]);
            } else if (hover) {
                g.fill(px1 + 4, y - 2, px1 + side - 4, y + 11, 0x16FFFFFF);
            }
            if (compact) {
                Ui.item(g, ItemKeys.stackFor(NAV_ICONS[i]), px1 + 6, y - 1, 0.75f);
            } else {
                String name = NAV_LABELS[i];
                // The Alerts label gets a count of the saved alerts whenever there is at least
                // one.
                if (NAV[i] == Page.ALERTS && !Settings.get().alerts.isEmpty()) name += " (" + Settings.get().alerts.size() + ")";
                Ui.text(g, font, Ui.clip(font, name, side - 16), px1 + 10, y, on ? 0xFFEEF0F3 : NAV_COLORS[i]);
            }
        }

        if (!showsCategories()) return;
        g.fill(px1 + 4, catTop - 4, px1 + side - 4, catTop - 3, 0xFF26282B);
        // The scissor keeps category rows from drawing past the sidebar's right edge or the
        // panel's bottom.
        g.enableScissor(px1 + 1, catTop - 2, px1 + side, py2 - 2);
        Category hovered = null;
        for (int i = 0; i < CATEGORIES.size(); i++) {
            Category c = CATEGORIES.get(i);
            if (!showCategory(c)) continue;
            int[] r = catCell(i);
            // All is lit when the selection is empty, since index 0 is never stored in cats.
            boolean on = i == 0 ? cats.isEmpty() : cats.contains(i);
            boolean hover = Ui.inside(mx, my, r[0], r[1], r[2], r[3]);
            if (on) {
                g.fill(r[0], r[1], r[2], r[3], 0xFF1E2023);
                // An accent strip marks the selection: on the left edge of a list row, or along
                // the bottom of a grid cell.
                if (catCols == 1) g.fill(r[0], r[1], r[0] + 2, r[3], 0xFFF2C14E);
                else g.fill(r[0], r[3] - 1, r[2], r[3], 0xFFF2C14E);
            } else if (hover) {
                g.fill(r[0], r[1], r[2], r[3], 0x16FFFFFF);
            }
            if (hover) hovered = c;
            if (catCols == 1) {
                Ui.item(g, ItemKeys.stackFor(c.icon()), r[0] + 5, r[1] + (catRow - 12) / 2, 0.75f);
                if (!compact) Ui.text(g, font, c.label(), r[0] + 21, r[1] + (catRow - 8) / 2, on ? 0xFFEEF0F3 : 0xFFC4C8CE);
            } else Ui.item(g, ItemKeys.stackFor(c.icon()), r[0] + 2, r[1] + 2, 0.8f);
        }
        g.disableScissor();
        // Grid icons have no label, so they get a tooltip instead.
        if (hovered != null && (catCols > 1 || compact)) {
            g.setComponentTooltipForNextFrame(font, List.of(Component.literal(hovered.label())), mx, my);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // Any click inside the sidebar is consumed, even one that lands on no row, so it never
        // reaches widgets underneath.
        if (mx >= px1 && mx < px1 + side && my >= py1 && my < py2) {
            for (int i = 0; i < NAV.length; i++) {
                int y = navTop + i * 13;
                // Nav rows are matched by y only, since the x test above already limits the click
                // to the sidebar.
                if (my >= y - 2 && my < y + 11) {
                    open(NAV[i]);
                    return true;
                }
            }
            if (showsCategories()) for (int i = 0; i < CATEGORIES.size(); i++) {
                Category c = CATEGORIES.get(i);
                if (!showCategory(c)) continue;
                int[] r = catCell(i);
                if (Ui.inside(mx, my, r[0], r[1], r[2], r[3])) {
                    // All clears the selection; any other category toggles in or out of the set.
                    if (i == 0) cats.clear();
                    else if (!cats.remove(i)) cats.add(i);
                    // category mirrors the selection only when exactly one category is picked. For
                    // example, {3} gives 3, while {3, 5} or an empty set gives 0.
                    category = cats.size() == 1 ? cats.iterator().next() : 0;
                    // Subclasses hear about the change after both cats and category are updated.
                    categoryChanged();
                    return true;
                }
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    protected void open(Page target) {
        // Clicking the current page does nothing, except for TRADERS and INVESTMENTS, which are
        // opened again as new screens.
        if (target == page() && target != Page.TRADERS && target != Page.INVESTMENTS) return;
        switch (target) {
            case MARKET -> minecraft.gui.setScreen(new MarketScreen());
            case INVESTMENTS -> minecraft.gui.setScreen(new InvestmentsScreen());
            case SELL -> minecraft.gui.setScreen(InvestmentsScreen.sellingTab());
            case SWINGS -> minecraft.gui.setScreen(new SwingsScreen());
            case STATS -> minecraft.gui.setScreen(new StatsScreen());
            case CRASH -> minecraft.gui.setScreen(new CrashScreen());
            case TRADERS -> minecraft.gui.setScreen(new TradersScreen());
            case ALERTS -> minecraft.gui.setScreen(new AlertsScreen(this));
            case CALC -> minecraft.gui.setScreen(new CalcScreen());
            // The default branch covers SETTINGS.
            default -> minecraft.gui.setScreen(new SettingsScreen());
        }
    }

    protected void categoryChanged() {
        // Hook for pages that react to a category change.
    }

    /** A card with a small caption over its value. */
    protected void statCard(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2,
                            String label, String name, String value, int color) {
        Ui.card(g, x1, y1, x2, y2);
        Ui.text(g, font, Ui.clip(font, label, x2 - x1 - 12), x1 + 6, y1 + 5, 0xFF8A8F97);
        // Without a name, the value uses the full card width below the caption.
        if (name == null) {
            Ui.text(g, font, Ui.clip(font, value, x2 - x1 - 12), x1 + 6, y1 + 16, color);
            return;
        }
        // Item name left, value right-aligned.
        int vw = font.width(value);
        // The name is clipped to the space left after the right-aligned value plus 18 px of
        // padding.
        Ui.text(g, font, Ui.clip(font, name, x2 - x1 - 18 - vw), x1 + 6, y1 + 16, 0xFFEEF0F3);
        Ui.right(g, font, value, x2 - 6, y1 + 16, color);
    }

    /** Draws right-aligned range chips and returns the leftmost x used. */
    protected int ranges(GuiGraphicsExtractor g, String[] labels, int selected, int rightX, int y) {
        // Chips are laid out from right to left, each as wide as its text plus 8, with a 3 px gap.
        // For example, text widths 10 ("1h") and 12 ("1d") place "1d" at rightX-20 and "1h" at
        // rightX-41, and the method returns rightX-44.
        int x = rightX;
        for (int i = labels.length - 1; i >= 0; i--) {
            x -= font.width(labels[i]) + 8;
            Ui.chip(g, font, labels[i], x, y, i == selected);
            x -= 3;
        }
        return x;
    }

    /** Hit-tests the range chips drawn by {@link #ranges}: the chip index under the cursor, or -1. */
    protected int rangeAt(String[] labels, int rightX, int y, double mx, double my) {
        // This assumes the chips are 12 px tall, starting at y.
        if (my < y || my >= y + 12) return -1;
        int x = rightX;
        for (int i = labels.length - 1; i >= 0; i--) {
            // Repeats the widths and gaps used by ranges, so a click in a 3 px gap returns -1.
            int w = font.width(labels[i]) + 8;
            x -= w;
            if (mx >= x && mx < x + w) return i;
            x -= 3;
        }
        return -1;
    }

    /** Item icon for a key. */
    protected ItemStack icon(String key) { return ItemKeys.stackFor(key); }

    /** Divisor for a price given per basis: the item's basis when stack mode is off, otherwise (or without an item) 1. */
    public static double divisor(MarketItem it) { return it == null || Settings.get().perStack ? 1 : Math.max(1, it.basis()); }

    /** Label for the current unit: "per item", or "per xN" in stack mode for items with a basis above 1. */
    public static String unitText(MarketItem it) {
        // Items without a basis above 1 always read "per item", whatever the mode.
        if (it == null || it.basis() <= 1) return "per item";
        return Settings.get().perStack ? "per x" + it.basis() : "per item";
    }

    /** Adds the Stack: On/Off toggle button at the given position. */
    protected Button stackToggle(int x, int y, Runnable changed) {
        return addRenderableWidget(Button
                .builder(stackLabel(), b -> {
                    // Flips the global setting and saves it, then relabels the button before the
                    // page's callback runs, so a rebuild sees the new state.
                    Settings.get().perStack = !Settings.get().perStack;
                    Settings.save();
                    b.setMessage(stackLabel());
                    changed.run();
                })
                .bounds(x, y, 54, 18).build());
    }

    private static Component stackLabel() {
        boolean on = Settings.get().perStack;
        return Component.literal("Stack: ")
                .append(Component.literal(on ? "On" : "Off")
                        .withColor(on ? 0xFF3DDC84 : 0xFF8A8F97));
    }

    // Per page "Show X to Y" filter row, populated by buildFilter().
    protected double filterFactor = 1;
    protected EditBox filterLow, filterHigh;
    protected boolean filterOpen;
    private int filterX, filterY, filterRight;
    private String filterKey = "";

    /** Saved {min, max} filter for a key, {0, 0} when there is none. */
    protected static double[] filterFor(String key) {
        double[] f = Settings.get().filters.get(key);
        // A missing or too-short entry reads as {0, 0}, and a zero bound means that side is
        // unbounded.
        return f != null && f.length >= 2 ? f : new double[]{0, 0};
    }

    /** Filter row: "Show [min] to [max]" inputs left-aligned, plus Done/Clear right-aligned. */
    protected void buildFilter(String key, int x, int y, int rightX, Runnable changed) {
        // The position and key are stored even when the row is closed, because filterClick needs
        // them to detect the click that opens it.
        filterKey = key;
        filterX = x;
        filterY = y;
        filterRight = rightX;
        // The boxes are reset to null first, so drawFilter sees a closed row as having no boxes.
        filterLow = null;
        filterHigh = null;
        if (!filterOpen || key.isEmpty()) return;
        double[] f = filterFor(key);
        // The first box starts just after the "Show " label.
        int bx = x + font.width("Show ") + 2;
        // Fixed input width; the Done/Clear actions come from their own coordinates on the right.
        filterLow = new EditBox(font, bx, y - 2, 52, 12, Component.literal("Min"));
        // The second box sits after the first 52 px box and the " to " text.
        filterHigh = new EditBox(font, bx + 52 + font.width(" to ") + 4, y - 2, 52, 12, Component.literal("Max"));
        for (EditBox box : new EditBox[]{filterLow, filterHigh}) {
            box.setMaxLength(12);
            box.setTextColor(0xFFEEF0F3);
        }
        filterLow.setHint(Component.literal("min").withColor(0xFF8A8F97));
        filterHigh.setHint(Component.literal("max").withColor(0xFF8A8F97));
        // Stored thresholds are shown scaled by filterFactor.
        filterLow.setValue(f[0] > 0 ? Money.format(f[0] * filterFactor).replace("$", "") : "");
        filterHigh.setValue(f[1] > 0 ? Money.format(f[1] * filterFactor).replace("$", "") : "");
        // Every edit in either box saves straight away and notifies the page.
        filterLow.setResponder(t -> saveFilter(changed));
        filterHigh.setResponder(t -> saveFilter(changed));
        addRenderableWidget(filterLow);
        addRenderableWidget(filterHigh);
    }

    private void saveFilter(Runnable changed) {
        // Typed amounts are divided back into stored units. For example, with filterFactor 64,
        // typing 640 stores 10.
        double lo = parseAmount(filterLow.getValue()) / filterFactor;
        double hi = parseAmount(filterHigh.getValue()) / filterFactor;
        // When both bounds are zero or below, the entry is removed. Otherwise a negative bound is
        // clamped to 0, which means no bound on that side.
        if (lo <= 0 && hi <= 0) Settings.get().filters.remove(filterKey);
        else Settings.get().filters.put(filterKey, new double[]{Math.max(0, lo), Math.max(0, hi)});
        Settings.save();
        changed.run();
    }

    /** The button-row label for a key's saved filter. */
    protected String filterLabel(String key) {
        double[] f = filterFor(key);
        if (f[0] <= 0 && f[1] <= 0) return "Filter";
        // For example, {5, 0} with factor 1 reads as "Filter: over " followed by the formatted 5.
        if (f[0] > 0 && f[1] > 0) return "Filter: " + Money.format(f[0] * filterFactor) + "-" + Money.format(f[1] * filterFactor);
        if (f[0] > 0) return "Filter: over " + Money.format(f[0] * filterFactor);
        return "Filter: under " + Money.format(f[1] * filterFactor);
    }

    /** Draws the open filter row. Returns true when a row was drawn. */
    protected boolean drawFilter(GuiGraphicsExtractor g, int mx, int my) {
        // Returns false while the row is closed or before buildFilter has made the boxes.
        if (!filterOpen || filterLow == null) return false;
        Ui.text(g, font, "Show", filterX, filterY, 0xFFC4C8CE);
        // Framed backgrounds are drawn just around the two input boxes.
        Ui.card(g, filterLow.getX() - 2, filterY - 4, filterLow.getX() + 52, filterY + 10, 0x30000000, 0xFF3B6FD0);
        Ui.text(g, font, "to", filterLow.getX() + 56, filterY, 0xFFC4C8CE);
        Ui.card(g, filterHigh.getX() - 2, filterY - 4, filterHigh.getX() + 52, filterY + 10, 0x30000000, 0xFF3B6FD0);
        // Done is right-aligned at filterRight, and Clear sits to its left after an 8 px gap.
        // filterClick repeats these same bounds.
        int x = filterRight;
        boolean overDone = Ui.inside(mx, my, x - font.width("Done") - 2, filterY - 2, x + 2, filterY + 10);
        Ui.right(g, font, "Done", x, filterY, overDone ? 0xFFEEF0F3 : 0xFF7FB2FF);
        x -= font.width("Done") + 8;
        boolean overClear = Ui.inside(mx, my, x - font.width("Clear") - 2, filterY - 2, x + 2, filterY + 10);
        Ui.right(g, font, "Clear", x, filterY, overClear ? 0xFFEEF0F3 : 0xFF8A8F97);
        return true;
    }

    /** Hit-tests the filter row: 0 = none, 1 = open the row, 2 = Done, 3 = Clear. */
    protected int filterClick(double mx, double my, int labelX) {
        // Only clicks in the row's vertical band count.
        if (my < filterY - 2 || my >= filterY + 10) return 0;
        // While the row is closed, a click anywhere from the label to the right edge opens it.
        if (!filterOpen) return mx >= labelX - 2 && mx <= filterRight + 2 ? 1 : 0;
        int x = filterRight;
        if (mx >= x - font.width("Done") - 2 && mx <= x + 2) return 2;
        x -= font.width("Done") + 8;
        if (mx >= x - font.width("Clear") - 2 && mx <= x + 2) return 3;
        return 0;
    }

    /** Wipes the filter for the active filter key. */
    protected void clearFilter() {
        // Clears the key most recently passed to buildFilter.
        Settings.get().filters.remove(filterKey);
        Settings.save();
    }

    @Override
    public void onClose() {
        // Closing leaves the dashboard and returns to the game, not to a previous screen.
        minecraft.gui.setScreen(null);
    }
}
