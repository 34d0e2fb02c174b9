/*
 * Checks that a price alert and a bulk order watch fire while the game runs. Each test adds its
 * alert or watch to the shared Settings, changes the service's data, waits for the toast or chat
 * line, and removes what it added in a finally block so later tests in the same game do not see
 * it.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Price alerts and bulk order watches firing while playing. */
class AlertsFireTest extends Game {
    @Test
    void priceAlertFiresWhenALiveRowCrossesIt() throws Exception {
        // The alert watches end_crystal at 3,000; the row posted below puts the /orders price at
        // 3,100, above it, so the alert should fire.
        Alert alert = new Alert("end_crystal", false, false, 3_000);
        Settings.get().alerts.add(alert);
        try {
            postRow("end_crystal", 3_100, 3_300, 3_300);
            // until checks every 50 ms for up to ten seconds, which gives the live stream time to
            // deliver the posted row.
            until(alert::hit, "the alert to fire");
            until(() -> MC.player.chat().contains("[Donut Market] End Crystal hit $3,100 on /orders"), "the chat line");
            assertTrue(MC.gui.toastManager().shown().contains("Price alert: End Crystal | /orders is $3,100 each"));
            // hitPrice keeps the price that fired the alert, which is the 3,100 posted as /orders.
            assertEquals(3_100, alert.hitPrice);
        } finally {
            Settings.get().alerts.remove(alert);
        }
    }

    @Test
    void bulkWatchAnnouncesANewWall() throws Exception {
        Settings.get().bulkWatch.add("diamond");
        try {
            // The first poll fetches the book and the next one takes its walls as the baseline.
            until(() -> !Bulk.now("diamond", () -> {}).isEmpty(), "the order book");
            // Thirteen seconds lets the baseline poll pass before the file changes; a wall already
            // seen by that poll would be part of the baseline and not announced.
            Thread.sleep(13_000);
            // Raises the size of the 8,900 level from 3,000 to 30,000 in the depth file the
            // service reads, which makes it a new wall.
            Files.writeString(DATA.resolve("depth/diamond.json"), Files.readString(DATA.resolve("depth/diamond.json"))
                    .replace("[8900,3000]", "[8900,30000]"));
            // This wait is sixty seconds instead of ten, because the watch only sees the change on
            // a later poll.
            until(() -> MC.gui.toastManager().shown().stream().anyMatch(t -> t.startsWith("Bulk order: Diamond")),
                    "the bulk order alert", 60);
            assertTrue(MC.gui.toastManager().shown().contains("Bulk order: Diamond | $8,900 · $30K size"),
                    MC.gui.toastManager().shown().toString());
        } finally {
            Settings.get().bulkWatch.remove("diamond");
        }
    }
}
