/*
 * Keeps a shared cache of per-item price series from the /mod/swings endpoint and turns each
 * series into a buy/sell signal. ensure throttles and starts the asynchronous fetch, and parse
 * turns the JSON array into Data records keyed by item. Between fetches, append extends a cached
 * series with a newly observed row. state, volatility and shopAverage compute from a cached Data
 * record, and the label and color methods map a State's signal string to display text. The cache
 * map is swapped for a new map rather than edited, so a reader holding the old reference keeps a
 * consistent snapshot.
 */
package com.talbetro.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Buy-low / sell-high signals built from the cached /mod/swings payload.
 */
public final class Swings {
    // Shop items without an orders feed; their price comes from the low column.
    public static final Set<String> SHOP_ONLY = shopOnly();
    /**
     * The key is lowercased, spaces become underscores and "minecraft:" is removed, and then both
     * the raw and the normalized key are checked; for example "Minecraft:Turtle Master" becomes
     * "turtle_master" and matches. A null key returns false.
     */
    public static boolean isShopOnly(String key) {
        if (key == null) return false;
        String k = key.toLowerCase(Locale.ROOT).replace(' ', '_').replace("minecraft:", "");
        return SHOP_ONLY.contains(key) || SHOP_ONLY.contains(k);
    }
    /**
     * Uses the same normalization as isShopOnly, but checks SHOP_AH.
     */
    public static boolean isShopAh(String key) {
        if (key == null) return false;
        String k = key.toLowerCase(Locale.ROOT).replace(' ', '_').replace("minecraft:", "");
        return SHOP_AH.contains(key) || SHOP_AH.contains(k);
    }
    // Items whose AH side is taken from the shop (low) column in state().
    private static final Set<String> SHOP_AH = Set.of("totem_of_undying",
        "elytra", "dragon_head", "enchanted_golden_apple", "golden_apple",
        "end_crystal", "respawn_anchor", "netherite_ingot", "netherite_block",
        "ancient_debris", "piglin_head", "wither_skeleton_skull", "shulker_box",
        "diamond_block", "gold_block", "creeper_head", "zombie_head",
        "crying_obsidian", "firework_rocket_fd3", "blue_ice", "gilded_blackstone",
        "bone_block", "bone_meal", "glowstone", "experience_bottle",
        "spruce_log", "trident", "chorus_fruit", "ender_pearl", "tnt_minecart",
        "blaze_rod", "ghast_tear", "gunpowder", "redstone", "redstone_block",
        "observer", "dispenser", "dropper", "repeater", "comparator", "hopper",
        "piston", "sticky_piston", "redstone_torch", "crafter", "smoker",
        "furnace", "blast_furnace", "slime_block", "honey_block",
        "redstone_lamp", "armor_stand", "carved_pumpkin", "pumpkin",
        "charcoal", "coal",
        "moss_block", "diamond", "iron_ingot", "iron_block", "gold_ingot",
        "emerald", "emerald_block", "deepslate_diamond_ore",
        "deepslate_emerald_ore", "deepslate_emerald_ore_x64", "glass", "sand",
        "gravel", "heavy_core",
        "gold_nugget", "sponge_x64", "wet_sponge_x64", "swift_sneak_3",
        "skeleton_skull");
    /**
     * Set.copyOf drops repeated entries, whereas Set.of would throw on a duplicate. The result is
     * immutable.
     */
    private static Set<String> shopOnly() {
        return Set.copyOf(List.of(
            "diamond_helmet_p4","diamond_chestplate_p4","diamond_leggings_bp4","diamond_boots_bp4",
            "netherite_helmet_p4","netherite_chestplate_p4","netherite_leggings_bp4","netherite_boots_bp4",
            "diamond_sword_kb2","diamond_sword_kb1","diamond_sword_kb1_sharp5","netherite_sword_kb2","turtle_master"));
    }

