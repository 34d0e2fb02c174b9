/*
 * Fetches crash predictions from /mod/crash and keeps the latest list in static state shared by
 * every caller. load ignores new calls while a request is in flight and parses the reply on the
 * client thread. Only a JSON array reply replaces rows and stamps loadedAt; any other reply sets
 * failed and keeps the previous rows. The done callback runs in both cases.
 */
package com.talbetro.mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Crash predictions from GET /mod/crash: items whose prices ride a few buy orders. */
public final class Crash {
    /**
     * items is -1 when the server sent no count, and eta is -1 when it sent none. basis defaults
     * to 1, and any other missing number becomes 0.
     */
    public record Row(String key, int basis, double now, double to, double drop, long items,
            int orders, double fill, double eta, int risk) {
        /** A cliff exists only when the server sent an item count. */
        boolean hasCliff() {
            return items >= 0;
        }

        /** Severity band for the row. */
        String level() {
            // Thresholds are inclusive. Example: risk 70 gives danger, 55 gives watch and 39 gives
            // ok.
            return risk >= 70 ? "danger" : risk >= 40 ? "watch" : "ok";
        }
    }

    /**
     * load assigns a freshly built list here instead of editing the current one.
     */
    private static List<Row> rows = new ArrayList<>();
    /**
     * Stays 0 until the first successful load, which screens use to tell "never loaded" apart from
     * "loaded but empty".
     */
    private static long loadedAt;
    private static boolean loading, failed;

    private Crash() {}

    public static List<Row> rows() {
        return rows;
    }

    public static long loadedAt() {
        return loadedAt;
    }

    public static boolean failed() {
        return failed;
    }

    public static Row of(String key) {
        for (Row r : rows) if (r.key().equals(key)) return r;
        return null;
    }

    private static double num(JsonObject o, String f, double fallback) {
        // An absent field or a JSON null falls back; a value that is not a number still throws,
        // and the row loop catches that.
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsDouble() : fallback;
    }

    public static void load(Runnable done) {
        // Extra calls while a request is in flight return at once, so their done callbacks never
        // run.
        if (loading) return;
        loading = true;
        MarketData.api("/mod/crash").thenAccept(json -> Minecraft.getInstance().execute(() -> {
            loading = false;
            if (json != null && json.isJsonArray()) {
                failed = false;
                List<Row> list = new ArrayList<>();
                for (JsonElement el : json.getAsJsonArray()) {
                    try {
                        JsonObject o = el.getAsJsonObject();
                        // "k" has no fallback, so a row without a key throws and is skipped.
                        // Number fields are cast and truncated, for example risk 72.9 becomes 72.
                        list.add(new Row(o.get("k").getAsString(), (int) num(o, "b", 1), num(o, "now", 0),
                                num(o, "to", 0), num(o, "d", 0), (long) num(o, "q", -1), (int) num(o, "n", 0),
                                num(o, "f", 0), num(o, "eta", -1), (int) num(o, "risk", 0)));
                    } catch (Exception ignored) {
                        // One malformed row must not void the whole list.
                    }
                }
                rows = list;
                loadedAt = System.currentTimeMillis();
            } else {
                failed = true;
            }
            // Runs after success and after failure alike, so callers can refresh either way.
            if (done != null) done.run();
        }));
    }

    /** Formats an ETA given in minutes. */
    static String eta(double minutes) {
        // Examples: 0.3 rounds to 0, which is raised to "1m"; 90 gives "1.5h"; 720 gives "12h";
        // 2000 gives "1d". Locale.ROOT keeps the decimal point a dot.
        if (minutes < 0) return "-";
        if (minutes < 60) return Math.max(1, Math.round(minutes)) + "m";
        if (minutes < 1440) return String.format(Locale.ROOT, minutes < 600 ? "%.1fh" : "%.0fh", minutes / 60);
        return Math.round(minutes / 1440) + "d";
    }
}
