package com.talbetro.mod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// One-shot probe: after join, fetch mod-version.json and show the in-game
// "you're out of date" screen if its "version" is newer than the installed mod.
public final class ModUpdate {
    /**
     * The version URL can be overridden with the talbetro.version system property.
     */
    private static final String URL = System.getProperty("talbetro.version", "https://modsite.example/mod-version.json");

    // per session - chat line once, notice screen once
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * The callback resets these through mc.execute, so they are read and written on the client
     * thread.
     */
    private static boolean shown, told, busy;   // told = chat line already printed this session
    /**
     * 0 until onJoin arms it; tick then checks as soon as the player is in game.
     */
    private static long nextTry;
    private static String pending;   // notice waiting for a closer screen

    private ModUpdate() {
    }

    // Called when a world/server join starts. Arm one delayed check; tick()
    // opens the notice later, so it appears after the loading screen.
    public static void onJoin(Minecraft mc) {
        if (mc == null || shown) return;
        // The 2 s delay lets the loading screen clear first.
        nextTry = System.currentTimeMillis() + 2000;
    }

    public static void tick(Minecraft mc) {
        // in-game only (world + server)
        if (shown || mc.player == null || mc.getCurrentServer() == null) return;

        // the version check finished while some other screen was up - land on the
        // notice the moment the player has closed back to the game
        if (pending != null) {
            // The notice waits until no other screen is open, so it never replaces one.
            if (mc.gui.screen() == null) {
                mc.gui.setScreen(new Notice(pending));
                pending = null;
                shown = true;
            }
            return;
        }

        if (busy || System.currentTimeMillis() < nextTry) return;
        schedule(mc);
    }

    // Fetch in the background; a read that finishes without a player or fails
    // re-arms a retry instead of being taken as "current".
    private static void schedule(Minecraft mc) {
        if (shown || busy) return;
        busy = true;
        // This stays in force when the remote version is current. The check then repeats every 60
        // s until a newer version appears.
        nextTry = System.currentTimeMillis() + 60_000;   // failure re-arm window
        HttpRequest request = HttpRequest.newBuilder(URI.create(URL))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", "TalbeTroMod/1.5")
                .header("Cache-Control", "no-cache")
                .GET().build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((res, err) ->
                mc.execute(() -> {
                    busy = false;
                    if (shown) return;                           // another path already alerted
                    if (mc.player == null) {                      // world swapped mid-read
                        nextTry = System.currentTimeMillis() + 3_000;
                        return;
                    }
                    // A non-200 status, an unparsable body or a missing "version" all give "",
                    // which means retry.
                    String remote = res != null && res.statusCode() == 200
                            ? versionOf(res.body()) : "";
                    if (remote.isEmpty()) {                       // failure - never confirm, retry
                        nextTry = System.currentTimeMillis() + 8_000;
                        return;
                    }
                    // Only a strictly newer remote version alerts. Equal counts as current.
                    if (compare(remote, local()) <= 0) return;    // confirmed current
                    String line = "You're on " + plain(local()) + ". Current is "
                            + plain(remote) + ". Update at modsite.example";
                    chat(mc, line);
                    // Kept so tick can open the notice once the player closes the current screen.
                    pending = line;
                    // open the notice right away when no screen is up - otherwise tick()
                    // holds it until the player is back in game
                    if (mc.gui.screen() == null) {
                        mc.gui.setScreen(new Notice(line));
                        pending = null;
                        shown = true;
                    }
                }));
    }

    private static void chat(Minecraft mc, String line) {
        // The chat line is printed at most once per session.
        if (told || mc.player == null) return;
        told = true;
        mc.player.sendSystemMessage(
                Component.literal("[Donut Market] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
    }

    private static String plain(String raw) {
        String s = raw == null ? "" : raw.trim();
        int plus = s.indexOf('+');
        return plus >= 0 ? s.substring(0, plus) : s;    // "1.3.1+mc1.21.11" → "1.3.1" (no build metadata in the alert)
    }

    private static String local() {
        // Falls back to "0" when the mod container is missing, so any positive remote version
        // counts as newer.
        return FabricLoader.getInstance().getModContainer("talbetro")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("0");
    }

    private static String versionOf(String body) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            return o.has("version") && !o.get("version").isJsonNull()
                    ? o.get("version").getAsString().trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    // Dotted compare ("1.8.1" > "1.8"). Build metadata after '+' is dropped and
    // each part is read up to its first non-digit ("8-beta2" → 8).
    static int compare(String remote, String local) {
        int[] a = parts(remote), b = parts(local);
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Missing parts count as 0. "1.8" equals "1.8.0", and "1.8.1" vs "1.8" → 1.
            int d = (i < a.length ? a[i] : 0) - (i < b.length ? b[i] : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int[] parts(String raw) {
        String s = raw == null ? "" : raw.trim();
        // A leading "v" or "V" is ignored.
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int plus = s.indexOf('+');
        if (plus >= 0) s = s.substring(0, plus);
        if (s.isEmpty()) return new int[]{0};
        String[] bits = s.split("\\.");
        int[] out = new int[bits.length];
        for (int i = 0; i < bits.length; i++) {
            // Keeps only the leading digits. A part with none (e.g. "beta"), an empty part, or
            // digits too large for int all end up as 0.
            String digits = bits[i].replaceAll("^(\\d+).*", "$1");
            if (digits.equals(bits[i]) || digits.chars().allMatch(Character::isDigit)) {
                try {
                    out[i] = Integer.parseInt(digits.isEmpty() ? "0" : digits);
                } catch (NumberFormatException e) {
                    out[i] = 0;
                }
            }
        }
        return out;
    }

    // The notice itself - the version line and a Close button.
    private static final class Notice extends Screen {
        private final String line;   // "You're on 1.0.1. Current is 1.0.2..."

        private Notice(String line) {
            super(Component.literal("TalbeTro is outdated"));
            this.line = line;
        }

        @Override
        protected void init() {
            // The text width is capped at 360 and keeps a 20 px margin on each side of narrow
            // screens.
            int w = Math.min(360, width - 40), x = (width - w) / 2;
            addRenderableWidget(new StringWidget(x, height / 2 - 24, w, 20,
                    Component.literal(line), font));
            addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                    .bounds(width / 2 - 50, height / 2 + 8, 100, 20).build());
        }

    }
}
