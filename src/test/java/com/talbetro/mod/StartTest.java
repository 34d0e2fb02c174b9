/*
 * Checks start-up and the market feed in the running game. Keys are pressed through run, and until
 * and lookFor wait for the client to catch up. postRow and signIn feed market rows and a
 * portfolio. NOTICE and the player's chat are then checked for the update message.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;

class StartTest extends Game {
    @Test
    void theGameLoadsTheModAndMOpensTheMarketWithTheFeed() throws Exception {
        // Settings.load() wrote the settings file in the game's config folder.
        assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("talbetro.json")));
        // Escape comes before M, which opens the Market page.
        run("key ESCAPE", "key M");
        until(() -> MC.gui.screen() instanceof MarketScreen, "the Market page");
        // Waits for a frame showing "8 items" and then expects Netherite Ingot among them.
        String frame = lookFor("8 items");
        assertTrue(frame.contains("Netherite Ingot"), frame);
        run("key ESCAPE");
        assertEquals(null, MC.gui.screen());
    }

    @Test
    void liveRowsAndThePortfolioPollFeedTheMarket() throws Exception {
        // The version is read before posting, so the test can show the new row raised it.
        long version = MarketData.liveVersion();
        postRow("gunpowder", 45_000, 50_000, 51_000);
        // The row arrives later, so the test polls until orders reads 45,000.
        until(() -> MarketData.item("gunpowder").orders() == 45_000, "the live row");
        assertTrue(MarketData.liveVersion() > version);
        assertEquals(50_000, MarketData.recentFor("gunpowder", 0).get(0).ah());
        signIn("steve-key");
        assertEquals("Steve", MarketData.portfolioName());
    }

    @Test
    void joiningShowsTheUpdateNoticeAndChatLine() {
        assertTrue(NOTICE.contains("You're on 1.5.0. Current is 1.6.0. Update at modsite.example"), NOTICE);
        assertTrue(MC.player.chat().contains("[Donut Market] You're on 1.5.0. Current is 1.6.0. Update at modsite.example"));
    }
}
