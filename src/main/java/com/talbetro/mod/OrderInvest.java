/*
 * Adds market-screen items to a portfolio, or starts a portfolio sell, from a button drawn on
 * order, sell and collect container screens. tick reads priced items from the open screen each
 * tick and keeps the latest non-empty result in lastSnaps. drawButton draws the button and stores
 * its bounds in static fields, and click tests the mouse against those bounds, so drawing must
 * happen before clicks can hit. On an orders page a click saves the first priced item as an
 * investment through MarketData.savePortfolio; elsewhere it opens InvestmentsScreen in sell mode
 * for the first item already held. Short status notes appear beside the button for four seconds.
 */
package com.talbetro.mod;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

public final class OrderInvest {
    /**
     * Item paths on collect screens that are skipped as interface buttons rather than goods.
     */
    private static final Set<String> COLLECT_UI = Set.of("emerald", "dropper", "arrow");
    /**
     * Latest non-empty read, keyed by item key in slot order; click falls back to it when the
     * current read finds nothing.
     */
    private static final Map<String, Snap> lastSnaps = new LinkedHashMap<>();
    /**
     * Clicks before this time in milliseconds are consumed but ignored; set 1.5 s ahead when a
     * save starts.
     */
    private static long busyUntil;
    private static String status = "";
    private static long statusUntil;
    /**
     * Button bounds from the last draw; all zero means no button, which makes click return false.
     */
    private static int btnX1, btnY1, btnX2, btnY2;
    /**
     * True on orders pages, where the button adds an investment instead of selling.
     */
    private static boolean btnAdd;

    private OrderInvest() {}

    public static void tick(Minecraft mc) {
        // Snapshots are dropped whenever the feature is off or the screen is unrelated, so stale
        // items cannot reach a later click.
        if (!Settings.get().autoInvestOrders || mc.player == null) {
            lastSnaps.clear();
            return;
        }
        Screen screen = mc.gui.screen();
        if (!(screen instanceof AbstractContainerScreen<?> as)) {
            lastSnaps.clear();
            return;
        }
        Listings.Kind kind = Listings.kindOf(screen);
        boolean sell = screen instanceof ContainerScreen cs && Panels.isSell(cs);
        boolean collect = Panels.isCollect(as);
        if (kind != Listings.Kind.ORDERS && !sell && !collect) {
            lastSnaps.clear();
            return;
        }
        Map<String, Snap> now = read(as);
        // A read that finds nothing leaves the previous snapshot in place.
        if (!now.isEmpty()) {
            lastSnaps.clear();
            lastSnaps.putAll(now);
        }
    }

