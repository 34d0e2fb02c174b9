/*
 * Tests settings loading and migration, the calculator's expression evaluation, version comparison
 * and HUD placement. Steps that touch client state run inside onClient from the Game base. The
 * load helper writes each given text over the config file and collects what Settings.get returns
 * after each load. It then writes the game's own text back and loads it again, so later tests
 * start from the earlier settings. The HUD test likewise drops its saved spot in a finally block.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;

/** Settings migrations, the calculator, version compare and HUD placement. */
class ModRulesTest extends Game {
    /** Loads a settings file in place of the game's own, and puts the game's back after. */
    private static List<Settings.Values> load(String... files) throws Exception {
        return onClient(() -> {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("talbetro.json");
            // Runs Settings.save before reading the file, so the copy held in own matches the
            // settings the game has in memory.
            Settings.save();
            String own = Files.readString(file);
            List<Settings.Values> out = new ArrayList<>();
            for (String f : files) {
                Files.writeString(file, f);
                Settings.load();
                out.add(Settings.get());
            }
            // Restoring and reloading here is what keeps the written test texts from leaking into
            // other tests.
            Files.writeString(file, own);
            Settings.load();
            return out;
        });
    }

    @Test
    void settingsMigrateOnceAndRepairValues() throws Exception {
        // Three inputs: an old revision-0 file with retired keys, a file already at revision 160,
        // and text that is not JSON.
        List<Settings.Values> read = load(
                "{\"settingsRev\":0,\"investmentAhValue\":true,\"chatShown\":false,\"background\":2,\"marketHudRows\":50,"
                        + "\"clientId\":\"BAD\",\"autoInvestOrders\":true,\"bulkAlertHud\":false,\"flipHudOff\":[\"misc\"],"
                        + "\"hideEmptyMarkets\":false,\"lineMedian\":false,\"portfolio\":null}",
                "{\"settingsRev\":160,\"chatShown\":false,\"investmentValueMode\":9,\"marketHudRows\":3,\"clientId\":\"abcdefgh-1234-5678\"}",
                "{not json");
        Settings.Values old = read.get(0);
        // The old file is expected to come out at revision 160 with these changes: chatShown turns
        // from false to true, autoInvestOrders is forced off, and "all_items" joins the hidden
        // flips.
        assertEquals(160, old.settingsRev);
        assertTrue(old.chatShown && old.hideEmptyMarkets && old.lineMedian && old.bulkAlertHud);
        assertFalse(old.autoInvestOrders);
        assertEquals(Set.of("misc", "all_items"), old.flipHudOff);
        // Background 2 becomes 0, and investmentAhValue true becomes value mode 1. The 50 HUD rows
        // are cut to 8, the "BAD" id is replaced by a 36-character id, and a null portfolio
        // becomes "".
        assertEquals(0, old.background);
        assertEquals(1, old.investmentValueMode);
        assertEquals(8, old.marketHudRows);
        assertTrue(old.clientId.matches("[a-z0-9-]{36}"), old.clientId);
        assertEquals("", old.portfolio);

        Settings.Values current = read.get(1);
        // At revision 160 no migration runs, so false stays false. Mode 9 still falls back to 0,
        // and the 18-character id is kept.
        assertFalse(current.chatShown);          // migrations ran once already
        assertEquals(0, current.investmentValueMode);
        assertEquals(3, current.marketHudRows);
        assertEquals("abcdefgh-1234-5678", current.clientId);

        Settings.Values broken = read.get(2);
        // The unparseable text gives default values: tooltips and overlays on, no alerts.
        assertTrue(broken.tooltips && broken.overlays);
        assertTrue(broken.alerts.isEmpty());
    }

    @Test
    void calculatorParsesAmountsAndRejectsBadInput() {
        // 3.2m is 3,200,000, and times 64 gives 204,800,000. The tolerance covers 3.2 having no
        // exact binary form.
        assertEquals(204_800_000, CalcScreen.eval("3.2m*64"), 1e-6);
        assertEquals(875_000, CalcScreen.eval("(250k + 1.5m) / 2"));
        // A leading minus and x as a multiply sign: -2 × 3 = -6.
        assertEquals(-6, CalcScreen.eval("-2x3"));
        // $ and the commas are skipped, so this is 1,000,000 × 2,000 = 2,000,000,000.
        assertEquals(2_000_000_000, CalcScreen.eval("$1,000,000 * 2k"));
        assertEquals(7, CalcScreen.eval("1+2*3"));
        // Division by zero is expected to give infinity, not an exception.
        assertEquals(Double.POSITIVE_INFINITY, CalcScreen.eval("1/0"));
        // Each bad text is passed as the assertion message, so a failure names the input.
        for (String bad : new String[]{"(1+2", "1+", "abc", "2)", ""})
            assertThrows(IllegalArgumentException.class, () -> CalcScreen.eval(bad), bad);
    }

    @Test
    void versionsCompareByDottedParts() {
        assertTrue(ModUpdate.compare("1.8.1", "1.8") > 0);
        // Parts compare as numbers: 10 > 9, though "1.10" sorts first as text.
        assertTrue(ModUpdate.compare("1.10", "1.9") > 0);
        // A leading v and the +mc and -beta2 tails are ignored, and 1.6.0 equals 1.6.
        assertEquals(0, ModUpdate.compare("v1.6.0+mc1.21.11", "1.6"));
        assertEquals(0, ModUpdate.compare("1.8-beta2", "1.8"));
        assertTrue(ModUpdate.compare("1.5.0", "1.6.0") < 0);
        assertTrue(ModUpdate.compare("2", "") > 0);
    }

    @Test
    void hudBoxesRestAtTheirDefaultOrSavedSpotOnScreen() throws Exception {
        onClient(() -> {
            try {
                // With no saved spot, the box sits at its default (10, 20) and keeps the default
                // scale.
                assertArrayEquals(new int[]{10, 20}, Hud.place("rule", 10, 20, 50, 30));
                assertEquals(0.75f, Hud.scale("rule", 0.75f));
                Settings.get().hudPos.put("rule", new double[]{2000, -5, 1.5});
                // Saved x 2000 is pulled in to 960 − 50 = 910 so the 50-wide box fits, and y −5 is
                // raised to 0.
                assertArrayEquals(new int[]{960 - 50, 0}, Hud.place("rule", 10, 20, 50, 30));
                assertEquals(1.5f, Hud.scale("rule", 0.75f));
                // BOXES keeps the last placed x, y, width and height under the box's name.
                assertArrayEquals(new int[]{910, 0, 50, 30}, Hud.BOXES.get("rule"));
                Hud.clear("rule");
                assertFalse(Hud.BOXES.containsKey("rule"));
            } finally {
                Settings.get().hudPos.remove("rule");
            }
            // Returns null only because onClient expects a value.
            return null;
        });
    }
}
