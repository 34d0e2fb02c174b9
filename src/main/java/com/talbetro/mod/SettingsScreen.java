/*
 * Dashboard page for settings. It builds On/Off buttons for boolean settings, a minus/plus control
 * for the flip HUD row count, a grid of flip-group buttons, and username and key fields for the
 * website portfolio. build works out toggleTop, rowH, flipTop and accountTop from cl, cr, ct and
 * cb. drawContent reuses those fields to draw labels beside the widgets, so it depends on build
 * having run. Every widget writes straight into Settings.get() and calls Settings.save() on each
 * change.
 */
package com.talbetro.mod;

import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class SettingsScreen extends Dashboard {

    /**
     * Each row is a label and a description. The order must match the get and set arrays in build,
     * because button i reads get[i] and writes set[i]. A new toggle needs an entry at the same
     * index in all three.
     */
    private static final String[][] TOGGLES = {
            {"On-screen overlays", "Keybind hides every HUD, panel, and alert toast"},
            {"Price tooltips", "Prices when you hover an item"},
            {"/ah and /orders colors", "Good and bad deals get a color"},
            {"Side panels", "Page summary next to /ah, /orders, /sell"},
            {"Portfolio HUD", "Your profit in the corner"},
            {"Swings HUD", "Active swing signals, left side"},
            {"x64 prices", "Stack items priced per 64 instead of each"},
            {"Watchlist", "Starred items, top middle"},
            {"Market HUD", "Flip profit list on the screen"},
            {"Live Chat HUD", "Live chat box on the screen"},
            {"Price alerts", "Toast and chat when an alert hits"},
            {"Bulk order alerts", "Toast when a watched item gets a bulk /orders wall"},
            {"Auto order invest", "Ask to add /orders or record /sell on your portfolio"},
            {"Tooltip charts", "24h /orders and /ah graphs when you hover an item"},
            {"Hide empty markets", "Hide items missing /ah or /orders (can't flip)"}
    };

    /**
     * Pairs of a flip-group id, which is the string stored in flipHudOff, and a button label. They
     * are laid out five per row, so these ten entries fill two rows.
     */
    private static final String[][] FLIP_CATS = {
            {"crystal_pvp", "Crystal"}, {"armor_gear", "Gear"}, {"skulls", "Skulls"},
            {"vals", "Vals"}, {"ores", "Ores"}, {"blocks", "Blocks"}, {"farming", "Farm"},
            {"redstone", "Redstone"}, {"misc", "Misc"}, {"all_items", "All Items"},
    };

    /** Top of the toggle list. */
    private int toggleTop;
    /**
     * Top of the website portfolio section, placed below the flip-group grid.
     */
    private int accountTop;

    /** Top of the flip-group row block (below the toggle list, above the portfolio section). */
    private int flipTop;
    /** Toggle row height; shrinks on short windows. */
    private int rowH;

    public SettingsScreen() {
        super("Settings");
    }

    @Override
    protected Page page() {
        return Page.SETTINGS;
    }

    @Override
    protected void build() {
        int count = TOGGLES.length;
        // The available height is split over the toggles plus the flip-rows line, then clamped to
        // 14–22. Example: ct 0 and cb 440 give (440 - 128) / 16 = 19.
        rowH = Math.max(14, Math.min(22, (cb - ct - 128) / (count + 1)));
        toggleTop = ct + 24;
        // The getters share their index order with TOGGLES and with the setters below.
        BooleanSupplier[] get = {
                () -> Settings.get().overlays,
                () -> Settings.get().tooltips,
                () -> Settings.get().highlights,
                () -> Settings.get().panels,
                () -> Settings.get().hud,
                () -> Settings.get().swingHud,
                () -> Settings.get().perStack,
                () -> Settings.get().watchHud,
                () -> Settings.get().marketHud,
                () -> Settings.get().chatShown,
                () -> Settings.get().alertHud,
                () -> Settings.get().bulkAlertHud,
                () -> Settings.get().autoInvestOrders,
                () -> Settings.get().miniCharts,
                () -> Settings.get().hideEmptyMarkets
        };
        // Java cannot create a generic array, so the array is raw and each lambda is cast to
        // Consumer<Boolean>.
        @SuppressWarnings("unchecked")
        Consumer<Boolean>[] set = new Consumer[]{
                (Consumer<Boolean>) v -> Settings.get().overlays = v,
                (Consumer<Boolean>) v -> Settings.get().tooltips = v,
                (Consumer<Boolean>) v -> Settings.get().highlights = v,
                (Consumer<Boolean>) v -> Settings.get().panels = v,
                (Consumer<Boolean>) v -> Settings.get().hud = v,
                (Consumer<Boolean>) v -> Settings.get().swingHud = v,
                (Consumer<Boolean>) v -> Settings.get().perStack = v,
                (Consumer<Boolean>) v -> Settings.get().watchHud = v,
                (Consumer<Boolean>) v -> Settings.get().marketHud = v,
                (Consumer<Boolean>) v -> Settings.get().chatShown = v,
                (Consumer<Boolean>) v -> Settings.get().alertHud = v,
                (Consumer<Boolean>) v -> Settings.get().bulkAlertHud = v,
                (Consumer<Boolean>) v -> Settings.get().autoInvestOrders = v,
                (Consumer<Boolean>) v -> Settings.get().miniCharts = v,
                (Consumer<Boolean>) v -> Settings.get().hideEmptyMarkets = v
        };
        for (int i = 0; i < count; i++) {
            // The loop variable is not effectively final, so the click lambda captures this copy
            // instead.
            int index = i;
            int y = toggleTop + i * rowH;
            // The click reads the current value rather than the value at build time, then saves
            // and relabels the button in place without rebuilding the screen.
            addRenderableWidget(Button.builder(state(get[i].getAsBoolean()), b -> {
                boolean next = !get[index].getAsBoolean();
                set[index].accept(next);
                Settings.save();
                b.setMessage(state(next));
            }).bounds(cr - 50, y, 50, Math.min(18, rowH - 2)).build());
        }

        // Flip HUD rows: - / +, 3-24 inclusive.
        int rowsY = toggleTop + count * rowH;
        // The count is clamped to 3 on the way down and to 24 on the way up. drawContent reads the
        // field every frame, so these buttons need no label update.
        addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            Settings.get().marketHudRows = Math.max(3, Settings.get().marketHudRows - 1);
            Settings.save();
        }).bounds(cr - 50, rowsY, 24, Math.min(18, rowH - 2)).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            Settings.get().marketHudRows = Math.min(24, Settings.get().marketHudRows + 1);
            Settings.save();
        }).bounds(cr - 24, rowsY, 24, Math.min(18, rowH - 2)).build());
        flipTop = rowsY + rowH;
        // Five buttons per row share the width, each at least 40 pixels wide.
        int bw = Math.max(40, (cr - cl - 8) / 5);
        for (int i = 0; i < FLIP_CATS.length; i++) {
            String id = FLIP_CATS[i][0];
            String label = FLIP_CATS[i][1];
            int col = i % 5;
            int row = i / 5;
            int x = cl + col * (bw + 2);
            // Leaves 12 pixels under flipTop for the heading that drawContent places there.
            int y = flipTop + 12 + row * Math.min(18, rowH);
            addRenderableWidget(Button.builder(flipCatState(id, label), b -> {
                Set<String> off = Settings.get().flipHudOff;
                // An id present in flipHudOff means the group is hidden, so a click flips it
                // between hidden and shown.
                if (off.contains(id)) {
                    off.remove(id);
                } else {
                    off.add(id);
                }
                Settings.save();
                b.setMessage(flipCatState(id, label));
            }).bounds(x, y, bw, Math.min(16, rowH - 2)).build());
        }

        // (length + 4) / 5 rounds up to whole rows, giving 2 rows for 10 groups. A further 10
        // pixels separate the grid from the portfolio section.
        accountTop = flipTop + 12 + ((FLIP_CATS.length + 4) / 5) * Math.min(18, rowH) + 10;

        // Two fields sit side by side, each at most 150 pixels wide.
        int fw = Math.min(150, (cr - cl - 8) / 2);
        EditBox name = field(cl, accountTop + 24, fw, "Website username", 24);
        name.setValue(Settings.get().portfolio);
        // The username is trimmed before it is stored, while the key is stored exactly as typed.
        // Both are saved on every edit.
        name.setResponder(t -> {
            Settings.get().portfolio = t.trim();
            Settings.save();
        });

        EditBox key = field(cl + fw + 8, accountTop + 24, fw, "Portfolio key", 200);
        mask(key);
        key.setValue(Settings.get().portfolioKey);
        key.setResponder(t -> {
            Settings.get().portfolioKey = t;
            Settings.save();
        });

        // Opens HudEditScreen and passes this screen to it.
        button("Move HUD", cl + 58, ct + 2, 78, b -> minecraft.gui.setScreen(new HudEditScreen(this)));
    }

    /**
     * Green for On and red for Off, as ARGB colors with full alpha.
     */
    private static Component state(boolean on) {
        return Component.literal(on ? "On" : "Off").withColor(on ? 0xFF3DDC84 : 0xFFFF3B4E);
    }

    private static Component flipCatState(String id, String label) {
        // A null flipHudOff counts every group as shown.
        boolean on = Settings.get().flipHudOff == null || !Settings.get().flipHudOff.contains(id);
        return Component.literal(label).withColor(on ? 0xFF3DDC84 : 0xFFFF3B4E);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Ui.text(g, font, "Settings", cl, ct + 4, 0xFFEEF1F3);
        for (int i = 0; i < TOGGLES.length; i++) {
            int y = toggleTop + i * rowH;
            // Even rows get a faint stripe behind them.
            if (i % 2 == 0) {
                g.fill(cl, y - 2, cr, y + rowH - 2, 0x0CFFFFFF);
            }
            // Tall rows put the description under the label. Shorter rows put it after the label
            // on the same line, centered vertically and clipped 60 pixels short of the right edge
            // to clear the 50-wide button.
            if (rowH >= 24) {
                Ui.text(g, font, TOGGLES[i][0], cl + 6, y, 0xFFEEF1F3);
                Ui.text(g, font, Ui.clip(font, TOGGLES[i][1], cr - 60 - (cl + 6)), cl + 6, y + 10, 0xFF8A8F97);
            } else {
                Ui.text(g, font, TOGGLES[i][0], cl + 6, y + Math.max(1, (rowH - 10) / 2), 0xFFEEF1F3);
                Ui.text(g, font, Ui.clip(font, TOGGLES[i][1], cr - 60 - (cl + 12 + font.width(TOGGLES[i][0]))),
                        cl + 12 + font.width(TOGGLES[i][0]), y + Math.max(1, (rowH - 10) / 2), 0xFF8A8F97);
            }
        }

        // Flip HUD rows: - / + widget with a value display, 3-24.
        int rowsY = toggleTop + TOGGLES.length * rowH;
        // Continues the stripe pattern: this row is striped only when its index, TOGGLES.length,
        // is even.
        if (TOGGLES.length % 2 == 0) {
            g.fill(cl, rowsY - 2, cr, rowsY + rowH - 2, 0x0CFFFFFF);
        }
        if (rowH >= 24) {
            Ui.text(g, font, "Flip HUD rows", cl + 6, rowsY, 0xFFEEF1F3);
            // Clipped 80 pixels from the right to leave room for the count at cr - 78 and the
            // buttons from cr - 50.
            Ui.text(g, font, Ui.clip(font, "How many items the flip profit HUD shows", cr - 80 - (cl + 6)), cl + 6, rowsY + 10, 0xFF8A8F97);
        } else {
            Ui.text(g, font, "Flip HUD rows", cl + 6, rowsY + Math.max(1, (rowH - 10) / 2), 0xFFEEF1F3);
            Ui.text(g, font, Ui.clip(font, "How many items the flip profit HUD shows", cr - 80 - (cl + 12 + font.width("Flip HUD rows"))),
                    cl + 12 + font.width("Flip HUD rows"), rowsY + Math.max(1, (rowH - 10) / 2), 0xFF8A8F97);
        }
        // Shows the current row count just left of the minus button.
        Ui.text(g, font, String.valueOf(Settings.get().marketHudRows), cr - 78, rowsY + Math.max(1, (rowH - 10) / 2), 0xFFF2C14E);

        Ui.text(g, font, "Flip HUD groups  (green = shown, red = hidden)", cl + 6, flipTop, 0xFF8A8F97);

        // A one-pixel divider 6 pixels above the portfolio heading.
        g.fill(cl, accountTop - 6, cr, accountTop - 5, 0xFF26282B);
        Ui.text(g, font, "Website portfolio", cl, accountTop, 0xFFF2C14E);
        int fw = Math.min(150, (cr - cl - 8) / 2);
        Ui.text(g, font, "Username", cl, accountTop + 13, 0xFFC4C8CE);
        Ui.text(g, font, "Key (to add or remove)", cl + fw + 8, accountTop + 13, 0xFFC4C8CE);

        // The key hint is drawn at the bottom only when the portfolio section ends more than 10
        // pixels above it.
        if (accountTop + 100 < cb - 10) {
            Ui.text(g, font, Ui.clip(font,
                    "Press M in game to open this menu. Hide overlays and other keys can be changed in Controls.", cr - cl), cl, cb - 10, 0xFF8A8F97);
        }
    }
}
