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
    static final MarketService SERVICE;
    static final Main GAME;
    static final Minecraft MC = Minecraft.getInstance();
    /** The frame of the update notice that opens after joining. */
    static final String NOTICE;

    static {
        try {
            SERVICE = new MarketService(Path.of("stubs/sample-data"), 0);
            String url = "http://127.0.0.1:" + SERVICE.port();
            System.setProperty("talbetro.api", url);
            System.setProperty("talbetro.live", url + "/live");
            System.setProperty("talbetro.chat", url);
            System.setProperty("talbetro.version", url + "/mod-version.json");
            GAME = new Main(Files.createTempDirectory("talbetro-game"));
            GAME.command("join");
            until(() -> MarketData.all().size() == 8, "the market feed");
            NOTICE = lookFor("Current is 1.6.0");
            run("key ESCAPE");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Runs typed commands on the game; answers what they print. */
    static String run(String... commands) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String c : commands) out.append(GAME.command(c));
        return out.toString();
    }

    /** Waits up to ten seconds for the condition, ticking on. */
    static void until(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until a frame shows the text, and answers that frame. */
    static String lookFor(String text) throws Exception {
        String[] frame = {""};
        until(() -> {
            try {
                frame[0] = run("look");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return frame[0].contains(text);
        }, "\"" + text + "\" on screen");
        return frame[0];
    }

    /** The position of a text on the last frame, as {x, y}, to click it. */
    static int[] find(String frame, String text) {
        for (String line : frame.split("\n")) {
            String[] p = line.split(" ", 3);
            if (p.length == 3 && p[2].equals(text)) return new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[0])};
        }
        throw new AssertionError("no \"" + text + "\" in\n" + frame);
    }

    /** Clicks the middle-left of a text on screen. */
    static void click(String text) throws Exception {
        int[] at = find(run("look"), text);
        run("click " + (at[0] + 2) + " " + (at[1] + 4));
    }

    static <T> T onClient(java.util.concurrent.Callable<T> task) throws Exception {
        return GAME.onClient(task);
    }
}
