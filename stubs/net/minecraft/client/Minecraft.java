// Stand-in for Minecraft's client (the game is not served by any registry). It holds what the mod reads (the screen,
// player, level, server, window, font, sounds) and does the host's part that the game stand-in drives: ticks with
// the queued tasks, joining and leaving, input dispatch to the open screen, and frames with the HUDs and Fabric's
// screen events.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    private volatile ServerData currentServer;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private double mouseX, mouseY;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the client thread, at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isWindowActive() {
        return true;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    // ---- The host's part, driven by the game stand-in (net.minecraft.client.main.Main) ----

    /** One client tick: queued tasks, the screen's tick, then Fabric's end-of-tick listeners. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(this);
    }

    public void join(ServerData server) {
        player = new LocalPlayer();
        level = new ClientLevel();
        currentServer = server;
        for (ClientPlayConnectionEvents.Join l : ClientPlayConnectionEvents.JOIN.listeners())
            l.onPlayReady(new ClientPacketListener(), null, this);
    }

    public void leave() {
        gui.setScreen(null);
        player = null;
        level = null;
        currentServer = null;
    }

    /** A key pressed: the open screen takes it, else the key mappings count it. */
    public void keyPress(int key) {
        Screen screen = gui.screen();
        if (screen == null) KeyMapping.click(key);
        else screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    public void typeChar(int codepoint) {
        Screen screen = gui.screen();
        if (screen != null) screen.charTyped(new CharacterEvent(codepoint, 0));
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** A click (button 0 left, 1 right), after Fabric's allow-click listeners of the screen agree. */
    public void click(double x, double y, int button, boolean shift, boolean doubleClick) {
        moveMouse(x, y);
        Screen screen = gui.screen();
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(x, y, button, shift ? 1 : 0);
        for (ScreenMouseEvents.AllowMouseClick l : ScreenMouseEvents.allowMouseClick(screen).listeners())
            if (!l.allowMouseClick(screen, event)) return;
        screen.mouseClicked(event, doubleClick);
    }

    public void drag(double x, double y) {
        double dx = x - mouseX, dy = y - mouseY;
        moveMouse(x, y);
        Screen screen = gui.screen();
        if (screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, 0, 0), dx, dy);
    }

    public void release(double x, double y) {
        moveMouse(x, y);
        Screen screen = gui.screen();
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(x, y, 0, 0));
    }

    public void scroll(double x, double y, double amount) {
        moveMouse(x, y);
        Screen screen = gui.screen();
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    /** One frame: the HUD elements, then the screen's background, the screen, and Fabric's events between. */
    public GuiGraphicsExtractor extractFrame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        for (HudElement e : HudElementRegistry.elements()) e.render(g, DeltaTracker.ONE);
        Screen screen = gui.screen();
        if (screen == null) return g;
        int mx = (int) mouseX, my = (int) mouseY;
        screen.extractBackground(g, mx, my, 1f);
        for (ScreenEvents.AfterBackground l : ScreenEvents.afterBackground(screen).listeners())
            l.afterBackground(screen, g, mx, my, 1f);
        screen.extractRenderState(g, mx, my, 1f);
        for (ScreenEvents.AfterExtract l : ScreenEvents.afterExtract(screen).listeners())
            l.afterExtract(screen, g, mx, my, 1f);
        return g;
    }
}
