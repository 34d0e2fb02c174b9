package com.talbetro.mod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The alerts tab: add a price alert for any item and be notified when its /ah or /orders price
 * crosses your target, and manage them. Price mode fires when the price is <= / >= your target;
 * Bulk mode adds the item to a list of bulk /orders watches. Built on the dashboard rail.
 */
public class AlertsScreen extends Dashboard {
    /**
     * One row height drives drawing, the scroll total and the scroll step alike.
     */
    private static final int ROW = 24;

    private ItemPicker picker;
    private EditBox price;
    private boolean auction = true;
    private boolean below = true;
    private boolean bulkMode;
    private String status = "";
    private boolean statusGood;

    private int formTop;
    private int listTop;
    private int cardBottom;   // bottom of the add-form card
    private int hintY;        // y of the add-form hint, one line above the card's bottom
    private boolean stacked;  // form re-flows for a narrow window
    private double scroll;

    // Live delete/re-arm hit boxes for the row pass (left, top, right, bottom, action, index).
    private final List<int[]> hits = new ArrayList<>();

    public AlertsScreen(Screen parent) {
        super("Alerts");
    }

    @Override
    protected Page page() {
        return Page.ALERTS;
    }

    @Override
    protected void build() {
        // The add-form card sits right under the rail's divider; everything hangs off it.
        formTop = ct + 18;
        int inner = cr - cl - 12;
        int gap = 4;
        int modeW = 58;
        int whereW = 52;
        int dirW = 84;
        int addW = 52;
        int priceMin = 76;
        int cluster = modeW + gap + whereW + gap + dirW;
        // rowW = 202 + 4 + 76 + 4 + 52 = 338 px for toggles, minimum price box and Add.
        int rowW = cluster + gap + priceMin + gap + addW;

        int reservedW = modeW + gap + 60;   // mode toggle + Watch button in bulk mode
        // cluster is 58 + 4 + 52 + 4 + 84 = 202, so the form stacks when inner is under 366 px.
        stacked = inner < 160 + gap + cluster;
        // Not enough room for the price box on the toggle row: it wraps onto a second line.
        boolean splitPrice = !bulkMode && !stacked && inner - gap - rowW < 120;

        int pickW;
        int behY;     // y of the behavior row (mode / where / direction)
        int behX;     // x where that row starts
        if (stacked) {
            // Too narrow to share: the item picker takes the whole card width and the toggle row
            // moves under it.
            pickW = inner;
            behY = formTop + 40;
            behX = cl + 6;
        } else if (splitPrice) {
            // Toggles beside the picker; the price box and Add go on a second line.
            pickW = Math.max(80, inner - gap - cluster);
            behY = formTop + 16;
            behX = cl + 6 + pickW + gap;
        } else if (!bulkMode) {
            pickW = inner - gap - rowW;
            behY = formTop + 16;
            behX = cl + 6 + pickW + gap;
        } else {
            // In bulk mode the picker keeps at least 160 px beside the 122 px reserved for the
            // mode toggle and Watch.
            pickW = Math.max(160, inner - gap - reservedW);
            behY = formTop + 16;
            behX = cl + 6 + pickW + gap;
        }

        // The picker row is always formTop + 16. Only the toggles and price move between layouts.
        picker = new ItemPicker(font, cl + 6, formTop + 16, pickW, key -> status = "");
        addRenderableWidget(picker.box());

        addRenderableWidget(Button.builder(modeLabel(), b -> {
            bulkMode = !bulkMode;
            // The mode changes the layout, so build runs again and creates a new picker and price
            // box.
            rebuildWidgets();
        }).bounds(behX, behY, modeW, 20).build());

        if (!bulkMode) {
            int tx = behX + modeW + gap;
            addRenderableWidget(Button.builder(whereLabel(), b -> {
                auction = !auction;
                // Where and direction only relabel. They leave the layout alone, so no rebuild is
                // needed.
                b.setMessage(whereLabel());
            }).bounds(tx, behY, whereW, 20).build());
            tx += whereW + gap;
            addRenderableWidget(Button.builder(dirLabel(), b -> {
                below = !below;
                b.setMessage(dirLabel());
            }).bounds(tx, behY, dirW, 20).build());

            // Price + Add go beside the toggles on a wide card, or on the next line otherwise.
            boolean secondLine = splitPrice || stacked;
            int priceY = secondLine ? behY + 24 : behY;
            int priceX = secondLine ? cl + 6 : tx + dirW + gap;
            // The price box never shrinks below 48 px. Add stays pinned to the card's right edge.
            int priceW = Math.max(48, cr - 6 - addW - gap - priceX);
            price = field(priceX, priceY + 1, priceW, "4.5m", 16);
            button("Add", cr - 6 - addW, priceY, addW, b -> add());

            int lines = stacked ? 3 : splitPrice ? 2 : 1;
            // Card heights for one, two and three rows of controls.
            int formHeight = lines == 1 ? 48 : lines == 2 ? 76 : 100;
            cardBottom = formTop + formHeight;
        } else {
            button("Watch", cr - 6 - 60, behY, 60, b -> addBulk());
            int formHeight = stacked ? 76 : 48;
            cardBottom = formTop + formHeight;
        }
        // The hint sits ~10px above the card's own bottom, so each layout parks it under its content.
        hintY = cardBottom - 10;

        // The 14 px gap holds the "Your alerts" heading drawn at listTop - 12.
        listTop = cardBottom + 14;
        setInitialFocus(picker.box());
    }

