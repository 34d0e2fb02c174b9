package com.talbetro.mod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Where the HUD boxes sit. Each box is kept in {@code Settings.hudPos} by id as {x, y, scale};
 * without one it rests at its default spot. The boxes drawn this frame are remembered for the
 * HUD editor.
 */
public final class Hud {
    /** Boxes drawn this frame, by id: {x, y, w, h} in screen pixels. */
    static final Map<String, int[]> BOXES = new LinkedHashMap<>();
    /** The scale each box was last drawn at. */
    static final Map<String, Float> SCALES = new HashMap<>();

    private Hud() {}

    /** Overlays switched off: every HUD stays hidden. */
    public static boolean hidden() {
        return !Settings.get().overlays;
    }

    /** The HUD editor is open, so the HUDs draw even when they have nothing to show. */
    public static boolean editing() {
        return Minecraft.getInstance().gui.screen() instanceof HudEditScreen;
    }

    /** The saved {x, y} of a box, or its default, kept on screen. */
    public static int[] place(String id, int defX, int defY, int w, int h) {
        double[] saved = Settings.get().hudPos.get(id);
        int x = saved != null && saved.length > 1 ? (int) Math.round(saved[0]) : defX;
        int y = saved != null && saved.length > 1 ? (int) Math.round(saved[1]) : defY;
        Minecraft mc = Minecraft.getInstance();
        x = Math.max(0, Math.min(mc.getWindow().getGuiScaledWidth() - w, x));
        y = Math.max(0, Math.min(mc.getWindow().getGuiScaledHeight() - h, y));
        BOXES.put(id, new int[]{x, y, w, h});
        return new int[]{x, y};
    }

    /** The saved scale of a box, or its default. */
    public static float scale(String id, float def) {
        double[] saved = Settings.get().hudPos.get(id);
        float s = saved != null && saved.length > 2 && saved[2] > 0 ? (float) saved[2] : def;
        SCALES.put(id, s);
        return s;
    }

    /** Forgets a box that is not drawn this frame. */
    public static void clear(String id) {
        BOXES.remove(id);
    }

    public static void begin(GuiGraphicsExtractor g, int x, int y, float scale) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
    }

    public static void end(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }
}
