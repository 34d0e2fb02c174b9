/*
 * Opens chests with chosen slot contents and checks what the mod adds to them: price tooltips,
 * highlighted auction listings, side panels that value a chest, and an order button that adds a
 * position. Each test builds its slots as JSON, and open writes that JSON to a temp file and
 * closes any open screens before the game's open command reads it.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** What the mod adds to the server's chest screens and to item tooltips. */
class ContainersTest extends Game {
    private static void open(String kind, String title, String slots) throws Exception {
        java.nio.file.Path file = Files.createTempFile("slots", ".json");
        Files.writeString(file, slots);
        // Two ESCAPE presses close whatever screen an earlier test left open. The title is quoted
        // because titles such as "Auction House" contain spaces.
        run("key ESCAPE", "key ESCAPE", "open " + kind + " \"" + title + "\" " + file);
    }

    @Test
    void tooltipsShowPricesAndTheChart() throws Exception {
        open("chest 1", "Backpack", "[{\"item\": \"netherite_ingot\", \"count\": 2}]");
        String tooltip = run("hover 0");
        // With a count of 2, the tooltip shows the /orders value of the whole stack, so 750K each
        // appears as $1.5M for x2.
        assertTrue(tooltip.contains("/orders  $1.5M for x2"), tooltip);
        assertTrue(tooltip.contains("[chart] /ah"), tooltip);
    }

    @Test
    void auctionListingsUnderTheOrdersPriceAreHighlighted() throws Exception {
        open("chest 3", "Auction House", "[{\"item\": \"netherite_ingot\", \"count\": 1, \"lore\": [\"Price: $400K\"]}]");
        // Slot 0 of a 3-row chest sits at the chest's left + 8, top + 18.
        int x = (960 - 176) / 2 + 8 - 1, y = (540 - (114 + 3 * 18)) / 2 + 18 - 1;
        GuiGraphicsExtractor frame = onClient(MC::extractFrame);
        // The fill one pixel up and to the left of the slot is the corner of the border. A listing
        // at $400K is below the 750K /orders price of one ingot, so it counts as a snipe.
        assertTrue(frame.drawn().stream().anyMatch(d -> d.kind().equals("fill") && d.x() == x && d.y() == y
                && d.color() == 0xFFB8FF3C), "a lime border around the snipe");
        assertTrue(frame.screenText().contains("Lime 1"), frame.screenText());
    }

    @Test
    void sidePanelsValueAChestAndTheShulkersInIt() throws Exception {
        open("chest 3", "Chest", Files.readString(DATA.resolve("slots-chest.json")));
        String frame = lookFor("Chest · sold to orders");
        assertTrue(frame.contains("Totem Of Undying"), frame);
        assertTrue(frame.contains("11 items not tracked"), frame); // 10 stone and the shulker box itself
    }

    @Test
    void orderInvestButtonAddsTheListedOrder() throws Exception {
        signIn("steve-key");
        // The setting is turned on only for this test and set back to false in finally, so other
        // tests run with it off.
        Settings.get().autoInvestOrders = true;
        try {
            // The 0/10 Delivered lore gives the order a quantity of 10, and the until below waits
            // for a position with that quantity.
            open("chest 3", "Orders", "[{\"item\": \"totem_of_undying\", \"count\": 1, \"lore\": [\"$215K each\", \"0/10 Delivered\"]}]");
            click("Add investment", 0, 0);
            until(() -> MarketData.positions().stream().anyMatch(p -> p.item().equals("totem_of_undying") && p.qty() == 10),
                    "the order as a position");
        } finally {
            Settings.get().autoInvestOrders = false;
        }
    }
}