    /**
     * After parse, times are in milliseconds and ah, orders and low are parallel to times with the
     * same length. A value of 0 marks a point with no data. bands always has six entries, and sig
     * is null when the payload had no signal object.
     */
    public record Data(int basis, long[] times, double[] ah, double[] orders, double[] low,
        double[] bands, State sig) {}
    public record State(String signal, boolean shop, double ahBase, double ordersBase,
        double ahNow, double ordersNow, double ahChange, double ordersChange, int usable) {
        /**
         * Any signal other than "normal" or "waiting" counts as active.
         */
        public boolean active() { return !"normal".equals(signal) && !"waiting".equals(signal); }
        /**
         * Shop items and sell signals report the AH side; every other case reports the orders
         * side. mainChange and usual make the same choice.
         */
        public double mainPrice() { return shop ? ahNow : "sell".equals(signal) ? ahNow : ordersNow; }
        public double mainChange() { return shop ? ahChange : "sell".equals(signal) ? ahChange : ordersChange; }
        public double usual() { return shop ? ahBase : "sell".equals(signal) ? ahBase : ordersBase; }
        public int priority() { return switch (signal) {
            case "buy" -> 3; case "sell" -> 2; case "investment" -> 1; default -> 0; }; }
    }

    /**
     * A 2% margin, applied only to the proximity flags in state.
     */
    private static final double NEAR = 0.02;
    /**
     * Volatile so that a map published from the fetch callback or from append is seen by other
     * threads. The map is only ever replaced whole.
     */
    private static volatile Map<String, Data> loaded = Collections.emptyMap();
    /**
     * loadedAt moves on every fetch and every append, fetchedAt only on a successful fetch, and
     * failedAt only on a failed one.
     */
    private static volatile long loadedAt, fetchedAt, failedAt;
    /**
     * Claimed by compareAndSet so that at most one fetch is in flight at a time.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private Swings() {}
    /**
     * Returns the current map at once without waiting for the fetch it may start, so early calls
     * can return the empty map.
     */
    public static Map<String, Data> data() { ensure(); return loaded; }
    public static long loadedAt() { return loadedAt; }

    public static void ensure() {
        long now = System.currentTimeMillis();
        // A fetch is skipped within 15 s of a success, within 20 s of a failure, or while one is
        // running. For example, after a success at time t, a call at t+10 s returns, while a call
        // at t+16 s fetches. BUSY is tested last, so the flag is claimed only when both time
        // checks pass.
        if (now - fetchedAt < 15000 || now - failedAt < 20000 || !BUSY.compareAndSet(false, true)) return;
        MarketData.api("/mod/swings").whenComplete((json, err) -> {
            // The finally releases BUSY on every outcome, including a parse exception, so a later
            // ensure can retry.
            try {
                if (json != null && json.isJsonArray()) {
                    // Parsing happens before anything is published, so if parse throws, the old
                    // map stays and only failedAt changes.
                    loaded = parse(json);
                    loadedAt = System.currentTimeMillis();
                    fetchedAt = loadedAt;
                } else failedAt = System.currentTimeMillis();
            } catch (Exception ignored) {
                failedAt = System.currentTimeMillis();
            } finally { BUSY.set(false); }
        });
    }

    /**
     * Fold one observed row into the cached series so charts and the signal advance
     * before the next fetch. Only appends (a row at/behind our last point is ignored),
     * keeps at most 60 points, and refreshes loadedAt.
     */
    public static void append(MarketData.Row row) {
        // Rows for items not already in the cache are dropped.
        Data d = loaded.get(row.item());
        if (d == null) return;
        // Only rows strictly newer than the last cached time are added. Equal or older times are
        // ignored.
        if (d.times().length > 0 && row.time() <= d.times()[d.times().length - 1]) return;
        // Keeps at most 59 existing points so that the new row brings the total to 60 or fewer.
        // With n=60, keep=59 and from=1, so the oldest point is dropped. With n=5, all five are
        // kept and the new arrays have length 6.
        int n = d.times().length, keep = Math.min(n, 59), from = n - keep;
        long[] t = new long[keep + 1]; double[] ah = new double[keep + 1];
        double[] o = new double[keep + 1]; double[] lo = new double[keep + 1];
        System.arraycopy(d.times(), from, t, 0, keep); System.arraycopy(d.ah(), from, ah, 0, keep);
        System.arraycopy(d.orders(), from, o, 0, keep); System.arraycopy(d.low(), from, lo, 0, keep);
        // Column mapping: the row's median goes into ah, its orders into orders, and its ah value
        // into low.
        t[keep] = row.time(); ah[keep] = row.median(); o[keep] = row.orders(); lo[keep] = row.ah();
        Map<String, Data> next = new HashMap<>(loaded);
        // basis comes from the row, while bands and sig are carried over from the last fetch
        // unchanged.
        next.put(row.item(), new Data(row.basis(), t, ah, o, lo, d.bands(), d.sig()));
        loaded = next;
        loadedAt = System.currentTimeMillis();
    }