    /** Set the item box to the given item. */
    public void preset(String key) {
        // The picker is null until build has run.
        if (picker != null) picker.pick(key);
    }

    private Component modeLabel() {
        return Component.literal(bulkMode ? "Bulk" : "Price").withColor(bulkMode ? 0xFFF2C14E : 0xFF3DDC84);
    }

    private Component whereLabel() {
        return Component.literal(auction ? "/ah" : "/orders").withColor(auction ? 0xFFF2C14E : 0xFF3DDC84);
    }

    private Component dirLabel() {
        return Component.literal(below ? "At or below" : "At or above");
    }

    private void add() {
        String item = picker.picked();
        // price exists here because Add is only built in Price mode.
        double target = parseAmount(price.getValue());
        if (item.isEmpty()) { show("Pick an item from the list first", false); return; }
        if (target <= 0) { show("Enter a price like 4.5k or 5.4m", false); return; }
        // Duplicates are allowed. Each Add makes a separate alert.
        Settings.get().alerts.add(new Alert(item, auction, below, target));
        Settings.save();
        show("Alert added for " + ItemKeys.name(item), true);
        picker.clear();
        price.setValue("");
    }

    /** Add the picked item as a bulk watch. */
    private void addBulk() {
        String item = picker.picked();
        if (item.isEmpty()) { show("Pick an item from the list first", false); return; }
        List<String> watch = Settings.get().bulkWatch;   // bulk watches live in their own persisted list
        if (watch.contains(item)) { show("Already watching " + ItemKeys.name(item), false); return; }
        // The list is capped at 20 bulk watches.
        if (watch.size() >= 20) { show("Remove a bulk watch first (max 20)", false); return; }
        watch.add(item);
        Settings.save();
        show("Bulk watch added for " + ItemKeys.name(item), true);
        picker.clear();
    }

