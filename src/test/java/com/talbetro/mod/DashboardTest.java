/*
 * Drives each dashboard page with the keys and clicks a player would use, through Game's page,
 * click and lookFor helpers. These helpers read the text frames the game prints and click at the
 * position of the text they find. Tests that add alerts or change settings undo those changes
 * themselves, because every test shares one game and one Settings.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The dashboard pages, each reached from M and the rail as a player does. */
class DashboardTest extends Game {
    @Test
    void marketSearchesSelectsAndSetsAnAlert() throws Exception {
        page("Market");
        run("type nether");
        // from(…, 200) keeps only the page content to the right of the rail, so the HUDs cannot
        // match. End Crystal must be gone from the list, filtered out by the "nether" search.
        String list = from(lookFor("Netherite Ingot"), 200);
        assertFalse(list.contains("End Crystal"), list);
        click("Netherite Ingot");
        click("Set alert");
        assertTrue(MC.gui.screen() instanceof AlertsScreen);
        // Clicks the price field, found by the 4.5m it shows, before typing 800k into it.
        click("4.5m");
        run("type 800k");
        click("Add");
        Alert added = Settings.get().alerts.get(Settings.get().alerts.size() - 1);
        assertEquals("netherite_ingot", added.item);
        // The typed 800k is stored as 800,000.
        assertEquals(800_000, added.price);
        // Removed here so that later tests see only the alerts they add.
        Settings.get().alerts.remove(added);
    }

    @Test
    void marketLoadsTheChartOfAnItemPickedWhileTheFilterIsOpen() throws Exception {
        // The lambda catches the exception and wraps it, because run throws a checked exception
        // and BooleanSupplier cannot.
        BooleanSupplier charted = () -> {
            try {
                return !run("look").contains("history"); // neither loading nor "No history"
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        page("Market");
        for (int i = 0; i < 10; i++) run("key BACKSPACE"); // an earlier search may still stand
        click("Diamond");
        until(charted, "the Diamond chart");
        click("Filter");
        lookFor("Clear");
        // picking closes the filter and loads the new item's history
        click("Netherite Ingot");
        until(charted, "the Netherite Ingot chart");
    }

    @Test
    void swingsShowsTheBuySignal() throws Exception {
        page("Advanced swings");
        assertTrue(from(lookFor("Diamond"), 200).contains("Buy"));
    }

    @Test
    void statsListTheServiceStats() throws Exception {
        page("Market stats");
        // the sample's current prices and changes; a change past 500% shows as 500%
        String list = from(lookFor("+500.0%"), 200);
        assertTrue(list.contains("$2,500") && list.contains("+3.2%"), list);
    }

    @Test
    void crashDetectorListsTheRisk() throws Exception {
        page("Crash detector");
        lookFor("Netherite Ingot");
    }

    @Test
    void tradersListAndOpenAnotherPortfolio() throws Exception {
        page("Active traders");
        // find answers {x, y}, and [1] is the y of Alex's row, so the star and View clicks below
        // land on that row and not on another trader's.
        int alex = find(lookFor("Click to rate"), "Alex", 200, 0)[1];
        click("\u2605", 200, alex);
        // The single click gives Alex a rating of 1.0 from one rating.
        lookFor("1.0 (1)");
        click("View", 200, alex);
        lookFor("Alex's portfolio");
        lookFor("Elytra");
    }

    @Test
    void alertsDeleteAndRearm() throws Exception {
        // Setting hitAt marks the alert as already fired, so the page offers Re-arm; after the
        // click, hit() must be false.
        Alert hit = new Alert("diamond", true, true, 1);
        hit.hitAt = 1;
        Settings.get().alerts.add(hit);
        // The rail entry includes the alert count, so the label is built after the add.
        page("Alerts (" + Settings.get().alerts.size() + ")");
        click("Re-arm");
        assertFalse(hit.hit());
        click("Delete");
        assertFalse(Settings.get().alerts.contains(hit));
    }

    @Test
    void calculatorWorksOutAnExpression() throws Exception {
        page("Calculator");
        run("type (250k+1.5m)/2");
        // (250k + 1.5m) / 2 = 1,750,000 / 2 = 875,000.
        lookFor("$875,000");
    }

    @Test
    void settingsToggleAndMoveHud() throws Exception {
        page("Settings");
        boolean before = Settings.get().tooltips;
        String frame = lookFor("Price tooltips");
        int y = find(frame, "Price tooltips")[1];
        // The toggle sits on the Price tooltips row right of x 800, and it shows On or Off
        // depending on the starting value.
        int x = find(from(frame, 800), before ? "On" : "Off")[0];
        // The click lands 2 right of and 4 below the text's corner, as click does, so that it hits
        // inside the toggle.
        run("click " + (x + 2) + " " + (y + 4));
        assertEquals(!before, Settings.get().tooltips);
        // The second click puts the setting back for later tests.
        run("click " + (x + 2) + " " + (y + 4));
        click("Move HUD");
        assertTrue(MC.gui.screen() instanceof HudEditScreen);
        run("key ESCAPE");
        // ESCAPE leaves the HUD editor for the Settings page and does not close the dashboard.
        assertTrue(MC.gui.screen() instanceof SettingsScreen);
    }
}
