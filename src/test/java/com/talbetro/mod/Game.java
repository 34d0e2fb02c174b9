package com.talbetro.mod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import donutmarket.MarketService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * The game stand-in with the mod, and the service stand-in on the sample data, started once for every test
 * (the mod keeps its state in statics, as one game would). Test classes extend it so the mod's URLs point at
 * the service before any of its classes load.
 */
public abstract class Game {
    /** The service's data folder, a copy of the sample data that tests may change. */
    static final Path DATA;
    static final MarketService SERVICE;
    static final Main GAME;
    static final Minecraft MC = Minecraft.getInstance();
    /** The frame of the update notice that opens after joining. */
    static final String NOTICE;

    static {
        try {
            // Tests change files in this copy, never in the sample data itself.
            DATA = Files.createTempDirectory("talbetro-data");
            try (var files = Files.walk(Path.of("stubs/sample-data"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    // Files.walk lists a folder before what it holds, so each folder exists before
                    // its files are copied.
                    Path to = DATA.resolve(Path.of("stubs/sample-data").relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(to);
                    else Files.copy(f, to);
                }
            }
            SERVICE = new MarketService(DATA, 0);
            // The URLs use the port the service reports.
            String url = "http://127.0.0.1:" + SERVICE.port();
            // These are set before the game starts, so the mod's classes read them as they load.
            System.setProperty("talbetro.api", url);
            System.setProperty("talbetro.live", url + "/live");
            System.setProperty("talbetro.chat", url);
            System.setProperty("talbetro.version", url + "/mod-version.json");
            GAME = new Main(Files.createTempDirectory("talbetro-game"));
            GAME.command("join");
            // The sample feed has eight items, and every test starts after they are loaded.
            until(() -> MarketData.all().size() == 8, "the market feed");
            // The update notice opens after joining. ESCAPE closes it so tests start on the game.
            NOTICE = lookFor("Current is 1.6.0");
            run("key ESCAPE");
        } catch (Exception e) {
            // A failure here fails every test class that extends Game.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Posts a market row to the service, as the price scanner does; the mod hears it on its live stream. */
    static void postRow(String item, double orders, double ahLow, double median) throws Exception {
        // The item must be in the market feed, since MarketData.item answers null for unknown ones
        // and basis() on null throws.
        String row = "{\"item\":\"" + item + "\",\"market_basis\":" + MarketData.item(item).basis()
                + ",\"orders_top3_average\":" + orders + ",\"ah_low\":" + ahLow + ",\"ah_median\":" + median + "}";
        var request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(System.getProperty("talbetro.api") + "/db/market_history"))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(row)).build();
        java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.discarding());
    }

    /** Links the sample portfolio, as the Investments page's Load does, and waits for its positions. */
    static void signIn(String key) throws Exception {
        // Settings are changed on the client thread.
        onClient(() -> {
            Settings.get().portfolio = "Steve";
            Settings.get().portfolioKey = key;
            MarketData.refreshPortfolio();
            return null;
        });
        // Waits for both the name and the positions, since either may arrive first.
        until(() -> MarketData.portfolioName().equals("Steve") && !MarketData.positions().isEmpty(), "the portfolio");
    }

    /** Runs typed commands on the game; answers what they print. */
    static String run(String... commands) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String c : commands) out.append(GAME.command(c));
        return out.toString();
    }

    /** Waits up to ten seconds for the condition, ticking on. */
    static void until(BooleanSupplier done, String what) throws InterruptedException {
        until(done, what, 10);
    }

    static void until(BooleanSupplier done, String what, int seconds) throws InterruptedException {
        // Polls every 50 ms, so ten seconds is 200 polls. A last check after the loop lets a
        // condition met at the end still pass.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) Thread.sleep(50);
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until a frame shows the text, and answers that frame. */
    static String lookFor(String text) throws Exception {
        String[] frame = {""};
        until(() -> {
            try {
                // Takes a new frame on each poll.
                frame[0] = run("look");
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            return frame[0].contains(text);
        }, "\"" + text + "\" on screen");
        return frame[0];
    }

    /** The position of a text on a frame at or below y and right of x, as {x, y}, to click it. */
    static int[] find(String frame, String text, int minX, int minY) {
        for (String line : frame.split("\n")) {
            // Each frame line reads "y x text". The limit of 3 keeps spaces inside the text, and
            // the text must match whole.
            String[] p = line.split(" ", 3);
            // Answers the first match in frame order.
            if (p.length == 3 && p[2].equals(text) && Integer.parseInt(p[1]) >= minX && Integer.parseInt(p[0]) >= minY)
                return new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[0])};
        }
        // clickLast relies on this AssertionError to learn that no match is left.
        throw new AssertionError("no \"" + text + "\" in\n" + frame);
    }

    static int[] find(String frame, String text) {
        return find(frame, text, 0, 0);
    }

    /** Clicks the middle-left of a text on screen, right of x and at or below y. */
    static void click(String text, int minX, int minY) throws Exception {
        int[] at = find(lookFor(text), text, minX, minY);
        // The +2, +4 lands inside the text, away from its top-left corner.
        run("click " + (at[0] + 2) + " " + (at[1] + 4));
    }

    /** Clicks the lowest of the texts, such as a button under a heading of the same words. */
    static void clickLast(String text) throws Exception {
        String frame = lookFor(text);
        int[] at = null;
        // Each pass searches below the last match. The last position found before find fails is
        // the lowest.
        for (int y = 0; ; ) {
            try {
                at = find(frame, text, 200, y);
                y = at[1] + 1;
            } catch (AssertionError e) {
                break;
            }
        }
        run("click " + (at[0] + 2) + " " + (at[1] + 4));
    }

    /** Clicks a text in the dashboard's content, right of its rail. */
    static void click(String text) throws Exception {
        // The dashboard's content starts at x 200.
        click(text, 200, 0);
    }

    /** Opens a dashboard page the way a player does: M, then its name on the rail. */
    static void page(String name) throws Exception {
        // ESCAPE twice closes open screens so M opens the dashboard anew.
        run("key ESCAPE", "key ESCAPE", "key M");
        until(() -> MC.gui.screen() instanceof Dashboard, "the dashboard");
        // The dashboard opens on Market, so that page needs no click on the rail.
        if (!name.equals("Market")) click(name, 0, 0);
    }

    /** The frame's text from x on, leaving out the HUDs at the left edge. */
    static String from(String frame, int x) {
        StringBuilder out = new StringBuilder();
        for (String line : frame.split("\n")) {
            String[] p = line.split(" ", 3);
            // Keeps whole lines, in the same "y x text" form, so find still works on the result.
            if (p.length == 3 && Integer.parseInt(p[1]) >= x) out.append(line).append('\n');
        }
        return out.toString();
    }

    static <T> T onClient(java.util.concurrent.Callable<T> task) throws Exception {
        return GAME.onClient(task);
    }
}
