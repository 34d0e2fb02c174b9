package com.talbetro.mod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/** Client-only toggles, stored as a small JSON file next to the other mod configs. */
public final class Settings {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * One shared instance. load() may replace it, so callers should read it through get() rather
     * than keep a reference.
     */
    private static Values values = new Values();

    private Settings() {}

    public static Values get() {
        return values;
    }

    /**
     * A missing file keeps the defaults. An unreadable or malformed file resets to defaults, and a
     * file that parses to null keeps the current values.
     */
    public static void load() {
        Path file = file();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                Values read = GSON.fromJson(reader, Values.class);
                if (read != null) {
                    values = read;
                }
            } catch (Exception ignored) {
                values = new Values();
            }
        }
        // Fields written as null in the file come back null, so each collection and string is
        // refilled before anything uses it.
        if (values.portfolio == null) {
            values.portfolio = "";
        }
        if (values.portfolioKey == null) {
            values.portfolioKey = "";
        }
        if (values.swingSignalsOff == null) {
            values.swingSignalsOff = new ArrayList<>();
        }
        if (values.swingHidden == null) {
            values.swingHidden = new HashSet<>();
        }
        if (values.marketHidden == null) {
            values.marketHidden = new HashSet<>();
        }
        if (values.myRatings == null) {
            values.myRatings = new HashMap<>();
        }
        if (values.filters == null) {
            values.filters = new HashMap<>();
        }
        if (values.hudPos == null) {
            values.hudPos = new HashMap<>();
        }
        if (values.favorites == null) {
            values.favorites = new ArrayList<>();
        }
        if (values.pinned == null) {
            values.pinned = new ArrayList<>();
        }
        if (values.flipHudOff == null) {
            values.flipHudOff = new HashSet<>();
        }
        if (values.alerts == null) {
            values.alerts = new ArrayList<>();
        }
        if (values.invAlerts == null) {
            values.invAlerts = new ArrayList<>();
        }
        if (values.bulkWatch == null) {
            values.bulkWatch = new ArrayList<>();
        }
        // Random per-install id; replaced if missing or malformed.
        if (values.clientId == null || !values.clientId.matches("[a-z0-9-]{16,40}")) {
            values.clientId = UUID.randomUUID().toString();
        }
        // One-time migrations keyed on settingsRev: turn the chat box on.
        if (values.settingsRev < 151) {
            values.chatShown = true;
            values.settingsRev = 151;
        }
        // Hide the All Items group from the flip HUD once.
        if (values.settingsRev < 154) {
            // Safe to add here only because flipHudOff was refilled above.
            values.flipHudOff.add("all_items");
            values.settingsRev = 154;
        }
        // Turn on hiding of empty markets once.
        if (values.settingsRev < 156) {
            values.hideEmptyMarkets = true;
            values.settingsRev = 156;
        }
        // Turn the median chart line on once.
        if (values.settingsRev < 157) {
            values.lineMedian = true;
            values.settingsRev = 157;
        }
        // Reset the panel background to none once.
        if (values.settingsRev < 158) {
            values.background = 0;
            values.settingsRev = 158;
        }
        // Auto order invest off, bulk alert toasts on.
        if (values.settingsRev < 159) {
            values.autoInvestOrders = false;
            values.bulkAlertHud = true;
            values.settingsRev = 159;
        }
        if (values.investmentCustomPx == null) {
            values.investmentCustomPx = new HashMap<>();
        }
        // Migrate the old "/ah value" boolean into the value mode once.
        if (values.settingsRev < 160) {
            // Only a true old flag maps to mode 1; otherwise the mode stays as read.
            if (values.investmentAhValue) {
                values.investmentValueMode = 1;
            }
            values.settingsRev = 160;
        }
        // Any mode outside 0-2 falls back to 0.
        if (values.investmentValueMode < 0 || values.investmentValueMode > 2) {
            values.investmentValueMode = 0;
        }
        // Background is always none.
        values.background = 0;
        if (values.marketHudRows < 3 || values.marketHudRows > 24) {
            values.marketHudRows = 8; // HUD row count, flip HUD only
        }
        // Writes back the migrations and refilled defaults, and creates the file on first run.
        save();
    }

    /**
     * Failures are swallowed, so changes may then live only in memory until the next successful
     * save.
     */
    public static void save() {
        try {
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                GSON.toJson(values, writer);
            }
        } catch (Exception ignored) {}
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("talbetro.json");
    }

    public static final class Values {
        public boolean tooltips = true;
        public boolean highlights = true;
        public boolean panels = true;
        public boolean hud = true;
        public boolean overlays = true;
        /** Show price-alert toasts and chat messages when one hits. */
        public boolean alertHud = true;
        /** Show toasts when a watched item gets a bulk /orders wall. */
        public boolean bulkAlertHud = true;
        /** Ask to add /orders or record /sell on the portfolio. */
        public boolean autoInvestOrders = false;
        /** The live chat box. */
        public boolean chatShown = true;
        /** One-time in-place settings resets (bump to re-apply once). */
        public int settingsRev = 0;
        /** Per-screen listing filter values, saved across opens and sessions. */
        public Map<String, double[]> filters = new HashMap<>();
        /** Show prices per stack instead of per item. Remembered. */
        public boolean perStack = true;
        /** Swings-HUD alert names the player muted; absent = on. */
        public List<String> swingSignalsOff = new ArrayList<>();
        /** Swings-HUD setups the player removed. */
        public Set<String> swingHidden = new HashSet<>();
        /** Markets-HUD ids the player hid. */
        public Set<String> marketHidden = new HashSet<>();
        /** Stars the player put on items, by item id. */
        public Map<String, Integer> myRatings = new HashMap<>();
        public int chartRange = 2;
        public int investmentRange = 3;
        public String portfolio = "";
        public String portfolioKey = "";
        public String clientId = "";
        /** Price alerts. */
        public List<Alert> alerts = new ArrayList<>();
        /** Quick invest entries. */
        public List<InvAlert> invAlerts = new ArrayList<>();
        /** Item ids watched for bulk order alerts. */
        public List<String> bulkWatch = new ArrayList<>();
        /** Chart series visibility. */
        public boolean lineOrders = true;
        public boolean lineMedian = true;

        public boolean lineLow = true;
        public boolean rangeOrders = false;
        public boolean rangeMedian = false;
        public boolean rangeLow = false;
        /** Chart: show current bulk prices. Off by default. */
        public boolean bulkNow = false;
        /** Chart: show past bulk prices. Independent of {@link #bulkNow}. */
        public boolean bulkPast = false;
        /** Chart candles. Off by default. */
        public boolean candles = false;
        /** The live Swings list, outside the dashboard. */
        public boolean swingHud = true;

        /** Pinned watchlist, drawn live. */
        public boolean watchHud = true;

        /** Flip profit list on the screen. */
        public boolean marketHud = true;
        /** Row count for the flip profit HUD, 3 to 24. */
        public int marketHudRows = 8;
        /** Charts in item tooltips. */
        public boolean miniCharts = true;
        /** Hide items missing /ah or /orders prices. */
        public boolean hideEmptyMarkets = true;
        /** Old "/ah value" toggle, migrated into {@link #investmentValueMode}. */
        public boolean investmentAhValue = false;
        /**
         * Quick invest value source: 0 = default, 1 = /ah median, 2 = your per-item price.
         * Replaces {@link #investmentAhValue}.
         */
        public int investmentValueMode = 0;
        /** Saved per-item custom prices, by item id. */
        public Map<String, Double> investmentCustomPx = new HashMap<>();
        /** Panel background; always 0 (none). */
        public int background = 0;
        /** Favorited item ids. */
        public List<String> favorites = new ArrayList<>();
        public List<String> pinned = new ArrayList<>();
        /** Flip profit groups (category ids plus "all_items") hidden from the HUD. */
        public Set<String> flipHudOff = new HashSet<>();
        /** HUD positions by HUD id. */
        public Map<String, double[]> hudPos = new HashMap<>();
    }
}
