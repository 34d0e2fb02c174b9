/*
 * Signs in and adds a diamond favorite so the portfolio and watchlist HUDs have content, then
 * checks where each HUD draws and that H hides them all. It then moves and scales the portfolio
 * HUD in the editor and checks the saved {x, y, scale} and where the title lands. The finally
 * block removes the favorite and every saved HUD position.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The HUDs in game, and moving and scaling them in the HUD editor. */
class HudTest extends Game {
    @Test
    void hudsDrawInGameAndMoveAndScaleInTheEditor() throws Exception {
        signIn("steve-key");
        Settings.get().favorites.add("diamond");
        try {
            run("key ESCAPE", "key ESCAPE");
            String frame = lookFor("Steve");
            assertTrue(frame.contains("Swings · 1"), frame);   // swings
            assertTrue(frame.contains("Market · "), frame);    // market
            assertTrue(frame.contains("Live Chat"), frame);    // chat
            assertTrue(find(frame, "Steve")[1] < 20, frame);   // portfolio, top left
            assertTrue(find(frame, "$9,000")[1] < 10, frame); // watchlist, top middle
            run("key H");                                      // the overlays key hides every HUD
            until(() -> !Settings.get().overlays, "H to hide the overlays");
            // With the overlays off, a frame prints no text at all.
            assertEquals("", run("look"));
            run("key H");
            lookFor("Steve");

            page("Settings");
            click("Move HUD");
            // Dragging from (10, 8) to (200, 100) leaves the box's corner at 194, 96, and a scroll
            // of 4 at that point sets its scale to 1.2.
            run("look", "click 10 8", "drag 200 100", "release 200 100", "look", "scroll 200 100 4");
            double[] saved = Settings.get().hudPos.get("portfolio");
            assertEquals(194, saved[0]);
            assertEquals(96, saved[1]);
            assertEquals(1.2, saved[2], 1e-6);
            run("key ESCAPE", "key ESCAPE");
            int[] title = find(lookFor("Steve"), "Steve");
            // The title sits 7 right and 4 down inside the box and scales with it: 194 +
            // round(8.4) = 202 and 96 + round(4.8) = 101.
            assertArrayEquals(new int[]{194 + Math.round(7 * 1.2f), 96 + Math.round(4 * 1.2f)}, title);
        } finally {
            Settings.get().favorites.remove("diamond");
            Settings.get().hudPos.clear();
        }
    }
}
