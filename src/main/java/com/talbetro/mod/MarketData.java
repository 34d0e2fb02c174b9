/*
 * Keeps a client-side cache of market prices, recent live trade rows and the chosen portfolio,
 * refreshed from an HTTP API on timers that tick() checks. tick() starts at most one market fetch,
 * one fallback live poll and one portfolio fetch at a time: each is claimed through an
 * AtomicBoolean that its async callback clears in a finally block. The next* timestamps schedule
 * the next attempt, and the refresh methods zero them to force one at once. A full market snapshot
 * from fetchMarket is merged so that no item moves backwards in time, and applyRows patches it
 * between fetches with rows from a background event-stream thread or, while that stream is down,
 * from the fallback poll. Snapshots are swapped as whole unmodifiable maps and lists held in
 * volatile fields, so readers on other threads see either the old state or the new one.
 */
package com.talbetro.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class MarketData {
    /**
     * Base URL for every request, taken from a system property with a default; each request
     * appends a path and query to it.
     */
    private static final String API = System.getProperty("talbetro.api", "https://prices.example");
    /**
     * Intervals are in milliseconds, compared against System.currentTimeMillis in tick; failed
     * fetches shorten the wait to 15s instead.
     */
    private static final long MARKET_EVERY  = 180_000L;  // full market refetch
    private static final long PORTFOLIO_EVERY = 10_000L; // portfolio poll
    private static final long LIVE_EVERY    = 20_000L;   // fallback live poll

    /**
     * One shared client with an 8s connect timeout; each request sets its own overall timeout (12s
     * for GET, 10s for the live poll, 15s for POST, none for the stream).
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * Never mutated in place: applyRows and fetchMarket build a new map and swap it in, both
     * holding the MarketData class lock, while readers iterate without locking.
     */
    private static volatile Map<String, MarketItem> items = Collections.emptyMap();
    /**
     * Stays 0 until the first market fetch succeeds; tick uses a positive value as the signal to
     * start the stream and the live poll.
     */
    private static volatile long marketLoadedAt;
    private static volatile List<Position> positions = Collections.emptyList();
    private static volatile List<Sale> sales = Collections.emptyList();
    private static volatile String portfolioName = "";
    private static volatile String portfolioError = "";
    private static volatile long portfolioLoadedAt;
    /**
     * Consecutive failed portfolio requests; a response with a body resets it to 0.
     */
    private static volatile int portfolioFails;

    /**
     * Each flag is claimed by compareAndSet in tick and released in the request callback's finally
     * block, so at most one request of each kind is in flight.
     */
    private static final AtomicBoolean marketBusy = new AtomicBoolean();
    private static final AtomicBoolean portfolioBusy = new AtomicBoolean();
    private static final AtomicBoolean liveBusy = new AtomicBoolean();
    private static volatile long nextLive;

    // ---- Real-time trade feed ----
    // Recent live rows since boot, capped at 3000 (oldest dropped first). Read back through
    // recentFor/recentAhLows, which filter by item.
    public record Row(String item, long time, int basis, double orders, double ah, double median) {}

    /**
     * Portfolio name last seen in the settings, compared case-insensitively to detect when the
     * user switches portfolios.
     */
    private static String lastPortfolio = "";
    private static final Deque<Row> recent = new ConcurrentLinkedDeque<>();
    /**
     * Highest row id applied so far; applyRows skips rows at or below it, so overlap between the
     * stream and the poll is applied once.
     */
    private static volatile long lastId;
    private static volatile long liveVersion; // bumps on every applied batch of live rows
    /**
     * A value of 0 means "due now", which is how the refresh methods force an immediate fetch.
     */
    private static volatile long nextMarket, nextPortfolio;

    private MarketData() {}

    // ---- Polling ----

    public static void tick() {
        long now = System.currentTimeMillis();
        LowRange.tick();
        // nextMarket is set when the request starts, so the 3-minute interval counts from the
        // start; the callback moves it to 15s from then on failure.
        if (now >= nextMarket && marketBusy.compareAndSet(false, true)) {
            nextMarket = now + MARKET_EVERY;
            fetchMarket();
        }
        // Only after the first successful market fetch; later calls return at once because the
        // stream thread is started a single time.
        if (marketLoadedAt > 0) startStream();
        // The live poll only runs while the stream is down.
        if (!liveStream && now >= nextLive && marketLoadedAt > 0 && liveBusy.compareAndSet(false, true)) {
            // liveEvery picks 20s or 30s from what is on screen.
            nextLive = now + liveEvery();
            fetchLive();
        }
        String wanted = Settings.get().portfolio.trim();
        // A changed name wipes all portfolio state and zeroes nextPortfolio, so the new name is
        // fetched on this same tick when its length and the busy flag allow.
        if (!wanted.equalsIgnoreCase(lastPortfolio)) {
            lastPortfolio = wanted;
            positions = Collections.emptyList();
            sales = Collections.emptyList();
            portfolioName = "";
            portfolioError = "";
            portfolioLoadedAt = 0;
            nextPortfolio = 0;
        }
        // Names shorter than two characters are never fetched; a request still running for an old
        // name is discarded by the name check in fetchPortfolio.
        if (wanted.length() >= 2 && now >= nextPortfolio && portfolioBusy.compareAndSet(false, true)) {
            nextPortfolio = now + PORTFOLIO_EVERY;
            // freshNext is handed to this one poll and then cleared, so only a single request asks
            // for fresh data.
            fetchPortfolio(wanted, freshNext);
            freshNext = false;
        }
    }

    /**
     * All arrays have the length of the times array; series pads or fills them with zeros to
     * match.
     */
    public record History(int basis, long[] times, double[] orders, double[] ah, double[] median, double[] ordersWeight, double[] ahWeight) {}

    /**
     * Returns exactly n values: a missing or non-array field gives all zeros, a shorter array
     * leaves the tail at 0, and JSON nulls become 0; for n=4 and [1,null,3] the result is
     * [1,0,3,0].
     */
    private static double[] series(JsonObject o, String field, int n) {
        double[] v = new double[n];
        JsonArray a = o.has(field) && o.get(field).isJsonArray() ? o.getAsJsonArray(field) : null;
        for (int i = 0; a != null && i < n && i < a.size(); i++) v[i] = a.get(i).isJsonNull() ? 0 : a.get(i).getAsDouble();
        return v;
    }

    // (basis, times ms, orders, ah low, ah median, order weight, ah weight) points for the last `hours` hours.
    public static CompletableFuture<History> history(String key, int hours) {
        String url = API + "/mod/history?item=" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "&h=" + hours;
        // A non-200 response yields null; a parse error also ends as null through exceptionally.
        return get(url, null).thenApply(body -> {
            if (body == null) return null;
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            JsonArray t = o.getAsJsonArray("t");
            // Without a "t" array n is 0 and every series comes back empty.
            int n = t == null ? 0 : t.size();
            long[] times = new long[n];
            // Values are multiplied by 1000, turning seconds into the milliseconds that
            // History.times holds.
            for (int i = 0; i < n; i++) times[i] = t.get(i).getAsLong() * 1000L;
            // A missing or null basis becomes 1, and any value below 1 is raised to 1 (0 becomes
            // 1).
            int basis = o.has("basis") && !o.get("basis").isJsonNull() ? Math.max(1, o.get("basis").getAsInt()) : 1;
            return new History(basis, times, series(o, "o", n), series(o, "a", n), series(o, "m", n),
                    series(o, "wo", n), series(o, "wa", n));
        }).exceptionally(e -> null);
    }

    public record Points(long[] times, double[] prices, double[] filled) {}
    // Per-day points cache: finished days stay cached, the current day is re-read after 15s.
    private record CachedPoints(long at, Points points) {}
    /**
     * Keyed by item, formatted quantity and day, as built in points.
     */
    private static final Map<String, CachedPoints> POINTS = new ConcurrentHashMap<>();

    public static CompletableFuture<Points> points(String item, double qty, long day) {
        // Whole quantities drop the decimal part so 64.0 and 64 share the key "64"; 2.5 stays
        // "2.5".
        String q = qty == Math.rint(qty) ? String.valueOf((long) qty) : String.valueOf(qty);
        String key = item + "|" + q + "|" + day;
        long now = System.currentTimeMillis();
        CachedPoints hit = POINTS.get(key);
        // A day counts as finished once its 24h have ended at least 5 minutes ago: for a day
        // starting at D, from D + 86_700_000 ms on.
        boolean past = day + 86_400_000L <= now - 300_000L;
        // Finished days are served from the cache whenever present; the current day only when the
        // entry is under 15s old.
        if (hit != null && (past || now - hit.at() < 15_000L)) return CompletableFuture.completedFuture(hit.points());
        String url = API + "/points?item=" + URLEncoder.encode(item, StandardCharsets.UTF_8)
                + "&qty=" + q + "&day=" + day;
        return get(url, null).thenApply(body -> {
            // A non-200 response returns the stale cached points (or null if none) and leaves the
            // cache untouched.
            if (body == null) return hit == null ? null : hit.points();
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            JsonArray t = o.getAsJsonArray("t"), p = o.getAsJsonArray("p"), f = o.getAsJsonArray("q");
            // Uses the shortest of the three arrays; if any one is missing, n is 0 and an empty
            // Points is cached.
            int n = t == null || p == null || f == null ? 0 : Math.min(t.size(), Math.min(p.size(), f.size()));
            long[] times = new long[n];
            double[] prices = new double[n], filled = new double[n];
            for (int i = 0; i < n; i++) {
                times[i] = t.get(i).getAsLong();
                prices[i] = p.get(i).isJsonNull() ? 0 : p.get(i).getAsDouble();
                filled[i] = f.get(i).isJsonNull() ? 0 : f.get(i).getAsDouble();
            }
            Points out = new Points(times, prices, filled);
            POINTS.put(key, new CachedPoints(System.currentTimeMillis(), out));
            return out;
        }).exceptionally(e -> hit == null ? null : hit.points());
    }

    /**
     * Changes on every market fetch and every applied live batch, so callers can compare it to
     * spot new data.
     */
    public static long marketVersion() { return marketLoadedAt; }

    // The portfolio counts as watched until this instant (see watchPortfolio).
    private static volatile long fastUntil;
    // Set when a fresh portfolio read is wanted; cleared by the next portfolio poll.
    private static volatile boolean freshNext;

    // Live updates come three ways:
    //   1. An SSE stream (LIVE) pushing new rows as they arrive.
    //   2. A fallback poll of /db/market_history while the stream is down.
    //   3. The periodic /mod/market refetch as the full baseline.
    private static final String LIVE = System.getProperty("talbetro.live", "https://push.prices.example/live");
    private static volatile boolean liveStream; // stream connected: the fallback poll is skipped
    /**
     * Set once and never cleared, so one stream thread is started per process.
     */
    private static volatile boolean streamStarted;

    // Called while the portfolio is on screen: the first call of a stint polls right away;
    // the stint lapses 3s after the last call.
    public static void watchPortfolio() {
        long now = System.currentTimeMillis();
        // Only the first call after the previous stint lapsed forces a fresh immediate poll; with
        // calls at 0s, 1s and 2s only the first forces, while a call at 10s forces again.
        if (fastUntil < now) { freshNext = true; nextPortfolio = 0; }
        fastUntil = now + 3_000;
    }

    // Next portfolio poll runs immediately
    public static void refreshPortfolio() { freshNext = true; nextPortfolio = 0; }

    // POST a portfolio change; on success the next poll runs right away. Returns "" or an error message.
    public static CompletableFuture<String> savePortfolio(JsonObject change) {
        Settings.Values s = Settings.get();
        // Adds the user name and key to the caller's object before it is sent.
        change.addProperty("u", s.portfolio.trim());
        change.addProperty("key", s.portfolioKey);
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + "/mod/portfolio/save"))
                .timeout(Duration.ofSeconds(15)).header("User-Agent", "TalbeTroMod/1.4")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(change.toString())).build();
        // The status code is not checked; whatever body comes back is parsed for "ok" and "error".
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            try {
                JsonObject out = JsonParser.parseString(response.body()).getAsJsonObject();
                // A successful save zeroes nextPortfolio so the next tick reloads the portfolio.
                if (out.has("ok") && out.get("ok").getAsBoolean()) { nextPortfolio = 0; return ""; }
                return out.has("error") ? out.get("error").getAsString() : "Could not save";
            } catch (Exception e) { return "Could not save"; }
        }).exceptionally(e -> "Couldn't reach Donut Market");
    }

    // Next market and portfolio polls fire immediately
    public static void refreshNow() {
        // Unlike refreshPortfolio, this leaves freshNext unset, so the portfolio poll does not ask
        // for fresh data.
        nextMarket = 0;
        nextPortfolio = 0;
    }

    public static MarketItem item(String key) {
        return key == null ? null : items.get(key);
    }

    public static Collection<MarketItem> all() {
        // Values of the current unmodifiable snapshot; a later swap does not change what this
        // returns.
        return items.values();
    }

    public static long marketLoadedAt() {
        return marketLoadedAt;
    }

    // Newest scan time of any item (items are scanned independently)
    public static long newestScanAt() {
        long newest = 0;
        // 0 when no items are loaded.
        for (MarketItem it : items.values()) newest = Math.max(newest, it.scannedAt());
        return newest;
    }

    public static List<Position> positions() {
        return positions;
    }

    public static List<Sale> sales() {
        return sales;
    }

    public static String portfolioName() {
        return portfolioName;
    }

    public static String portfolioError() {
        return portfolioError;
    }

    public static long portfolioLoadedAt() {
        return portfolioLoadedAt;
    }

    // 20s while the market is on screen (dashboard, a container, or a market HUD in game); 30s otherwise.
    private static long liveEvery() {
        Minecraft mc = Minecraft.getInstance();
        // With no player or an inactive window the slow rate applies before any screen check.
        if (mc.player == null || !mc.isWindowActive()) return 30_000;
        if (mc.gui.screen() instanceof Dashboard
                || mc.gui.screen() instanceof AbstractContainerScreen) return 20_000;
        Settings.Values s = Settings.get();
        // Counts only with no screen open; && binds first, so watchHud matters only when favorites
        // is non-empty.
        boolean watching = mc.gui.screen() == null
                && (s.swingHud || s.marketHud
                || s.watchHud && !s.favorites.isEmpty());
        return watching ? 20_000 : 30_000;
    }

    // Bumps on each applied batch of live rows, so screens can drop cached state only when something changed
    public static long liveVersion() { return liveVersion; }

    // Recent rows for an item newer than the given time, oldest to newest.
    public static List<Row> recentFor(String key, long after) {
        List<Row> out = new ArrayList<>();
        // Iterates the concurrent deque while the stream thread may append, without throwing;
        // order is insertion order.
        for (Row r : recent) if (r.item().equals(key) && r.time() > after) out.add(r);
        return out;
    }

    // Newest-first recent rows with an AH low for an item, at most `limit` of them.
    public static List<Row> recentAhLows(String key, int limit) {
        // max guards the capacity, since ArrayList rejects a negative size; a null key or
        // non-positive limit gives an empty list.
        List<Row> out = new ArrayList<>(Math.max(0, limit));
        if (key == null || limit <= 0) return out;
        // A snapshot array lets the loop walk backwards from the newest row.
        Row[] snap = recent.toArray(new Row[0]); // oldest→newest
        for (int i = snap.length - 1; i >= 0 && out.size() < limit; i--) {
            Row r = snap[i];
            // Rows whose AH low is 0 (missing) are skipped and do not use up the limit.
            if (key.equals(r.item()) && r.ah() > 0) out.add(r);
        }
        return out;
    }

    // Display AH average for an item (see AhAverage).
    public static double ahAverage(String key) { return AhAverage.display(item(key)); }

    // Apply live rows (skipping ids already seen) onto the current snapshot; shared by the
    // stream and the fallback poll.
    private static synchronized void applyRows(JsonArray rows) {
        // Synchronized on the class like the swap in fetchMarket, so a live batch and a market
        // merge cannot overwrite each other's map; an empty batch changes nothing.
        if (rows.isEmpty()) return;
        Map<String, MarketItem> next = new HashMap<>(items);
        Set<String> touched = new HashSet<>();
        // Rows are checked against the highest id from earlier batches.
        long seen = lastId;
        for (JsonElement el : rows) {
            JsonObject o = el.getAsJsonObject();
            // A missing or null id becomes 0, which bypasses the duplicate check.
            long id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsLong() : 0;
            if (id > 0 && id <= seen) continue; // already applied; rows without an id always pass
            // The id counts as seen here, before the time is parsed, so a row later dropped for a
            // bad timestamp is not retried.
            if (id > 0) lastId = Math.max(lastId, id);
            String key = text(o, "item");
            MarketItem old = next.get(key);
            long time;
            // A row whose timestamp does not parse is dropped entirely: it reaches neither recent
            // nor the snapshot.
            try { time = OffsetDateTime.parse(text(o, "created_at")).toInstant().toEpochMilli(); }
            catch (Exception e) { continue; }
            int basis = Math.max(1, (int) num(o, "market_basis"));
            double ah = num(o, "ah_low");
            double median = num(o, "ah_median");
            // Uses the known item's usual prices for the outlier check, or 0 for an item not yet
            // in the snapshot.
            double orders = scrubOrders(num(o, "orders_top3_average"), ah, median,
                    old != null ? old.usualAh() : 0, old != null ? old.usualOrders() : 0);
            Row row = new Row(key, time, basis, orders, ah, median);
            recent.addLast(row);
            Swings.append(row);
            touched.add(key);
            // Newer rows also refresh the visible snapshot between market fetches.
            if (old != null && time > old.scannedAt()) {
                // The stored median prefers the rolling average of recent AH lows (including this
                // row), then the sparkline average, then the row's median, then the old one; lows
                // 100 and 110 store 105 even if the row's median is 120.
                double avg = rollingAhFromRecent(key);
                if (avg <= 0 && old.sparkAh() != null) avg = AhAverage.of(old.sparkAh());
                double storeMed = avg > 0 ? avg : (median > 0 ? median : old.ahMedian());
                // Aggregates such as usual prices, volume and sparklines are carried over from the
                // old entry.
                next.put(key, new MarketItem(key, basis, row.orders(), row.ah(), storeMed,
                        old.usualOrders(), old.usualAh(), old.volume24(), old.orders7d(), old.spark(), old.sparkAh(), time));
            }
        }
        while (recent.size() > 3000) recent.pollFirst();
        // Publishing runs even when every row in the batch was a duplicate, so the versions still
        // advance.
        items = Collections.unmodifiableMap(next);
        marketLoadedAt = System.currentTimeMillis();
        liveVersion++;
        // A touched item may change an open position: poll the portfolio right away.
        for (Position p : positions) {
            // Triggers at most one refresh per batch.
            if (touched.contains(p.item())) { refreshPortfolio(); break; }
        }
    }

    // One long-lived stream per session; reconnects after 5s, or after 5 minutes once more
    // than five attempts in a row have failed.
    private static void startStream() {
        if (streamStarted) return;
        streamStarted = true;
        Thread t = new Thread(() -> {
            int fails = 0;
            while (true) {
                try {
                    HttpRequest request = HttpRequest.newBuilder(URI.create(LIVE))
                            .header("Accept", "text/event-stream").GET().build();
                    // send blocks this thread and the request sets no timeout, so a connected
                    // stream is read until the server closes it or an error occurs.
                    HttpResponse<Stream<String>> response = HTTP.send(request, HttpResponse.BodyHandlers.ofLines());
                    try (Stream<String> body = response.body()) {
                        // A non-200 reply is closed and counted as a failed attempt.
                        if (response.statusCode() == 200) {
                            // Resets on every 200 connection, so the 5-minute wait applies only
                            // after six or more consecutive failures.
                            fails = 0;
                            liveStream = true; // connected: the fallback poll stays off
                            Iterator<String> lines = body.iterator();
                            while (lines.hasNext()) {
                                String line = lines.next();
                                // Only "data: " lines are parsed, after stripping those six
                                // characters; each must be a JSON array, and a bad line is skipped
                                // without dropping the connection.
                                if (line.startsWith("data: ")) try {
                                    applyRows(JsonParser.parseString(line.substring(6)).getAsJsonArray());
                                } catch (Exception ignored) {}
                                // other lines are ignored
                            }
                        }
                    }
                } catch (Exception ignored) {}
                // Runs after a normal end of the stream as well as after an error.
                liveStream = false; // fallback poll resumes
                fails++;
                // An interrupt during the wait ends the thread.
                try { Thread.sleep(fails > 5 ? 300_000 : 5_000); } catch (InterruptedException e) { return; }
            }
        }, "donut-live");
        // Daemon, so the thread never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static void fetchLive() {
        long newest = 0;
        for (MarketItem it : items.values()) newest = Math.max(newest, it.scannedAt());
        // With no scanned items there is nothing to anchor the window, so the flag is released and
        // the poll skipped.
        if (newest == 0) { liveBusy.set(false); return; }
        // Round the start down to 30s so the URL stays the same across nearby polls.
        long from = Math.min(newest - 60_000, System.currentTimeMillis() - 150_000) / 30_000 * 30_000;
        String filter = "created_at=gt." + URLEncoder.encode(Instant.ofEpochMilli(from).toString(), StandardCharsets.UTF_8);
        // Rows come in ascending id order, capped at 1000, matching the lastId check in applyRows.
        String url = API + "/db/market_history?select=id,item,market_basis,orders_top3_average,ah_low,ah_median,created_at&" + filter + "&order=id.asc&limit=1000";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10)).GET().build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            try {
                // When error is set, response is null and the status check is skipped by
                // short-circuiting; the return still runs the finally block.
                if (error != null || response.statusCode() != 200) {
                    nextLive = System.currentTimeMillis() + 15_000; // quick retry after a blip
                    return;
                }
                // A body that fails to parse is ignored, and the normal interval set by tick
                // stands.
                applyRows(JsonParser.parseString(response.body()).getAsJsonArray());
            } catch (Exception ignored) {
            } finally {
                liveBusy.set(false);
            }
        });
    }

    // Keep the newer of the cached and the freshly fetched scan per item, so an item's data
    // never moves backwards in time.
    private static Map<String, MarketItem> merge(Map<String, MarketItem> fresh) {
        // Starts from the fresh map, so cached items missing from the fetch are dropped; where the
        // cached scan is strictly newer (12:05 against 12:00), its prices stay while the fresh
        // aggregates are taken.
        Map<String, MarketItem> out = new HashMap<>(fresh);
        for (MarketItem cur : items.values()) {
            MarketItem f = out.get(cur.key());
            if (f == null || cur.scannedAt() <= f.scannedAt()) continue;
            out.put(cur.key(), new MarketItem(cur.key(), cur.basis(), cur.orders(), cur.ahLow(),
                    cur.ahMedian(), f.usualOrders(), f.usualAh(), f.volume24(), f.orders7d(),
                    f.spark(), f.sparkAh(), cur.scannedAt()));
        }
        return Collections.unmodifiableMap(out);
    }

    private static void fetchMarket() {
        get(API + "/mod/market", Settings.get().clientId).whenComplete((body, error) -> {
            try {
                // A null body means a non-200 status.
                if (error != null || body == null) {
                    nextMarket = System.currentTimeMillis() + 15_000;
                    return;
                }
                Map<String, MarketItem> fresh = parseMarket(body);
                // Same lock as the synchronized applyRows, so a merge never interleaves with a
                // live batch.
                synchronized (MarketData.class) { items = merge(fresh); }
                marketLoadedAt = System.currentTimeMillis();
            } catch (Exception e) {
                nextMarket = System.currentTimeMillis() + 15_000;
            } finally {
                marketBusy.set(false);
            }
        });
    }

    private static void fetchPortfolio(String name, boolean fresh) {
        String url = API + "/mod/portfolio?u=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + (fresh ? "&fresh=1" : "");
        get(url, null).whenComplete((body, error) -> {
            try {
                // A response for a name the user has since left is dropped; the finally block
                // still releases the busy flag.
                if (!name.equalsIgnoreCase(Settings.get().portfolio.trim())) return;
                if (error != null || body == null) {
                    // After a good load, the first three consecutive failures retry in 5s and keep
                    // the old data; the fourth, or any failure before a first load, shows the
                    // error and waits 10s.
                    if (++portfolioFails < 4 && portfolioLoadedAt > 0) {
                        nextPortfolio = System.currentTimeMillis() + 5_000; // quick retry; keep last good
                    } else {
                        portfolioError = "Couldn't reach Donut Market";
                        nextPortfolio = System.currentTimeMillis() + 10_000;
                    }
                    return;
                }
                portfolioFails = 0;
                JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                // A refusal clears positions and sales but keeps the name and portfolioLoadedAt
                // from the last good load.
                if (!root.has("ok") || !root.get("ok").getAsBoolean()) {
                    portfolioError = root.has("error") ? root.get("error").getAsString() : "Portfolio not found";
                    positions = Collections.emptyList();
                    sales = Collections.emptyList();
                    return;
                }
                if (root.has("exists") && !root.get("exists").getAsBoolean()) {
                    portfolioError = "No portfolio called " + name;
                    positions = Collections.emptyList();
                    sales = Collections.emptyList();
                    return;
                }
                // Only this path updates portfolioLoadedAt and clears the error.
                positions = parsePositions(root);
                sales = parseSales(root);
                portfolioName = root.has("username") ? root.get("username").getAsString() : name;
                portfolioError = "";
                portfolioLoadedAt = System.currentTimeMillis();
            } catch (Exception e) {
                // Keeps the last good positions and sales; the next poll follows the normal
                // interval.
                portfolioError = "Couldn't read that portfolio";
            } finally {
                portfolioBusy.set(false);
            }
        });
    }

    // Shared by the own portfolio fetch and portfolioOf, so both read positions the same way.
    private static List<Position> parsePositions(JsonObject root) {
        List<Position> list = new ArrayList<>();
        // A missing or non-array list yields an empty immutable list.
        if (!root.has("investments") || !root.get("investments").isJsonArray()) return Collections.emptyList();
        for (JsonElement el : root.getAsJsonArray("investments")) {
            JsonObject o = el.getAsJsonObject();
            // Missing or null fields read as "" or 0 through text and num.
            list.add(new Position(text(o, "id"), text(o, "item"), num(o, "entry"), num(o, "qty"),
                    text(o, "mode"), (long) num(o, "createdAt"), num(o, "price"), num(o, "filled"), num(o, "profit"),
                    o.has("priced") && o.get("priced").getAsBoolean(), num(o, "top"), num(o, "floor"), num(o, "crashPct"),
                    o.has("hasDepth") && o.get("hasDepth").getAsBoolean()));
        }
        return Collections.unmodifiableList(list);
    }

    // Reads sales from the `sales` array, or else from the legacy ledger entry in `investments`.
    private static List<Sale> parseSales(JsonObject root) {
        List<Sale> list = new ArrayList<>();
        JsonArray arr = null;
        // A top-level "sales" array takes priority over any ledger entry.
        if (root.has("sales") && root.get("sales").isJsonArray()) {
            arr = root.getAsJsonArray("sales");
        } else if (root.has("investments") && root.get("investments").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("investments")) {
                JsonObject o = el.getAsJsonObject();
                // The first ledger entry found ends the search, even if it has no "sales" array.
                if ("__ledger__".equals(text(o, "item")) || "__dm_sales_ledger__".equals(text(o, "id"))) {
                    if (o.has("sales") && o.get("sales").isJsonArray()) arr = o.getAsJsonArray("sales");
                    break;
                }
            }
        }
        if (arr == null) return Collections.emptyList();
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            String item = text(o, "item");
            // Sales without an item are skipped.
            if (item.isEmpty()) continue;
            double entry = num(o, "entry");
            double exit = num(o, "exit");
            // The negated test also catches NaN along with zero and negative values.
            if (!(exit > 0)) exit = num(o, "price"); // no exit: fall back to price
            double qty = num(o, "qty");
            // A present "profit" is used as is (a null reads as 0); otherwise it is computed, so
            // entry 10, exit 12 and qty 5 give 10.
            double profit = o.has("profit") ? num(o, "profit") : (exit - entry) * qty;
            long at = (long) num(o, "soldAt");
            if (at <= 0) at = (long) num(o, "at"); // no soldAt: fall back to at
            list.add(new Sale(text(o, "id"), item, entry, exit, qty, profit, at));
        }
        return Collections.unmodifiableList(list);
    }

    public record Other(String name, List<Position> positions, List<Sale> sales, String error) {}

    // Another player's portfolio: one-shot fetch, same parsing as the own portfolio
    public static CompletableFuture<Other> portfolioOf(String name, boolean fresh) {
        // Touches no shared state, so it does not affect the polled portfolio.
        String url = API + "/mod/portfolio?u=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + (fresh ? "&fresh=1" : "");
        return get(url, null).thenApply(body -> {
            if (body == null) return new Other(name, Collections.emptyList(), Collections.emptyList(), "Couldn't reach Donut Market");
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            // A refusal and a non-existent name both give the same message.
            if (!root.has("ok") || !root.get("ok").getAsBoolean()
                    || (root.has("exists") && !root.get("exists").getAsBoolean()))
                return new Other(name, Collections.emptyList(), Collections.emptyList(), "No portfolio called " + name);
            return new Other(root.has("username") ? root.get("username").getAsString() : name, parsePositions(root), parseSales(root), "");
        }).exceptionally(e -> new Other(name, Collections.emptyList(), Collections.emptyList(), "Couldn't read that portfolio"));
    }

    // GET on the API: the parsed JSON body, or null on any failure.
    public static CompletableFuture<JsonElement> api(String pathAndQuery) {
        // Non-200 replies, network errors and unparseable bodies all yield null.
        return get(API + pathAndQuery, null).thenApply(body -> body == null ? null : JsonParser.parseString(body)).exceptionally(e -> null);
    }

    // POST JSON to the API: the parsed body, or null on failure.
    public static CompletableFuture<JsonObject> post(String path, JsonObject payload) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + path))
                .timeout(Duration.ofSeconds(15)).header("User-Agent", "TalbeTroMod/1.4")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build();
        // The status code is not checked: any body that parses as a JSON object is returned.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            try { return JsonParser.parseString(response.body()).getAsJsonObject(); }
            catch (Exception e) { return null; }
        }).exceptionally(e -> null);
    }

    // ---- Parsing (/mod/market compact rows) ----

    private static Map<String, MarketItem> parseMarket(String body) {
        JsonArray array = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("items");
        Map<String, MarketItem> map = new HashMap<>();
        // Built alongside the items and published only after every row parses, so a failing body
        // leaves the previous demand in place.
        Map<String, Double> wanted = new HashMap<>();
        for (JsonElement el : array) {
            JsonObject o = el.getAsJsonObject();
            String key = o.get("k").getAsString();
            wanted.put(key, num(o, "dem")); // demand per item
            long time = 0;
            // A missing or unparseable time leaves 0, so merge keeps any cached scan of the item
            // and the first live row for it replaces the entry.
            try { time = OffsetDateTime.parse(o.get("t").getAsString()).toInstant().toEpochMilli(); } catch (Exception ignored) {}
            double[] spark = line(o, "sp");
            double[] sparkAh = line(o, "spa");

            double orders = num(o, "o");
            double ah = num(o, "a");
            double median = num(o, "am");
            double ah24 = num(o, "ah24");
            double am24 = num(o, "am24");
            double usualAh = ah24;
            // The 24h AH low is swapped for the 24h median when absent or over 2.5 times the
            // current low or the median; with low 100, ah24 300 and am24 150, 300 > 250, so
            // usualAh is 150.
            if (am24 > 0 && (ah24 <= 0 || (ah > 0 && ah24 > ah * 2.5) || ah24 > am24 * 2.5)) usualAh = am24;
            else if (ah24 <= 0) usualAh = am24;
            double usualOrders = num(o, "om24");
            orders = scrubOrders(orders, ah, median, usualAh, usualOrders);

            double avg = AhAverage.of(sparkAh);
            // The negated test also catches NaN from the average.
            if (!(avg > 0)) avg = median; // no AH average: use the current median

            // "b" must be present; values below 1 become 1.
            map.put(key, new MarketItem(key, Math.max(1, o.get("b").getAsInt()), orders, ah,
                    avg > 0 ? avg : median,
                    usualOrders, usualAh,
                    num(o, "v24"), num(o, "o7"), spark, sparkAh, time));
        }
        // Swapped wholesale at the end, so readers never see a half-built map.
        demand = wanted;
        return Collections.unmodifiableMap(map);
    }

    // Average of the last AhAverage.N live AH lows for an item, or 0 when there are none.
    private static double rollingAhFromRecent(String key) {
        // Lows 100, 110 and 120 average to 110; a zero result tells applyRows to try other
        // sources.
        List<Row> lows = recentAhLows(key, AhAverage.N);
        if (lows.isEmpty()) return 0;
        double sum = 0;
        for (Row r : lows) sum += r.ah();
        return sum / lows.size();
    }

    // Demand per item from the last market fetch; replaced wholesale each fetch.
    private static volatile Map<String, Double> demand = Collections.emptyMap();

    // Demand for an item; 0 when unknown.
    public static double demand(String key) { return demand.getOrDefault(key, 0.0); }

    // Orders price with the same outlier stripping as live rows.
    public static double cleanOrders(MarketItem it) {
        // A null item reads as 0.
        if (it == null) return 0;
        return scrubOrders(it.orders(), it.ahLow(), it.ahMedian(), it.usualAh(), it.usualOrders());
    }

    // Drops an orders price that is implausibly high against the AH price or the usual orders price.
    private static double scrubOrders(double orders, double ahLow, double ahMedian, double usualAh, double usualOrders) {
        // Zero, negative and NaN prices become 0.
        if (!(orders > 0)) return 0;
        // The reference AH price falls back from the low to the median to the usual AH price.
        double ah = ahLow > 0 ? ahLow : (ahMedian > 0 ? ahMedian : usualAh);
        // With an AH price of 50, orders of 1200 exceed 1000 and are dropped.
        if (ah > 0 && orders > ah * 20) return 0;
        // With usual orders 10, 260 exceeds 250 and is dropped when there is no AH price, but kept
        // when AH is 100, since 260 is not above 500.
        if (usualOrders > 0 && orders > usualOrders * 25 && (ah <= 0 || orders > ah * 5)) return 0;
        return orders;
    }

    private static double[] line(JsonObject o, String field) {
        // A missing field gives an empty array rather than null, so callers need no null check.
        if (!o.has(field) || !o.get(field).isJsonArray()) return new double[0];
        JsonArray a = o.getAsJsonArray(field);
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).isJsonNull() ? 0 : a.get(i).getAsDouble();
        return v;
    }

    private static String text(JsonObject o, String field) {
        JsonElement el = o.get(field);
        // Missing and JSON-null fields both read as "".
        return el == null || el.isJsonNull() ? "" : el.getAsString();
    }

    private static double num(JsonObject o, String field) {
        JsonElement el = o.get(field);
        // Missing and JSON-null fields both read as 0.
        return el == null || el.isJsonNull() ? 0 : el.getAsDouble();
    }

    private static CompletableFuture<String> get(String url, String clientId) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", "TalbeTroMod/1.4")
                .GET();
        // The client header is sent only for a non-empty id; only fetchMarket passes one.
        if (clientId != null && !clientId.isEmpty()) builder.header("X-DM-Client", clientId);
        HttpRequest request = builder.build();
        // Non-200 replies complete with null while network errors complete exceptionally, so
        // callers handle both.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response ->
                response.statusCode() == 200 ? response.body() : null);
    }
}
