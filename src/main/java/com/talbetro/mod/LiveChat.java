/*
 * Keeps a rolling copy of a server-sent-event chat feed and draws it as a HUD box. tick starts a
 * single background reader thread while the chat is wanted. That thread streams lines from /chat
 * into the shared, synchronized message list through reset, add and remove, and reconnects with
 * growing delays. A separate daemon watcher closes the stream if it goes silent. send posts a
 * message and inserts the echoed copy at once, and the drawing methods wrap the newest messages to
 * the box width and size the box from the same line count and login state.
 */
package com.talbetro.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Live chat feed shown as a HUD box. */
public final class LiveChat {
    /**
     * The server root can be overridden with the talbetro.chat system property; both the stream
     * URL and the send URL are built from it.
     */
    private static final String BASE = System.getProperty("talbetro.chat", "https://live.talbetro.example");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    private static final int[] COLORS = {
            0xFF7FB2FF, 0xFF4CE5B1, 0xFFF2C14E, 0xFFFF9F6B, 0xFFC39BFF,
            0xFF6BE0FF, 0xFFFF7EB6, 0xFFB5E36B};

    record Msg(long id, long time, String name, String text, boolean game, boolean admin) {
    }

    /**
     * The list is shared by the reader thread, send callbacks and the render thread, so it is only
     * touched inside the synchronized methods. It holds at most 60 messages, oldest first.
     */
    private static final List<Msg> MSGS = new ArrayList<>();
    /**
     * running means a reader thread exists, so tick never starts a second one. connected is true
     * only while a 200 stream is being read, and it drives the box title.
     */
    private static volatile boolean connected, running;
    private static volatile long lastNew;
    private static volatile long lastData; // any byte, incl. keepalive comments
    /**
     * Holds the open response body so the watcher thread can close it; it is null between
     * connections.
     */
    private static volatile java.util.stream.Stream<String> live; // current stream
    private static volatile boolean watching;
    private static String status = "";

    private LiveChat() {
    }

    /**
     * Copies the newest max messages so callers can iterate without holding the lock. With fewer
     * than max stored, all of them are returned.
     */
    static synchronized List<Msg> recent(int max) {
        return new ArrayList<>(MSGS.subList(Math.max(0, MSGS.size() - max), MSGS.size()));
    }

    static boolean connected() {
        return connected;
    }

    static String status() {
        return status;
    }

    static void status(String s) {
        status = s;
    }

    /** Connect while the chat HUD is shown or the chat screen is open. */
    static void tick() {
        // The chat is wanted while the HUD setting is on or the chat screen is open. Once running,
        // the reader thread itself stops when neither holds.
        boolean want = Settings.get().chatShown
                || Minecraft.getInstance().gui.screen() instanceof ChatScreen;
        if (want && !running) start();
    }

    private static synchronized void add(JsonObject o) {
        long id = o.get("i").getAsLong();
        // Ids stay unique, so a message already inserted by send is skipped when the stream
        // delivers it again. Trimming from the front keeps the newest 60. A missing i, t, n or m
        // field throws, and callers swallow that per message.
        for (Msg m : MSGS) if (m.id == id) return;
        MSGS.add(new Msg(id, o.get("t").getAsLong(), o.get("n").getAsString(),
                o.get("m").getAsString(), o.has("g") && o.get("g").getAsBoolean(),
                o.has("a") && o.get("a").getAsBoolean()));
        while (MSGS.size() > 60) MSGS.remove(0);
        lastNew = System.currentTimeMillis();
    }

    private static synchronized void remove(long id) {
        MSGS.removeIf(m -> m.id == id);
    }

    private static synchronized void reset(JsonArray arr) {
        MSGS.clear();
        // hello carries the whole backlog, so the list is replaced; a malformed entry is skipped
        // without losing the rest.
        for (var e : arr) try {
            add(e.getAsJsonObject());
        } catch (Exception ignored) {
        }
    }

