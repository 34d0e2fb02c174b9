package com.talbetro.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bulk orders for one item.
 *
 *   • `now()` reads the recent depth scans (/mod/depth) and returns the
 *     walls resting in the order book: levels that held at least the
 *     size floor near their scan's demand wall, are still present in
 *     one of the last two scans, and sit no more than 10% above the
 *     cheapest auction listing.
 *   • `past()` reads past big walls (/mod/bulk), biggest first.
 */
public final class Bulk {

    /** One resting order wall. */
    public record Wall(double price, double amount) {}
    /** One past big wall: its price, its size, and when it was first and last seen. */
    public record Past(double price, double amount, long from, long to) {}
    /** Cache entry: when it was fetched and what came back. */
    // `now` (/mod/depth) is cached for 30 seconds, `past` (/mod/bulk)
    // for 2 minutes.
    private record Cached<T>(long at, T value) {}
    private static final Map<String, Cached<List<Wall>>> NOW = new ConcurrentHashMap<>();
    private static final Map<String, Cached<List<Past>>> PAST = new ConcurrentHashMap<>();
    /**
     * Keys of fetches in flight. The "n" (depth) and "p" (past) prefixes let both kinds run for
     * one item at once, while a second fetch of the same kind is refused.
     */
    private static final Set<String> BUSY = ConcurrentHashMap.newKeySet();

    private Bulk() {}

    /**
     * The walls in the order book right now, highest price first, up
     * to 12. Non-blocking: returns the cached list (empty until the
     * first load) and fires {@code loaded} once a fresh book arrives.
     */
    public static List<Wall> now(String itemId, Runnable loaded) {
        Cached<List<Wall>> hit = NOW.get(itemId);
        // A stale or missing entry starts a fetch only if none of that kind is running. This call
        // still returns the old list, or an empty one.
        if ((hit == null || System.currentTimeMillis() - hit.at() > 30_000)
                && BUSY.add("n" + itemId)) {
            MarketData.api("/mod/depth?item=" + itemId).whenComplete((json, err) -> {
                try {
                    if (json != null && json.isJsonArray()) {
                        NOW.put(itemId, new Cached<>(System.currentTimeMillis(),
                                walls(json.getAsJsonArray())));
                        // Runs inside the try, so an exception from the callback is swallowed as
                        // well; the cache is already updated by then.
                        loaded.run();
                    }
                } catch (Exception ignored) {
                } finally {
                    // Released in finally, so a failed or thrown fetch doesn't block later ones. A
                    // failure keeps the old entry, so every call after expiry tries again.
                    BUSY.remove("n" + itemId);
                }
            });
        }
        return hit == null ? Collections.emptyList() : hit.value();
    }

    /**
     * Past big walls on an item, biggest first, up to 25. Non-blocking:
     * {@code loaded} fires once data arrives.
     */
    public static List<Past> past(String itemId, Runnable loaded) {
        Cached<List<Past>> hit = PAST.get(itemId);
        if ((hit == null || System.currentTimeMillis() - hit.at() > 120_000)
                && BUSY.add("p" + itemId)) {
            MarketData.api("/mod/bulk?item=" + itemId).whenComplete((json, err) -> {
                try {
                    if (json != null && json.isJsonArray()) {
                        PAST.put(itemId, new Cached<>(System.currentTimeMillis(),
                                pasts(json.getAsJsonArray())));
                        loaded.run();
                    }
                } catch (Exception ignored) {
                } finally {
                    BUSY.remove("p" + itemId);
                }
            });
        }
        return hit == null ? Collections.emptyList() : hit.value();
    }

    /** Past walls with a price and both times, biggest first, at most 25. */
    private static List<Past> pasts(JsonArray rows) {
        List<Past> out = new ArrayList<>();
        for (JsonElement el : rows) {
            JsonObject o = el.getAsJsonObject();
            double price = num(o, "price");
            long a = time(o, "first_seen");
            long b = time(o, "last_seen");
            // Rows without a positive price or without parseable first and last times are dropped.
            // A missing max_amount counts as 0.
            if (price > 0 && a > 0 && b > 0) out.add(new Past(price, num(o, "max_amount"), a, b));
        }
        out.sort((x, y) -> Double.compare(y.amount(), x.amount()));
        return out.size() > 25 ? new ArrayList<>(out.subList(0, 25)) : out;
    }

