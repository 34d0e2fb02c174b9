/*
 * The tests run in @Order because each builds on the portfolio the service keeps. The first links
 * the portfolio and adds an end crystal position. The second sets a profit alert on the diamond
 * position and fires it. The third sells the diamond, then edits and deletes that sale. The tests
 * after the first sign in again before they use a page.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Investments and Sell pages against the service's kept portfolio, and the profit alert on a position. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InvestmentsTest extends Game {
    @Test
    @Order(1)
    void linkThePortfolioAndAddAnInvestment() throws Exception {
        // Clears the link on the client thread so that the Investments page shows its form for
        // linking a portfolio.
        onClient(() -> {
            Settings.get().portfolio = "";
            Settings.get().portfolioKey = "";
            return null;
        });
        page("Investments");
        lookFor("Link your portfolio");
        run("type Steve");
        click("Portfolio key");
        run("type steve-key");
        click("Load");
        lookFor("Diamond");
        click("+ Add item");
        run("type end cr");
        // The result is clicked 20 pixels below the Item label, so the click hits a search result
        // and not the label row.
        click("End Crystal", 200, find(run("look"), "Item")[1] + 20);
        // The lowest "Price paid" on screen is the input field.
        clickLast("Price paid");
        run("type 2k");
        click("Amount");
        run("type 64");
        clickLast("Add investment");
        until(() -> MarketData.positions().stream().anyMatch(p -> p.item().equals("end_crystal") && p.qty() == 64),
                "the service to keep the new position");
        Position added = MarketData.positions().stream().filter(p -> p.item().equals("end_crystal")).findFirst().orElseThrow();
        // The price typed as 2k is kept as an entry of 2,000.
        assertEquals(2000, added.entry());
    }

    @Test
    @Order(2)
    void profitAlertFiresOnceWhenTheProfitReachesItsValue() throws Exception {
        signIn("steve-key");
        page("Investments");
        click("Diamond");
        // Clicks the field that shows 5m, then types the alert value 200k into it.
        click("5m");
        run("type 200k");
        click("Notify");
        Position diamond = MarketData.positions().stream().filter(p -> p.item().equals("diamond")).findFirst().orElseThrow();
        assertEquals(200_000, InvAlerts.openFor(diamond.id()).value);
        int toasts = MC.gui.toastManager().shown().size();
        postRow("diamond", 12_000, 13_000, 13_000); // (12,000 - 8,000) x 64 = 256K profit
        // The 256,000 profit appears in the chat as +$256K.
        until(() -> MC.player.chat().stream().anyMatch(l -> l.contains("Diamond profit reached +$256K")), "the profit alert");
        assertTrue(MC.gui.toastManager().shown().stream().anyMatch(t -> t.startsWith("Profit alert: Diamond")));
        // A higher profit must not fire the alert again. Because hitAt is now set, openFor no
        // longer returns this alert, so the toast count stays one above where it started.
        postRow("diamond", 12_500, 13_000, 13_000);
        // The pause gives the new row time to arrive before the test checks that nothing new was
        // shown.
        Thread.sleep(1500);
        assertEquals(toasts + 1, MC.gui.toastManager().shown().size());
    }

    @Test
    @Order(3)
    void sellFromAPositionThenEditAndDeleteTheSale() throws Exception {
        signIn("steve-key");
        page("Sell");
        lookFor("Sell Diamond");
        clickLast("Sell");
        until(() -> MarketData.sales().size() == 1, "the sale");
        // Selling the diamond removes it from the open positions.
        assertTrue(MarketData.positions().stream().noneMatch(p -> p.item().equals("diamond")));
        page("Investments");
        click("Diamond", 200, find(lookFor("Sold"), "Sold")[1]);
        click("Edit sale");
        // Six backspaces clear the sale price field before 20000 is typed.
        run("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type 20000");
        click("Save sale");
        until(() -> MarketData.sales().get(0).exit() == 20_000, "the edited sale");
        click("Diamond", 200, find(lookFor("Sold"), "Sold")[1]);
        click("Delete sale");
        click("Click to confirm");
        until(() -> MarketData.sales().isEmpty(), "the sale to go");
    }
}
