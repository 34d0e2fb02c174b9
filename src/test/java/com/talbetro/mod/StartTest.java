package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends Game {
    @Test
    void theGameLoadsTheModAndMOpensTheMarketWithTheFeed() throws Exception {
        // The settings file was written by Settings.load() in the config folder of the game.
        assertTrue(java.nio.file.Files.exists(net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("talbetro.json")));
        run("key M");
        until(() -> MC.gui.screen() instanceof MarketScreen, "the Market page");
        String frame = lookFor("8 items");
        assertTrue(frame.contains("Netherite Ingot"), frame);
        run("key ESCAPE");
        assertEquals(null, MC.gui.screen());
    }
}