    /**
     * A half-open connection blocks the reader forever. If no bytes arrive
     * for 40s the stream is treated as dead, so close it and let the retry
     * loop reconnect. One watcher serves every reconnect.
     */
    private static void watch() {
        // The flag is set before the thread starts and is never cleared, so one watcher serves the
        // whole session.
        if (watching) return;
        watching = true;
        Thread w = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                var s = live;
                // The check runs every 5 s, so a silent stream is closed 40 to 45 s after its last
                // line. Clearing live first keeps it from being closed twice.
                if (s != null && System.currentTimeMillis() - lastData > 40_000) {
                    live = null;
                    try {
                        s.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "donut-chat-watch");
        w.setDaemon(true);
        w.start();
    }

    private static void start() {
        running = true;
        watch();
        Thread t = new Thread(() -> {
            int fails = 0;
            // The loop repeats the want test, so once the chat is hidden and the screen closed the
            // thread ends and clears running, and a later tick starts a fresh one.
            while (Settings.get().chatShown || Minecraft.getInstance().gui.screen() instanceof ChatScreen) {
                try {
                    var req = HttpRequest.newBuilder(URI.create(BASE + "/chat"))
                            .header("Accept", "text/event-stream").GET().build();
                    var res = HTTP.send(req, HttpResponse.BodyHandlers.ofLines());
                    if (res.statusCode() == 200) {
                        fails = 0;
                        connected = true;
                        lastData = System.currentTimeMillis();
                        // Closing this body from the watcher makes the blocked iterator throw,
                        // which lands in the catch and the retry path.
                        live = res.body();
                        // every line, keepalives included, refreshes lastData and
                        // rechecks whether the chat is still wanted
                        for (Iterator<String> it = res.body().iterator(); it.hasNext(); ) {
                            String line = it.next();
                            lastData = System.currentTimeMillis();
                            if (!Settings.get().chatShown && !(Minecraft.getInstance().gui.screen() instanceof ChatScreen))
                                break;
                            // Only SSE data lines carry JSON; other lines serve only to refresh
                            // lastData. A bad payload or an unknown type is ignored.
                            if (!line.startsWith("data: ")) continue;
                            try {
                                JsonObject o = JsonParser.parseString(line.substring(6)).getAsJsonObject();
                                String type = o.get("type").getAsString();
                                if (type.equals("hello")) reset(o.getAsJsonArray("msgs"));
                                else if (type.equals("msg")) add(o);
                                else if (type.equals("del")) remove(o.get("i").getAsLong());
                            } catch (Exception ignored) {
                            }
                        }
                        live = null;
                    }
                    // This is reached for non-200 answers too, which then count as a failure and
                    // back off like an exception.
                    res.body().close();
                } catch (Exception ignored) {
                }
                live = null;
                connected = false;
                fails++;
                try {
                    // The delay grows by 1.5 s per consecutive failure and caps at 30 s from the
                    // 20th on. After a clean disconnect fails was reset, so the retry waits 1.5 s.
                    // An interrupt ends the thread.
                    Thread.sleep(Math.min(30000, 1500L * fails));
                } catch (InterruptedException e) {
                    break;
                }
            }
            running = false;
        }, "donut-chat");
        t.setDaemon(true);
        t.start();
    }

    /** True when a portfolio name and key are set. */
    static boolean signedIn() {
        // Requires a trimmed name of at least 3 characters and a key of at least 4. Both send and
        // the login prompt in the box depend on this.
        return Settings.get().portfolio.trim().length() >= 3
                && Settings.get().portfolioKey.length() >= 4;
    }

    /**
     * The future always completes with a string: empty on success, the server's error text, or a
     * fixed message. A network failure or an unparsable reply becomes the offline text.
     */
    static CompletableFuture<String> send(String text) {
        if (!signedIn())
            return CompletableFuture.completedFuture("Set your portfolio name and key in Settings first");
        JsonObject body = new JsonObject();
        body.addProperty("u", "mod-" + Settings.get().clientId);
        body.addProperty("n", Settings.get().portfolio.trim());
        body.addProperty("p", Settings.get().portfolioKey);
        body.addProperty("m", text);
        body.addProperty("g", true);
        var req = HttpRequest.newBuilder(URI.create(BASE + "/chat/send"))
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            boolean ok = o.has("ok") && o.get("ok").getAsBoolean();
            // show our own message right away; duplicates from the stream are skipped
            if (ok && o.has("msg") && o.get("msg").isJsonObject())
                try {
                    add(o.getAsJsonObject("msg"));
                } catch (Exception ignored) {
                }
            return ok ? "" : o.has("error") ? o.get("error").getAsString() : "Could not send";
        }).exceptionally(e -> "Chat is offline right now");
    }

    static int color(String name) {
        int h = 0;
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) h = h * 31 + c;
        // Picks a palette entry from a case-insensitive string hash. Math.abs of the remainder
        // handles negative hashes, so h % 8 == -3 gives index 3, and a name always gets the same
        // colour.
        return COLORS[Math.abs(h % COLORS.length)];
    }

    static final int WIDTH = 210;

    /**
     * Where the box bottom is parked on the right, lifted above the hotbar
     * when the two would overlap.
     */
    static int bottomFor(int screenW, int screenH) {
        // Compares the box's left edge (right-aligned with a 4 px margin) with a point 100 px
        // right of centre. At width 400 that is 186 against 300, so the bottom is lifted 44 px; at
        // width 700 it is 486 against 450, so it stays 4 px up.
        boolean overHotbar = screenW - WIDTH - 4 < screenW / 2 + 100;
        return screenH - (overHotbar ? 44 : 4);
    }

    /** Wrapped message lines, newest last, capped at maxLines. */
    static List<FormattedCharSequence> chatLines(net.minecraft.client.gui.Font font, int maxLines) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Msg m : recent(20)) {
            MutableComponent line = Component.empty();
            if (m.admin())
                line.append(Component.literal("[Admin] ").withColor(0xFFF2C14E));
            line.append(Component.literal(m.name()).withColor(color(m.name())))
                    .append(Component.literal(" " + m.text()).withColor(0xFFE2E4E7));
            lines.addAll(font.split(line, WIDTH - 10));
        }
        // Whole messages are wrapped first and only the last maxLines visual lines are kept, so
        // the oldest visible message can be cut off at the top.
        if (lines.size() > maxLines) lines = lines.subList(lines.size() - maxLines, lines.size());
        return lines;
    }

    static int boxHeight(net.minecraft.client.gui.Font font, int maxLines) {
        List<FormattedCharSequence> lines = chatLines(font, maxLines);
        int needLogin = signedIn() ? 0 : 22;
        // The height is a 12 px header, 22 for the two login lines when shown, 10 per line with at
        // least one for the empty hint, and 4 px of padding. Signed in with 3 lines, that gives
        // 46.
        return 12 + needLogin + Math.max(1, lines.size()) * 10 + 4;
    }

    /** Draws the box with its bottom-right corner at (right, bottom) and returns its top. */
    static int draw(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
                    int right, int bottom, int maxLines, boolean typing) {
        int height = boxHeight(font, maxLines);
        int top = bottom - height;
        drawAt(g, font, right - WIDTH, top, maxLines, typing);
        return top;
    }

    /** Draws the box at (left, top) and returns its height. Key names are read at draw time. */
    static int drawAt(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
                      int left, int top, int maxLines, boolean typing) {
        List<FormattedCharSequence> lines = chatLines(font, maxLines);
        String yKey = TalbeTroMod.chatKeyName();
        String jKey = TalbeTroMod.chatTypeKeyName();
        boolean needLogin = !signedIn();

        int extra = needLogin ? 22 : 0;
        int header = 12;
        // This must stay equal to boxHeight, which draw uses to find the top. With the login lines
        // shown and no messages, it is 12 + 22 + 10 + 4 = 48.
        int height = header + extra + Math.max(1, lines.size()) * 10 + 4;
        int right = left + WIDTH;
        int bottom = top + height;

        g.fill(left, top, right, bottom, typing ? 0xD0111213 : 0x90151516);
        g.fill(left, top, right, top + header, 0x60000000);
        String title = connected ? "Live Chat" : "Live Chat · connecting...";
        g.text(font, title, left + 5, top + 2, 0xFFF2C14E, false);
        // key hints only when not typing
        if (!typing) {
            String hint = yKey + " close · " + jKey + " type";
            g.text(font, hint, right - 5 - font.width(hint), top + 2, 0xFF878C94, false);
        }

        int y = top + header + 2;
        if (needLogin) {
            g.text(font, "Login to your portfolio", left + 5, y, 0xFFF2C14E, false);
            y += 11;
            g.text(font, "Press M, then Investments. " + yKey + " closes chat.", left + 5, y, 0xFF878C94, false);
            y += 11;
        }
        // While the login prompt is shown, the empty-feed hint is left out.
        if (lines.isEmpty() && !needLogin)
            g.text(font, "No messages yet. " + jKey + " to type, " + yKey + " to close", left + 5, y, 0xFF878C94, false);
        for (FormattedCharSequence line : lines) {
            g.text(font, line, left + 5, y, 0xFFE2E4E7, false);
            y += 10;
        }
        return height;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Hud.clear runs whenever the box is not drawn, including when there is no player. In HUD
        // edit mode the box is drawn even while the chat is hidden.
        if (mc.player == null || Hud.hidden() || (!Settings.get().chatShown && !Hud.editing())) {
            Hud.clear("chat");
            return;
        }

        var font = mc.font;
        int maxLines = 8;
        int height = boxHeight(font, maxLines);

        float s = Hud.scale("chat", 1f);
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int bw = Math.round(WIDTH * s), bh = Math.round(height * s);
        // Uses the same hotbar test as bottomFor but with the scaled width, so a larger scale
        // lifts the box sooner.
        boolean overHotbar = sw - bw - 4 < sw / 2 + 100;
        int bottom = sh - (overHotbar ? 44 : 4);
        // Hud.place gets the default top-left corner and the scaled size and returns the position
        // to use. The box is then drawn at 0, 0 between Hud.begin and Hud.end, which receive that
        // position and the scale.
        int[] at = Hud.place("chat", sw - 4 - bw, bottom - bh, bw, bh);
        Hud.begin(g, at[0], at[1], s);
        drawAt(g, font, 0, 0, maxLines, false);
        Hud.end(g);
    }
}