    /**
     * A "nice" value at or just under n, on the 1/2/5 × 10^k ladder.
     */
    private static double niceFloor(double n) {
        // Also catches NaN, because every comparison with it is false. Zero or negative input
        // gives 0.
        if (!(n > 0)) return 0;
        double b = Math.pow(10, Math.floor(Math.log10(n)));
        double m = n / b;
        // Example: n = 3700 gives b = 1000 and m = 3.7, so 2000; n = 0.42 gives b = 0.1 and m =
        // 4.2, so 0.2.
        return (m >= 5 ? 5 : m >= 2 ? 2 : 1) * b;
    }

    /**
     * Real demand: the size at levels no lower than a tenth of the top
     * price, so dust bids far under it don't set the bar.
     */
    private static double realDemand(double dem, double top, TreeMap<Double, Double> levels) {
        if (levels.isEmpty()) return dem;
        // Without a top price, the highest level stands in for it.
        double ref = top > 0 ? top : levels.lastKey();
        double s = 0;
        for (var e : levels.entrySet())
            if (e.getKey() >= ref * 0.1) s += e.getValue();
        // Takes the smaller of the reported demand and that sum. A non-positive reported demand
        // yields the sum, and a zero sum yields the reported value. Example: dem 10000 with a
        // qualifying sum of 6000 gives 6000.
        return s > 0 ? Math.min(dem > 0 ? dem : s, s) : dem;
    }

    /** One depth scan: its size by price level, its demand wall, its demand, its cheapest auction. */
    private record Scan(long t, TreeMap<Double, Double> levels, double ref, double demand,
                        double ahLow) {}