    private void show(String message, boolean good) {
        status = message;
        statusGood = good;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The picker gets first claim. covers also swallows clicks over its open list, so rows
        // underneath don't react.
        if (picker.click(event.x(), event.y())) return true;
        if (picker.covers(event.x(), event.y())) return true;
        for (int[] h : hits) {
            if (Ui.inside(event.x(), event.y(), h[0], h[1], h[2], h[3])) {
                // h[4] is the action: 0 delete alert, 1 re-arm, 2 delete bulk watch. h[5] is the
                // row index.
                if (h[4] == 2) {                                // bulk watch delete
                    List<String> watch = Settings.get().bulkWatch;
                    // Bound-checked because the list may have shrunk since the frame that recorded
                    // this box.
                    if (h[5] < watch.size()) { watch.remove(h[5]); Settings.save(); }
                } else {                                        // price alert: 0=delete, 1=re-arm
                    List<Alert> alerts = Settings.get().alerts;
                    if (h[5] < alerts.size()) {
                        Alert a = alerts.get(h[5]);
                        // Alert does not override equals, so this removes this exact instance.
                        if (h[4] == 0) alerts.remove(a);
                        else { a.hitAt = 0; a.hitPrice = 0; }
                        Settings.save();
                    }
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (Ui.inside(mx, my, cl, listTop, cr, cb)) {
            // The extra row is the "Bulk watches" heading, counted even when that list is empty.
            int total = (Settings.get().alerts.size() + Settings.get().bulkWatch.size() + 1) * ROW;
            double max = Math.max(0, total - (cb - listTop));
            // Each wheel notch moves two rows, clamped to [0, max].
            scroll = Math.max(0, Math.min(max, scroll - vertical * ROW * 2));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float dt) {
        hits.clear();
        List<Alert> alerts = Settings.get().alerts;
        List<String> bulkWatch = Settings.get().bulkWatch;
        // Counts only alerts that have not fired.
        long active = alerts.stream().filter(a -> !a.hit()).count();
        Ui.text(g, font, "Alerts", cl, ct + 4, 0xFFEEF0F3);
        Ui.right(g, font, active + " price \u00b7 " + bulkWatch.size() + " bulk", cr, ct + 4, 0xFF8A8F97);

        // Add-a-price-alert form.
        Ui.card(g, cl, formTop, cr, cardBottom, 0x40111112, 0xFF26282B);
        Ui.text(g, font, bulkMode ? "Bulk watch: pick an item, then Watch" : "New alert: item, where, when, price",
                cl + 6, formTop + 5, 0xFFC4C8CE);
        if (!status.isEmpty()) {
            Ui.text(g, font, Ui.clip(font, status, cr - cl - 12), cl + 6, hintY, statusGood ? 0xFF3DDC84 : 0xFFFF3B4E);
        } else {
            Ui.text(g, font, bulkMode
                            ? "Bulk alerts show on the same toast/chat feed as price alerts."
                            : "You get a popup and a sound when an alert hits.", cl + 6, hintY, 0xFF61656E);
        }

        // Alerts that exist.
        Ui.text(g, font, "Your alerts", cl, listTop - 12, 0xFF8A8F97);
        g.fill(cl, listTop - 2, cr, listTop - 1, 0xFF26282B);
        if (alerts.isEmpty() && bulkWatch.isEmpty())
            Ui.text(g, font, "No alerts yet. Add a price alert or bulk watch above.", cl + 4, listTop + 6, 0xFF8A8F97);

        g.enableScissor(cl, listTop, cr + 1, cb);
        // y advances for every row, including culled ones, so positions stay consistent while
        // scrolling.
        int y = listTop - (int) scroll;
        for (int i = 0; i < alerts.size(); i++, y += ROW) {
            // Skips rows wholly outside the visible list band.
            if (y + ROW < listTop || y > cb) continue;
            Alert a = alerts.get(i);
            // Hover is tested against the visible part of the row only.
            boolean hover = Ui.inside(mx, my, cl, Math.max(y, listTop), cr, Math.min(y + ROW, cb));
            g.fill(cl, y, cr, y + ROW - 2, hover ? 0x16FFFFFF : (i % 2 == 0 ? 0x0CFFFFFF : 0x00000000));
            Ui.item(g, ItemKeys.stackFor(a.item), cl + 4, y + 3, 1.0f);
            int textColor = a.hit() ? 0xFF8A8F97 : 0xFFEEF0F3;
            int tx = cl + 24;
            Ui.text(g, font, ItemKeys.name(a.item), tx, y + 7, textColor);
            tx += font.width(ItemKeys.name(a.item)) + 8;
            Ui.text(g, font, a.describe(), tx, y + 7, a.hit() ? 0xFF8A8F97 : (a.auction ? 0xFFF2C14E : 0xFF3DDC84));
            tx += font.width(a.describe()) + 8;

            // Right side: delete button, and re-arm when it has fired.
            int bx = cr - 6;
            String del = "Delete";
            int dw = font.width(del) + 10;
            bx -= dw;
            boolean overDel = Ui.inside(mx, my, bx, y + 4, bx + dw, y + 18);
            g.fill(bx, y + 4, bx + dw, y + 18, overDel ? 0xFF7A2A36 : 0xFF161719);
            Ui.text(g, font, del, bx + 5, y + 7, overDel ? 0xFFEEF0F3 : 0xFFFF3B4E);
            // A click box is registered only when the button lies fully inside the list.
            // Half-clipped buttons can't be clicked.
            if (y + 4 >= listTop && y + 18 <= cb) hits.add(new int[] {bx, y + 4, bx + dw, y + 18, 0, i});

            if (a.hit()) {
                String re = "Re-arm";
                int rw = font.width(re) + 10;
                // Re-arm goes left of Delete with a 4 px gap. bx then marks the leftmost button.
                bx -= rw + 4;
                boolean overR = Ui.inside(mx, my, bx, y + 4, bx + rw, y + 18);
                g.fill(bx, y + 4, bx + rw, y + 18, overR ? 0xFF2F7BFF : 0xFF161719);
                Ui.text(g, font, re, bx + 5, y + 7, 0xFFEEF0F3);
                if (y + 4 >= listTop && y + 18 <= cb) hits.add(new int[] {bx, y + 4, bx + rw, y + 18, 1, i});
            }

            // Live price (or the price it hit at) between the label and the buttons, clipped to fit.
            double now = Alerts.currentPrice(a);
            // This local shadows the status field, which is left untouched.
            String status = a.hit() ? "hit at " + Money.format(a.hitPrice)
                    : (now > 0 ? "now " + Money.format(now) : "");
            // Clipped to the space between the label and the leftmost button.
            Ui.text(g, font, Ui.clip(font, status, bx - 6 - tx), tx, y + 7,
                    a.hit() ? 0xFF3DDC84 : 0xFF8A8F97);
        }

        // Bulk watches, listed after the price alerts, each with a delete button.
        if (!bulkWatch.isEmpty()) {
            // The heading is drawn only when visible, but its row always counts toward y.
            if (y + ROW >= listTop && y <= cb) {
                g.fill(cl, y, cr, y + ROW - 2, 0x0CFFFFFF);
                Ui.text(g, font, "Bulk watches", cl + 6, y + 7, 0xFFF2C14E);
            }
            y += ROW;
            for (int i = 0; i < bulkWatch.size(); i++, y += ROW) {
                if (y + ROW < listTop || y > cb) continue;
                String item = bulkWatch.get(i);
                boolean hover = Ui.inside(mx, my, cl, Math.max(y, listTop), cr, Math.min(y + ROW, cb));
                g.fill(cl, y, cr, y + ROW - 2, hover ? 0x16FFFFFF : (i % 2 == 0 ? 0x0CFFFFFF : 0x00000000));
                Ui.item(g, ItemKeys.stackFor(item), cl + 4, y + 3, 1.0f);
                Ui.text(g, font, ItemKeys.name(item), cl + 24, y + 7, 0xFFEEF0F3);
                Ui.text(g, font, "bulk /orders", cl + 24 + font.width(ItemKeys.name(item)) + 8, y + 7, 0xFFF2C14E);

                String del = "Delete";
                int dw = font.width(del) + 10;
                int bx = cr - 6 - dw;
                boolean overDel = Ui.inside(mx, my, bx, y + 4, bx + dw, y + 18);
                g.fill(bx, y + 4, bx + dw, y + 18, overDel ? 0xFF7A2A36 : 0xFF161719);
                Ui.text(g, font, del, bx + 5, y + 7, overDel ? 0xFFEEF0F3 : 0xFFFF3B4E);
                if (y + 4 >= listTop && y + 18 <= cb) hits.add(new int[] {bx, y + 4, bx + dw, y + 18, 2, i});
            }
        }
        g.disableScissor();
    }

    @Override
    protected void drawOverlay(GuiGraphicsExtractor g, int mx, int my) {
        picker.render(g, font, mx, my);
    }
}