    public static void drawButton(AbstractContainerScreen<?> screen, GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!Settings.get().overlays || !Settings.get().autoInvestOrders) {
            // Zeroed bounds make click pass the event through.
            btnX1 = btnY1 = btnX2 = btnY2 = 0;
            return;
        }
        Listings.Kind kind = Listings.kindOf(screen);
        boolean sell = screen instanceof ContainerScreen cs && Panels.isSell(cs);
        boolean collect = Panels.isCollect(screen);
        if (kind != Listings.Kind.ORDERS && !sell && !collect) {
            btnX1 = btnY1 = btnX2 = btnY2 = 0;
            return;
        }
        btnAdd = kind == Listings.Kind.ORDERS;
        String label = btnAdd ? "Add investment" : "Sell from portfolio";
        int w = screen.getFont().width(label) + 12;
        int h = 14;
        // Centered 8 px from the top; a label 88 px wide gives w = 100, spanning screen.width/2 -
        // 50 to screen.width/2 + 50.
        btnX1 = screen.width / 2 - w / 2;
        btnY1 = 8;
        btnX2 = btnX1 + w;
        btnY2 = btnY1 + h;
        boolean hover = mouseX >= btnX1 && mouseX < btnX2 && mouseY >= btnY1 && mouseY < btnY2;
        g.fill(btnX1, btnY1, btnX2, btnY2, hover ? 0xFF2F7BFF : 0xFF161719);
        Ui.text(g, screen.getFont(), label, btnX1 + 6, btnY1 + 3, 0xFFEEF0F3);
        if (!status.isEmpty() && System.currentTimeMillis() < statusUntil) {
            Ui.text(g, screen.getFont(), Ui.clip(screen.getFont(), status, 200),
                    btnX2 + 8, btnY1 + 3, 0xFF8A8F97);
        }
    }

    public static boolean click(double mx, double my) {
        // Returning false lets the click reach the screen; every path after the bounds check
        // returns true and consumes it.
        if (btnX2 <= btnX1) return false;
        if (mx < btnX1 || mx >= btnX2 || my < btnY1 || my >= btnY2) return false;
        if (System.currentTimeMillis() < busyUntil) return true;
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.gui.screen() instanceof AbstractContainerScreen<?> as)) return true;
        Map<String, Snap> snaps = read(as);
        if (snaps.isEmpty() && !lastSnaps.isEmpty()) snaps = lastSnaps;
        if (snaps.isEmpty()) {
            note(btnAdd ? "No priced item on this page" : "No portfolio items on this page");
            return true;
        }
        if (btnAdd) {
            // Add uses the first item in slot order, since the map keeps insertion order.
            Snap first = snaps.values().iterator().next();
            addInvestment(first);
        } else {
            Snap owned = firstOwned(snaps);
            if (owned == null) {
                note("None of these are in your portfolio");
                return true;
            }
            recordSell(owned);
        }
        return true;
    }

    /**
     * Unit is the price of one item; count is the total number of items merged under this key.
     */
    private record Snap(String item, double unit, int count) {}

    private static Snap firstOwned(Map<String, Snap> snaps) {
        for (Snap snap : snaps.values()) {
            if (ownedPosition(snap.item()) != null) return snap;
        }
        return null;
    }

    private static Position ownedPosition(String item) {
        for (Position p : MarketData.positions()) {
            // Only positions with a positive quantity count as owned.
            if (p.item().equals(item) && p.qty() > 0.0) return p;
        }
        return null;
    }

    private static boolean isCollectUi(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem())
                .getPath().toLowerCase(Locale.ROOT);
        return COLLECT_UI.contains(path);
    }

    private static Map<String, Snap> read(AbstractContainerScreen<?> screen) {
        Map<String, Snap> out = new LinkedHashMap<>();
        AbstractContainerMenu menu = screen.getMenu();
        // Chest menus read only the chest rows, skipping the player inventory; other menus read at
        // most 54 slots.
        int rows = menu instanceof ChestMenu cm ? cm.getRowCount() : 0;
        int count = rows > 0 ? Math.min(rows * 9, menu.slots.size()) : Math.min(54, menu.slots.size());
        boolean orders = Listings.kindOf(screen) == Listings.Kind.ORDERS;
        boolean collect = Panels.isCollect(screen);
        for (int i = 0; i < count; i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (stack.isEmpty()) continue;
            if (collect && isCollectUi(stack)) continue;
            MarketItem item = ItemKeys.lookup(stack);
            if (item == null) continue;
            int n;
            double unit;
            if (collect) {
                n = Math.max(1, stack.getCount());
                unit = unitPrice(item, stack);
                // The negated test also drops NaN prices.
                if (!(unit > 0.0)) continue;
            } else {
                double listed = Listings.listedPrice(stack);
                if (!(listed > 0.0)) continue;
                // Order listings give a per-unit price and an amount, while sell listings price
                // the whole stack, so 640 listed for 64 items gives a unit of 10.
                n = orders ? Listings.listedAmount(stack) : Math.max(1, stack.getCount());
                unit = orders ? listed : listed / n;
            }
            Snap prev = out.get(item.key());
            if (prev == null) out.put(item.key(), new Snap(item.key(), unit, n));
            else {
                int total = prev.count() + n;
                double avg = (prev.unit() * prev.count() + unit * n) / total;
                out.put(item.key(), new Snap(item.key(), avg, total));
            }
        }
        return out;
    }

    /**
     * Tries the listed price first, then the order price divided by the item basis, then the
     * auction per-item price.
     */
    private static double unitPrice(MarketItem item, ItemStack stack) {
        double listed = Listings.listedPrice(stack);
        if (listed > 0.0) return listed;
        double orders = MarketData.cleanOrders(item);
        if (orders > 0.0) return orders / Math.max(1, item.basis());
        return item.ahEach();
    }

    private static void addInvestment(Snap snap) {
        if (!ready()) return;
        MarketItem item = MarketData.item(snap.item());
        // Entry and quantity are expressed per basis lot: basis 64, unit 2 and count 128 give
        // entry 128 and qty 2 with mode "x1"; an unknown item uses basis 1.
        int basis = item == null ? 1 : Math.max(1, item.basis());
        double entry = snap.unit() * basis;
        double qty = (double) snap.count() / basis;
        JsonObject inv = new JsonObject();
        inv.addProperty("item", snap.item());
        inv.addProperty("entry", entry);
        inv.addProperty("qty", qty);
        inv.addProperty("mode", basis > 1 ? "x1" : "market");
        JsonObject change = new JsonObject();
        change.addProperty("op", "add");
        change.add("investment", inv);
        // The busy window is set before the async save so repeated clicks cannot queue duplicate
        // adds.
        busyUntil = System.currentTimeMillis() + 1500L;
        note("Saving " + ItemKeys.name(snap.item()) + " x" + snap.count() + "...");
        // The result is handled on the client thread through execute; an empty error string counts
        // as success.
        MarketData.savePortfolio(change).thenAccept(err -> Minecraft.getInstance().execute(() -> {
            if (err.isEmpty()) note("Added " + ItemKeys.name(snap.item()) + " x" + snap.count());
            else note(err);
        }));
    }

    private static void recordSell(Snap snap) {
        if (!ready()) return;
        // Looks the position up again to get its id for the sell screen.
        Position match = ownedPosition(snap.item());
        if (match == null) {
            note("None of these are in your portfolio");
            return;
        }
        if (!(snap.unit() > 0.0) || !(snap.count() > 0)) {
            note("Couldn't price this sell");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        InvestmentsScreen next = InvestmentsScreen.selling(match.id(), snap.unit(), snap.count());
        // The screen switch is deferred through execute instead of happening inside the click
        // handler.
        mc.execute(() -> mc.gui.setScreen(next));
    }

    private static boolean ready() {
        // Needs a username of at least 2 non-blank characters and a key of at least 4 characters.
        if (Settings.get().portfolio.trim().length() < 2 || Settings.get().portfolioKey.length() < 4) {
            note("Add portfolio username and key in Settings");
            return false;
        }
        return true;
    }

    private static void note(String text) {
        // Each note replaces the previous status and stays visible for 4 seconds.
        status = text;
        statusUntil = System.currentTimeMillis() + 4000L;
    }
}