    /**
     * Realized hourly volatility — population stddev (% per step) of the returns over
     * the last hour of positive points. NaN when fewer than three points are available.
     * source: 0 = orders column (nothing for shop-only items), 1 = low column, 2 = ah column.
     * volatilityLevel maps it to 0=steady, 1=low, 2=medium, 3=high, -1=n/a.
     */
    public static double volatility(String key) { return volatility(key, 0); }
    /**
     * Returns NaN for an uncached key. With source 0, a shop-only item reads 0 at every point, so
     * it has no positive values and also returns NaN.
     */
    public static double volatility(String key, int source) {
        Data d = loaded.get(key); if (d == null) return Double.NaN;
        boolean shop = isShopOnly(key);
        List<long[]> idx = new ArrayList<>(); List<Double> vals = new ArrayList<>();
        for (int i = 0; i < d.times().length; i++) {
            double v = source == 1 ? d.low()[i] : source == 2 ? d.ah()[i] : shop ? 0 : d.orders()[i];
            if (v > 0) { idx.add(new long[]{d.times()[i]}); vals.add(v); }
        }
        if (vals.size() < 3) return Double.NaN;
        // The window is anchored to the time of the last positive point, not the clock, and h is
        // one hour.
        long end = idx.get(idx.size()-1)[0], h = 3_600_000L;
        List<Double> w = new ArrayList<>();
        // Points exactly one hour before the end are included.
        for (int i = 0; i < vals.size(); i++) if (idx.get(i)[0] >= end - h) w.add(vals.get(i));
        if (w.size() < 3) return Double.NaN;
        List<Double> r = new ArrayList<>();
        // Percent change between consecutive kept points. For prices 100, 102 and 99.96, the
        // returns are 2 and -2, the mean is 0, the variance is (4+4)/2 = 4, and the result is 2.
        for (int i = 1; i < w.size(); i++) r.add((w.get(i)/w.get(i-1)-1)*100);
        double m = 0; for (double x : r) m += x; m /= r.size();
        double s = 0; for (double x : r) s += (x-m)*(x-m);
        // Divides by the number of returns, not one less, which gives the population form.
        return Math.sqrt(s / r.size());
    }
    public static int volatilityLevel(String key) { return volatilityLevel(key, 0); }
    public static int volatilityLevel(String key, int source) {
        double v = volatility(key, source);
        if (Double.isNaN(v)) return -1;
        // For example, a volatility of 2.0 is at least 1.0 but below 2.5, so it maps to level 1.
        return v < 1.0 ? 0 : v < 2.5 ? 1 : v < 5.0 ? 2 : 3;
    }

