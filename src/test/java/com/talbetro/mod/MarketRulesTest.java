/*
 * Tests the market rules on their own, without screens: Bulk.walls on hand-built depth scans,
 * Swings.state on built price series, and MarketData.cleanOrders on single items. It then tests
 * how the market feed is read from the service's file. The scan, data and series helpers build the
 * JSON and arrays these rules take. The feed test edits market.json and restores it in finally,
 * then waits for the refresh so that later tests see the sample market.
 */
package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Bulk walls, swing signals, and how the market feed is read and cleaned. */
class MarketRulesTest extends Game {
    /**
     * Builds one depth scan with time t, an /ah price of 110, and levels given as [price, size]
     * pairs.
     */
    private static String scan(long t, String levels) {
        return "{\"t\":" + t + ",\"ah\":110,\"lv\":[" + levels + "]}";
    }

    @Test
    void bulkWallsKeepLiveLevelsThatHeldTheFloorNearTheDemandWall() {
        String rows = "[" + String.join(",",
                scan(0, "[80,9000]"),                                          // older than 900 behind the last scan
                scan(1000, "[100,1000],[95,800],[90,5000],[97,2000],[99,2000]"), // 97 is gone from the last two scans
                scan(1300, "[100,1000],[95,800],[90,5000]"),
                scan(1600, "[100,1000],[95,800],[90,5000],[130,3000],[99,100]")) + "]"; // 130 is over 110% of /ah; 99 shrank
        List<Bulk.Wall> walls = Bulk.walls(JsonParser.parseString(rows).getAsJsonArray());
        // Only the three levels present and unshrunk through the recent scans remain, in the order
        // of the latest scan. An empty array of scans gives no walls.
        assertEquals(List.of(new Bulk.Wall(100, 1000), new Bulk.Wall(95, 800), new Bulk.Wall(90, 5000)), walls);
        assertTrue(Bulk.walls(JsonParser.parseString("[]").getAsJsonArray()).isEmpty());
    }

    /**
     * Points are spaced one minute apart from time 0, and the bands pass through to Swings.Data
     * unchanged.
     */
    private static Swings.Data data(double[] ah, double[] orders, double[] low, double... bands) {
        long[] t = new long[orders.length];
        for (int i = 0; i < t.length; i++) t[i] = i * 60_000L;
        return new Swings.Data(1, t, ah, orders, low, bands, null);
    }

    /**
     * Fills n copies of value and replaces the last one with tip, so only the newest point moves.
     */
    private static double[] series(int n, double value, double tip) {
        double[] v = new double[n];
        java.util.Arrays.fill(v, value);
        v[n - 1] = tip;
        return v;
    }

    @Test
    void swingSignals() {
        assertEquals("waiting", Swings.state("rule_key", null).signal());
        double[] none = new double[10];
        // The /orders tip drops from 100 to 90, which gives the mainChange of -10 checked below
        // and a buy signal.
        Swings.State buy = Swings.state("rule_key", data(series(10, 150, 150), series(10, 100, 90), none, 95, 120, 0, 200, 0, 0));
        assertEquals("buy", buy.signal());
        assertEquals(-10, buy.mainChange(), 1e-9);
        // With /orders flat at 100, an /ah tip that rises from 150 to 210 gives sell.
        assertEquals("sell", Swings.state("rule_key", data(series(10, 150, 210), series(10, 100, 100), none, 95, 120, 0, 200, 0, 0)).signal());
        // An /orders tip that rises from 100 to 125 gives investment.
        assertEquals("investment", Swings.state("rule_key", data(series(10, 150, 150), series(10, 100, 125), none, 95, 120, 0, 200, 0, 0)).signal());
        // Three points with all bands at zero give normal.
        Swings.State few = Swings.state("rule_key", data(series(3, 150, 160), series(3, 100, 105), new double[3], 0, 0, 0, 0, 0, 0));
        assertEquals("normal", few.signal());
        assertEquals(105, few.mainPrice()); // the latest /orders price
        // Shop-only gear runs on the low column alone.
        Swings.State shop = Swings.state("diamond_helmet_p4", data(none, none, series(10, 100, 130), 0, 0, 0, 0, 0, 120));
        // The low column's tip of 130 drives the signal and is also the mainPrice.
        assertEquals("sell", shop.signal());
        assertEquals(130, shop.mainPrice());
    }

    @Test
    void ordersOutliersAreScrubbed() {
        // key, basis, orders, ah low, ah median, usual orders, usual ah, ...
        assertEquals(0, MarketData.cleanOrders(new MarketItem("k", 1, 3_000, 100, 100, 0, 0, 0, 0, null, null, 0)));
        // Orders of 3,000 with no live AH prices, against usual prices of 100 and 200, are
        // scrubbed to 0.
        assertEquals(0, MarketData.cleanOrders(new MarketItem("k", 1, 3_000, 0, 0, 100, 200, 0, 0, null, null, 0)));
        // Orders of 150 close to AH prices of 200 are kept.
        assertEquals(150, MarketData.cleanOrders(new MarketItem("k", 1, 150, 200, 200, 100, 200, 0, 0, null, null, 0)));
        assertEquals(1_900, MarketData.cleanOrders(new MarketItem("k", 1, 1_900, 0, 100, 0, 0, 0, 0, null, null, 0)));
        // Against an AH median of 100, orders of 1,900 are kept and orders of 2,100 are scrubbed,
        // so the cutoff lies between 19 and 21 times the median.
        assertEquals(0, MarketData.cleanOrders(new MarketItem("k", 1, 2_100, 0, 100, 0, 0, 0, 0, null, null, 0)));
    }

    @Test
    void marketFeedIsReadWithItsUsualPricesAndHistory() throws Exception {
        Path market = DATA.resolve("market.json");
        String before = Files.readString(market);
        try {
            Files.writeString(market, before.replace("{\"items\":[", "{\"items\":[{\"k\":\"rule_item\",\"b\":64,\"o\":64000,"
                    + "\"a\":1000,\"am\":1200,\"ah24\":5000,\"am24\":1100,\"om24\":900,\"dem\":777,\"spa\":[1000,1100,null,1200]},"));
            // refreshNow runs on the client thread, and the until waits for the new item to appear
            // in the data.
            onClient(() -> { MarketData.refreshNow(); return null; });
            until(() -> MarketData.item("rule_item") != null, "the new market");
            MarketItem it = MarketData.item("rule_item");
            assertEquals(64, it.basis());
            assertEquals(0, it.orders());        // 64x the /ah low: junk
            assertEquals(1_100, it.usualAh());   // the 24h low is far off, so the 24h median
            assertEquals(1_100, it.ahMedian());  // the mean of the AH sparkline
            assertEquals(777, MarketData.demand("rule_item"));
        } finally {
            Files.writeString(market, before);
            onClient(() -> { MarketData.refreshNow(); return null; });
            until(() -> MarketData.item("rule_item") == null, "the market back");
        }
        // A 24-hour history holds 25 points, and the newest is within a minute of now.
        MarketData.History h = MarketData.history("diamond", 24).get();
        assertEquals(25, h.times().length);
        assertTrue(Math.abs(h.times()[24] - System.currentTimeMillis()) < 60_000, "times in ms, newest now");
    }
}