    /**
     * The walls in the recent scans, highest price first, up to 12. A
     * level counts when it once held at least the size floor within
     * half to double its scan's demand wall, still holds half the floor,
     * is present in one of the last two scans, and is no more than 10%
     * above the latest cheapest auction listing.
     */
    static List<Wall> walls(JsonArray rows) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement el : rows) all.add(el.getAsJsonObject());
        if (all.isEmpty()) return Collections.emptyList();
        all.sort((a, b) -> Long.compare(a.get("t").getAsLong(), b.get("t").getAsLong()));
        // Windows are measured back from the last scan, not from the
        // current time.
        long lastT = all.get(all.size() - 1).get("t").getAsLong();

        // One entry per recent scan (up to 900 of `t` behind the latest):
        // level → summed size, its demand wall and its demand. Levels
        // come from "lv" as [price, size] pairs, prices rounded to cents.
        List<Scan> scans = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject r = all.get(i);
            long t = r.get("t").getAsLong();
            // Scans are visited newest first after the sort, so once one falls outside the window
            // every remaining one does too.
            if (lastT - t > 900) break;
            TreeMap<Double, Double> lv = new TreeMap<>();
            JsonArray levels = r.has("lv") && r.get("lv").isJsonArray()
                    ? r.getAsJsonArray("lv") : new JsonArray();
            for (JsonElement l : levels) {
                JsonArray pq = l.getAsJsonArray();
                // Rounding to cents makes near-equal prices share one key, where their sizes are
                // summed.
                double p = Math.round(pq.get(0).getAsDouble() * 100) / 100.0;
                double q = pq.get(1).getAsDouble();
                if (p > 0 && q > 0) lv.merge(p, q, Double::sum);
            }
            // A scan with no positive level is skipped entirely, including its demand.
            if (lv.isEmpty()) continue;
            double top = num(r, "top");
            // ref = the demand wall: going up from the lowest price, the
            // level where half the scan's volume is reached, counting only
            // levels at or above a tenth of the scan's top (dust prices
            // far under must not drag it down).
            double total = 0;
            for (var e : lv.entrySet())
                if (!(top > 0) || e.getKey() >= top * 0.1) total += e.getValue();
            double acc = 0, ref = 0;
            for (var e : lv.entrySet()) {
                if (top > 0 && e.getKey() < top * 0.1) continue;
                acc += e.getValue();
                // Example with no top: levels 10→100, 20→300 and 30→100 give a total of 500, and
                // the running sum passes 250 at 20, so ref = 20. If every level is under a tenth
                // of top, ref stays 0 and that scan can mark no wall.
                if (acc >= total / 2) {
                    ref = e.getKey();
                    break;
                }
            }
            double dem = realDemand(num(r, "dem"), top, lv);
            // Falls back to the counted volume when no positive demand is found.
            scans.add(new Scan(t, lv, ref, dem > 0 ? dem : total, num(r, "ah")));
        }
        if (scans.isEmpty()) return Collections.emptyList();
        Collections.reverse(scans); // chronological, for "last two" pools

        // Size floor: 5% of the median scan demand, rounded down on the
        // 1/2/5 ladder, and at least 500.
        List<Double> dems = new ArrayList<>();
        for (Scan s : scans) dems.add(s.demand());
        Collections.sort(dems);
        // Takes the lower median when the count is even. Example: demands 4000, 30000 and 50000
        // give 30000; 5% of that is 1500, which is 1000 on the ladder, so the floor is 1000.
        double minAmount = Math.max(500, niceFloor(dems.get((dems.size() - 1) / 2) * 0.05));

        // Every level ever seen, with its latest size, marked once it held
        // at least the floor within half to double its scan's demand wall.
        Map<Double, double[]> seen = new LinkedHashMap<>(); // price → {latest size, was a wall}
        for (Scan sc : scans) {
            for (var e : sc.levels().entrySet()) {
                double p = e.getKey(), q = e.getValue();
                double[] v = seen.computeIfAbsent(p, k -> new double[]{0, 0});
                // Overwritten on every scan, so it ends as the size from the newest scan that
                // holds the level. The wall mark never clears once set.
                v[0] = q;
                if (q >= minAmount && p >= sc.ref() * 0.5 && p <= sc.ref() * 2) v[1] = 1;
            }
        }
        // Levels present in either of the last two scans, capped at 10%
        // over the latest scan's cheapest auction listing.
        Set<Double> live = new HashSet<>();
        // Only the last two scans count, so a level missing from both is dropped even if it was
        // once a wall.
        for (Scan sc : scans.subList(Math.max(0, scans.size() - 2), scans.size()))
            live.addAll(sc.levels().keySet());
        double ahLow = scans.get(scans.size() - 1).ahLow();
        // No cap when the latest scan has no positive auction price.
        double cap = ahLow > 0 ? ahLow * 1.1 : Double.MAX_VALUE;

        List<Wall> out = new ArrayList<>();
        for (var e : seen.entrySet()) {
            double p = e.getKey();
            double[] v = e.getValue();
            if (v[1] > 0 && v[0] >= minAmount * 0.5 && live.contains(p) && p <= cap)
                out.add(new Wall(p, v[0]));
        }
        out.sort((a, b) -> Double.compare(b.price(), a.price()));
        // The cut comes after the price sort, so the highest-priced walls are kept. The copy means
        // the result doesn't hold the longer list.
        return out.size() > 12 ? new ArrayList<>(out.subList(0, 12)) : out;
    }

    private static double num(JsonObject o, String f) {
        JsonElement el = o.get(f);
        // Missing or null fields read as 0, which callers treat as absent.
        return el == null || el.isJsonNull() ? 0 : el.getAsDouble();
    }

    /** Epoch ms from a timestamp string, with or without offset (UTC assumed), 0 on trouble. */
    private static long time(JsonObject o, String f) {
        JsonElement el = o.get(f);
        if (el == null || el.isJsonNull()) return 0;
        try {
            // A space between date and time becomes 'T' so both forms parse. A value with an
            // offset is tried first; one without is read as UTC.
            return OffsetDateTime.parse(el.getAsString().replace(' ', 'T'))
                    .toInstant().toEpochMilli();
        } catch (Exception e) {
            try {
                return LocalDateTime.parse(el.getAsString().replace(' ', 'T'))
                        .toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (Exception e2) {
                return 0;
            }
        }
    }
}