    /**
     * Time-weighted average of the low (shop) price over the 24h before its latest
     * point, weighting each price by how long it held.
     */
    public static double shopAverage(String key) {
        // Returns 0.0 when the key is not cached.
        Data d = loaded.get(key); if (d == null) return 0.0;
        // Anchor to the feed's own latest time (clock-free); window = 24h before that.
        long end = 0; for (int i = d.times().length - 1; i >= 0; i--) if (d.low()[i] > 0) {
            end = d.times()[i]; break; }
        // Returns 0.0 when the low column has no positive value.
        if (end <= 0) return 0.0;
        long start = end - 24 * 60 * 60_000L;
        double num = 0, den = 0; Long pt = null; Double pv = null;
        for (int i = 0; i < d.times().length; i++) {
            if (d.low()[i] <= 0) continue; long tt = d.times()[i];
            // Each positive price is weighted by the time until the next positive point, clipped
            // to the window start. Intervals that end at or before the start add nothing.
            if (pt != null && pv != null && tt > start) {
                // Each interval gets at least 1 ms of weight, so repeated timestamps still count.
                long t0 = Math.max(pt, start), dt = Math.max(1, tt - t0);
                num += pv * dt; den += dt;
            }
            pt = tt; pv = d.low()[i];
        }
        // The last point ends exactly at end, so it gets only the 1 ms minimum. For example, low
        // 10 at 0h and 20 at 1h gives (10·3,600,000 + 20·1)/3,600,001 ≈ 10.0000028.
        if (pt != null && pv != null) {
            long t0 = Math.max(pt, start), dt = Math.max(1, end - t0);
            num += pv * dt; den += dt;
        }
        return den > 0 ? num / den : 0.0;
    }

    public static Map<String, Data> parse(JsonElement root) {
        // Anything other than a JSON array yields an empty map.
        if (root == null || !root.isJsonArray()) return Collections.emptyMap();
        Map<String, Data> out = new HashMap<>();
        for (JsonElement el : root.getAsJsonArray()) {
            // Each element must be an object. An element without a "t" array is skipped.
            JsonObject o = el.getAsJsonObject(); JsonArray t = o.getAsJsonArray("t");
            if (t == null) continue; int n = t.size(); long[] times = new long[n];
            // The payload gives seconds, which are stored as milliseconds.
            for (int i = 0; i < n; i++) times[i] = t.get(i).getAsLong() * 1000L;
            // Missing or null band entries stay 0. Entries past the sixth are ignored.
            double[] bands = new double[6]; JsonArray b = o.getAsJsonArray("bands");
            for (int i = 0; i < 6 && b != null && i < b.size(); i++) bands[i] = b.get(i).isJsonNull() ? 0 : b.get(i).getAsDouble();
            // basis defaults to 1 and is raised to at least 1. If a key "k" repeats, the later
            // element replaces the earlier one.
            out.put(o.get("k").getAsString(), new Data(o.has("b") && !o.get("b").isJsonNull() ? Math.max(1, o.get("b").getAsInt()) : 1,
                times,
                nums(o.getAsJsonArray("a"), n), nums(o.getAsJsonArray("o"), n),
                nums(o.getAsJsonArray("l"), n), bands, sig(o.get("sig"))));
        }
        return out;
    }

    /**
     * Returns null when "sig" is not an object. A missing or null "g" becomes "waiting", and
     * missing numbers become 0.
     */
    private static State sig(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null; JsonObject s = el.getAsJsonObject();
        String g = s.has("g") && !s.get("g").isJsonNull() ? s.get("g").getAsString() : "waiting";
        boolean shop = s.has("s") && !s.get("s").isJsonNull() && s.get("s").getAsBoolean();
        return new State(g, shop, val(s, "ab"), val(s, "ob"), val(s, "an"), val(s, "on"),
            val(s, "ac"), val(s, "oc"), (int) val(s, "n"));
    }
    /**
     * An absent or null field reads as 0.
     */
    private static double val(JsonObject o, String f) { JsonElement el = o.get(f); return el == null || el.isJsonNull() ? 0 : el.getAsDouble(); }
    /**
     * Always returns n values. Missing, null or extra entries are padded with 0 or dropped.
     */
    private static double[] nums(JsonArray a, int n) { double[] v = new double[n]; for (int i = 0; a != null && i < n && i < a.size(); i++) v[i] = a.get(i).isJsonNull() ? 0 : a.get(i).getAsDouble(); return v; }

