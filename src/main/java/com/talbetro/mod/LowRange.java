/*
 * Keeps a per-item low/high buy-order price table fetched from the market API and answers whether
 * an item's current buy-order price sits near either edge. tick() calls refresh() when nothing has
 * loaded yet or the table is stale. refresh() allows one request at a time and swaps the table in
 * from the async callback. nearLow and nearHigh read whatever table that callback last published.
 */
package com.talbetro.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

// Low/high buy-order range per item, refreshed from the API at most every three minutes.
//   nearLow  fires when the buy orders are at or within 3% above the range low
//   nearHigh fires when the buy orders are at or within 3% below the range high
public final class LowRange {
    /**
     * Written by the API callback and read by near(); updated in place rather than replaced, so
     * readers always see a populated map during a refresh.
     */
    private static final Map<String, double[]> RANGES = new ConcurrentHashMap<>(); // item → {low, high}
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * Zero until the first successful parse, which makes tick() fetch on its first call.
     */
    private static volatile long loadedAt;

    private LowRange() {
    }

    public static long loadedAt() {
        return loadedAt;
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        // Example: loaded at 10 000 ms and now 150 000 ms gives 140 000 < 180 000, so the call
        // returns without fetching.
        if (loadedAt > 0 && now - loadedAt < 180_000L) return;
        refresh();
    }

    public static void refresh() {
        // A call made while a request is pending returns immediately.
        if (!BUSY.compareAndSet(false, true)) return;
        MarketData.api("/mod/lowrange").whenComplete((json, err) -> {
            try {
                if (json != null && json.isJsonArray()) {
                    Map<String, double[]> next = new HashMap<>();
                    for (JsonElement el : json.getAsJsonArray()) {
                        if (!el.isJsonObject()) continue;
                        JsonObject o = el.getAsJsonObject();
                        if (!o.has("item")) continue;
                        String item = o.get("item").getAsString();
                        // A missing or non-primitive low or high becomes 0, which near() treats as
                        // no edge.
                        double low = o.has("low") && o.get("low").isJsonPrimitive() ? o.get("low").getAsDouble() : 0;
                        double high = o.has("high") && o.get("high").isJsonPrimitive() ? o.get("high").getAsDouble() : 0;
                        if (!item.isEmpty()) next.put(item, new double[]{low, high});
                    }
                    // Add and overwrite first, then drop items absent from the response, so
                    // existing keys stay present throughout the swap.
                    RANGES.putAll(next);
                    RANGES.keySet().retainAll(next.keySet());
                    // Only an array response sets the timestamp, so after a failed fetch the next
                    // tick() tries again.
                    loadedAt = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
            } finally {
                // Runs even when parsing throws, so BUSY never stays set.
                BUSY.set(false);
            }
        });
    }

    public static boolean nearLow(String key) {
        return near(key, true);
    }

    public static boolean nearHigh(String key) {
        return near(key, false);
    }

    // Buy order inside 3% of the range edge.
    private static boolean near(String key, boolean low) {
        if (Swings.isShopOnly(key)) return false;
        MarketItem it = MarketData.item(key);
        // Shop-only items, unknown keys and items without buy orders never match.
        if (it == null || it.orders() <= 0) return false;
        double[] r = RANGES.get(key);
        if (r == null) return false;
        // Example: low 100 fires for orders up to 103.
        if (low) return r[0] > 0 && it.orders() <= r[0] * 1.03;
        // Example: high 200 fires for orders of 194 and above.
        return r[1] > 0 && it.orders() >= r[1] * 0.97;
    }
}