    /**
     * Non-positive values are ignored, and 0 is returned when none remain. For example, [5, 0, 3,
     * 9, 7] becomes [3, 5, 7, 9], which gives (5+7)/2 = 6.
     */
    private static double median(List<Double> v) {
        List<Double> p = new ArrayList<>();
        for (double x : v) if (x > 0) p.add(x);
        if (p.isEmpty()) return 0;
        Collections.sort(p);
        int m = p.size() / 2;
        return p.size() % 2 == 1 ? p.get(m) : (p.get(m - 1) + p.get(m)) / 2.0;
    }

    /**
     * Mean of the positive values only; 0 when there are none.
     */
    private static double average(List<Double> xs) {
        double sum = 0;
        int n = 0;
        for (double x : xs) if (x > 0) { sum += x; n++; }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * AH value at point i: the ah column if positive, else the low column, else 0.
     */
    private static double ahPoint(Data d, int i) {
        if (d.ah()[i] > 0) return d.ah()[i];
        return d.low()[i] > 0 ? d.low()[i] : 0;
    }

    /**
     * AH value with carry-forward: a point without an AH value but with orders takes
     * the last AH value seen.
     */
    private static double ahWithCarry(Data d, int i, double[] carry) {
        // carry is a one-element array shared across calls. It must start at 0 and be fed
        // increasing i. For example, ah [5, 0, 0] with orders [1, 1, 0] yields 5, 5, 0.
        double ah = ahPoint(d, i);
        if (ah > 0) { carry[0] = ah; return ah; }
        // A bucket with orders but no AH trade is active: carry the last value.
        return d.orders()[i] > 0 && carry[0] > 0 ? carry[0] : 0;
    }
    /**
     * Number of points with both an (carried) AH value and an orders value.
     */
    private static int dualUsable(Data d) {
        // The carry array is fresh per call, matching the order that ahWithCarry needs.
        int n = 0;
        double[] carry = new double[1];
        for (int i = 0; i < d.times().length; i++)
            if (ahWithCarry(d, i, carry) > 0 && d.orders()[i] > 0) n++;
        return n;
    }
    /**
     * Counts points with a positive low value.
     */
    private static int shopUsable(Data d) {
        int n = 0;
        for (int i = 0; i < d.times().length; i++) if (d.low()[i] > 0) n++;
        return n;
    }
    /**
     * Scans from the end, and returns 0 for null, empty or all non-positive input.
     */
    private static double lastPositive(double[] values) {
        if (values == null) return 0;
        for (int i = values.length - 1; i >= 0; i--) if (values[i] > 0) return values[i];
        return 0;
    }

    /**
     * With no data, the result is "waiting", with only the shop flag filled in from the key.
     */
    public static State state(String key, Data d) {
        if (d == null) return new State("waiting", isShopOnly(key), 0, 0, 0, 0, 0, 0, 0);
        // SHOP-ONLY: the signal runs only on the low column; there is no orderbook.
        if (isShopOnly(key)) {
            // Only positive low values are kept, and their times are dropped.
            List<Double> series = new ArrayList<>();
            for (int i = 0; i < d.times().length; i++) if (d.low()[i] > 0) series.add(d.low()[i]);
            double now = series.isEmpty() ? 0 : series.get(series.size() - 1);
            if (!(now > 0)) return new State("waiting", true, 0, 0, 0, 0, 0, 0, series.size());
            // b[4]/b[5] are the shop lines (low / high).
            double red = d.bands().length > 4 ? d.bands()[4] : 0,
                hi = d.bands().length > 5 ? d.bands()[5] : 0;
            // The base is the median of all values except the latest. A single value leaves the
            // base at 0 and falls through to the band lines.
            double base = median(series.size() > 1 ? series.subList(0, series.size() - 1) : List.of());
            if (!(base > 0)) base = red > 0 ? red : hi;
            double chg = base > 0 ? (now - base) / base * 100 : 0;
            String side = "normal";
            if (hi > 0 && now > hi && chg >= 1) side = "sell";
            // An active signal reports at least 21 usable points.
            return new State(side, true, base > 0 ? base : red, base > 0 ? base : red, now, now, chg, chg,
                "normal".equals(side) ? series.size() : Math.max(series.size(), 21));
        }
        List<double[]> s = new ArrayList<>(); double[] carry = new double[1];
        // Shop/AH items take their AH side from the low column, carried forward while orders exist.
        boolean shopAh = isShopAh(key);
        for (int i = 0; i < d.times().length; i++) {
            // For shop AH items, a positive low value updates carry. A point with only orders
            // reuses carry, which is 0 until a low value has been seen.
            double ah = shopAh ? (d.low()[i] > 0 ? (carry[0] = d.low()[i]) : d.orders()[i] > 0 ? carry[0] : 0)
                : ahWithCarry(d, i, carry);
            // Only points with both an AH and an orders value are used.
            if (ah > 0 && d.orders()[i] > 0) s.add(new double[]{ah, d.orders()[i]});
        }
        // This check runs on any non-empty series, ahead of the nine-point minimum, with bases
        // from every point except the tip.
        if (!s.isEmpty()) {
            double[] tip = s.get(s.size() - 1);
            // Lines: orders low b0, orders high b1, AH high b3 (or b5), shop low b4.
            double obLo = d.bands().length > 0 ? d.bands()[0] : 0;
            double ahLow = d.bands().length > 4 ? d.bands()[4] : 0;
            // Shop AH items use only b[5]. Other items use b[3] and fall back to b[5].
            double ahHi = shopAh ? d.bands().length > 5 ? d.bands()[5] : 0
                : d.bands().length > 3 && d.bands()[3] > 0 ? d.bands()[3]
                : d.bands().length > 5 ? d.bands()[5] : 0;
            List<Double> ahRef = new ArrayList<>(), obRef = new ArrayList<>();
            for (int i = 0; i < s.size() - 1; i++) { ahRef.add(s.get(i)[0]); obRef.add(s.get(i)[1]); }
            double obBase = median(obRef), ahBase = median(ahRef);
            if (!(obBase > 0)) obBase = obLo;
            if (!(ahBase > 0)) ahBase = ahLow > 0 ? ahLow : ahHi;
            double obChange = obBase > 0 ? (tip[1] - obBase) / obBase * 100 : 0;
            double ahChange = ahBase > 0 ? (tip[0] - ahBase) / ahBase * 100 : 0;
            // For example, with obLo 50, obBase 52 and orders tip 49, obChange is about -5.8, so
            // the point is a buy candidate.
            boolean buyCandidate = obLo > 0 && tip[1] < obLo && obChange <= -1;
            boolean sellCandidate = ahHi > 0 && tip[0] > ahHi && ahChange >= 1;
            boolean investCandidate = d.bands().length > 1 && d.bands()[1] > 0
                && tip[1] > d.bands()[1] && obChange >= 1;
            if (buyCandidate || sellCandidate || investCandidate) {
                // When several candidates hold, buy takes precedence over sell, and sell over
                // investment.
                String active = buyCandidate ? "buy" : sellCandidate ? "sell" : "investment";
                // The ahBase slot holds the AH base only for a sell signal; otherwise it repeats
                // the orders base.
                return new State(active, false, "sell".equals(active) ? ahBase : obBase, obBase,
                    tip[0], tip[1], ahChange, obChange, Math.max(s.size(), 3));
            }
        }
        // Fewer than nine usable points: report the latest prices as a normal baseline.
        if (s.size() < 9) {
            // With no usable points, the value falls back to the larger of the last positive low
            // and ah values, and orders to the last positive orders value.
            double mainNow = s.isEmpty() ? Math.max(lastPositive(d.low()), lastPositive(d.ah()))
                : s.get(s.size() - 1)[0];
            double ordersNow = s.isEmpty() ? lastPositive(d.orders()) : s.get(s.size() - 1)[1];
            if (!(mainNow > 0) && !(ordersNow > 0)) return new State("waiting", false, 0, 0, 0, 0, 0, 0, 0);
            // The current prices double as bases, so both changes are 0.
            return new State("normal", false, mainNow, ordersNow, mainNow, ordersNow, 0, 0, Math.max(s.size(), 3));
        }
        // With nine or more points, the last three are recent and the rest form the base. Because
        // these bases exclude the last three points, a signal can fire here even when the earlier
        // check did not.
        List<double[]> recent = s.subList(s.size() - 3, s.size());
        List<double[]> prior = s.subList(0, s.size() - 3);
        List<Double> ahRef = new ArrayList<>(), obRef = new ArrayList<>();
        for (double[] x : prior) { ahRef.add(x[0]); obRef.add(x[1]); }
        double ahBase = median(ahRef), obBase = median(obRef);
        if (!(ahBase > 0) || !(obBase > 0)) return new State("waiting", false, 0, 0, 0, 0, 0, 0, s.size());
        double[] last = recent.get(recent.size() - 1);
        double ahNow = last[0], obNow = last[1];
        // The change uses only the latest point, measured against the median of the earlier
        // points.
        double ahChange = (ahNow - ahBase) / ahBase * 100, obChange = (obNow - obBase) / obBase * 100;
        // 8% streak flags over the last three points (not used by the signal below).
        boolean ahHigh = true, obLow = true, obHigh = true;
        for (double[] x : recent) {
            ahHigh &= ((x[0] - ahBase) / ahBase * 100) >= 8;
            obLow &= ((x[1] - obBase) / obBase * 100) <= -8;
            obHigh &= ((x[1] - obBase) / obBase * 100) >= 8;
        }
        // The signal uses only the band lines and the percentage change; the proximity
        // flags below are computed but unused.
        double[] b = d.bands();
        boolean nearLo = b[0] > 0 && obNow <= b[0] * (1 + NEAR);     // unused proximity bookkeeping
        boolean nearHiO = b[1] > 0 && obNow >= b[1] * (1 - NEAR);     // unused proximity bookkeeping
        // Chooses the AH high line by the same rule as the earlier check.
        double ahHi = shopAh ? (b.length > 5 && b[5] > 0 ? b[5] : 0)
            : (b[3] > 0 ? b[3] : (b.length > 5 && b[5] > 0 ? b[5] : 0));
        boolean nearHiA = ahHi > 0 && ahNow >= ahHi * (1 - NEAR);     // unused proximity bookkeeping
        String side = "normal";
        double obRed = b.length > 0 ? b[0] : 0;
        boolean buyCandidate = obRed > 0 && obNow < obRed && obChange <= -1;
        boolean sellCandidate = ahHi > 0 && ahNow > ahHi && ahChange >= 1;
        // Uses the same buy, sell and investment precedence as the earlier check.
        if (buyCandidate) side = "buy";
        else if (sellCandidate) side = "sell";
        else if (b.length > 1 && b[1] > 0 && obNow > b[1] && obChange >= 1) side = "investment";
        return new State(side, false, ahBase, obBase, ahNow, obNow, ahChange, obChange, s.size());
    }

    /**
     * Any signal other than buy, sell, investment or waiting reads as the normal range.
     */
    public static String label(State s) { return switch (s.signal()) {
        case "buy" -> "Buy: /orders below the red line";
        case "sell" -> "Sell on AH: /ah above the green line";
        case "investment" -> "Sell to orders: /orders above the green line";
        case "waiting" -> "Building baseline";
        default -> "Normal range"; }; }

    public static String shortLabel(State s) { return switch (s.signal()) {
        case "buy" -> "BUY"; case "sell" -> "SELL AH"; case "investment" -> "SELL ORDERS";
        case "waiting" -> "WAIT"; default -> "NORMAL"; }; }

    public static String hudLabel(State s) { return switch (s.signal()) {
        case "buy" -> "BUY"; case "sell" -> "AH"; case "investment" -> "ORD";
        case "waiting" -> "WAIT"; default -> "-"; }; }

    /**
     * Buy, sell and investment each get their own color, and all other signals share the last one.
     */
    public static int color(State s) { return switch (s.signal()) {
        case "buy" -> 0xFF3DDC84; case "sell" -> 0xFFFF3B4E; case "investment" -> 0xFFF2C14E; default -> 0xFF8A8F97; }; }
}
