/*
 * Lets the player move and resize the HUD boxes that `Hud.place` recorded in `Hud.BOXES` on the
 * last frame. Each box is drawn as an outline, in gold when it is under the cursor or being
 * dragged. Pressing on a box starts a drag; each drag step writes the new top-left into
 * `Settings.hudPos`, keeping the box's last drawn scale, and releasing saves the settings.
 * Scrolling over a box changes its scale and saves at once. The boxes only move on screen when the
 * HUDs next call `Hud.place`, which keeps them inside the window.
 */
package com.talbetro.mod;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Move HUD: drag a box to move it, scroll over one to scale it. Esc returns to the parent. */
public class HudEditScreen extends Screen {
    private final Screen parent;
    /**
     * Id of the box held between press and release, null otherwise; the offsets are the cursor's
     * distance from that box's top-left corner at the press, so the box does not jump to the
     * cursor.
     */
    private String dragging;
    private double offsetX, offsetY;

    public HudEditScreen(Screen parent) {
        super(Component.literal("Move HUD"));
        this.parent = parent;
    }

    /** The box under the cursor, or null. */
    private static String at(double mx, double my) {
        // Every entry is checked and the last match in the map's order wins, so where boxes
        // overlap, the one later in `BOXES` is picked.
        String found = null;
        for (Map.Entry<String, int[]> e : Hud.BOXES.entrySet()) {
            int[] b = e.getValue();
            if (Ui.inside(mx, my, b[0], b[1], b[0] + b[2], b[1] + b[3])) found = e.getKey();
        }
        return found;
    }

    /** Saves a box at {x, y} with its current scale. */
    private static void store(String id, double x, double y, float scale) {
        // Replaces the whole saved entry, so the scale must be passed along even when only the
        // position changes.
        Settings.get().hudPos.put(id, new double[]{x, y, scale});
    }

    private static float scaleOf(String id) {
        // A box with no recorded scale counts as 1.
        return Hud.SCALES.getOrDefault(id, 1f);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        String hint = "Drag a HUD to move it, scroll to resize. Esc when done.";
        g.text(font, hint, (width - font.width(hint)) / 2, height / 2 - 4, Ui.TEXT);
        String over = at(mouseX, mouseY);
        for (Map.Entry<String, int[]> e : Hud.BOXES.entrySet()) {
            int[] b = e.getValue();
            // The dragged box stays gold even when the cursor has slipped off it.
            int color = e.getKey().equals(over) || e.getKey().equals(dragging) ? Ui.GOLD : Ui.SELECT_BORDER;
            // Four one-pixel strips make the top, bottom, left and right edges; for a box {10, 20,
            // 50, 30} the top runs from y 20 to 21 and the bottom from 49 to 50.
            g.fill(b[0], b[1], b[0] + b[2], b[1] + 1, color);
            g.fill(b[0], b[1] + b[3] - 1, b[0] + b[2], b[1] + b[3], color);
            g.fill(b[0], b[1], b[0] + 1, b[1] + b[3], color);
            g.fill(b[0] + b[2] - 1, b[1], b[0] + b[2], b[1] + b[3], color);
        }
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        dragging = at(event.x(), event.y());
        if (dragging == null) return super.mouseClicked(event, doubleClick);
        int[] b = Hud.BOXES.get(dragging);
        // Pressing at (105, 62) on a box at (100, 50) gives an offset of (5, 12).
        offsetX = event.x() - b[0];
        offsetY = event.y() - b[1];
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging == null) return super.mouseDragged(event, dx, dy);
        // Continuing that example, dragging to (205, 112) stores (200, 100); the stored value is
        // not clamped here, only when `Hud.place` draws it.
        store(dragging, Math.round(event.x() - offsetX), Math.round(event.y() - offsetY), scaleOf(dragging));
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging == null) return super.mouseReleased(event);
        dragging = null;
        // Settings are written once per drag, on release, rather than on every move.
        Settings.save();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        String id = at(mx, my);
        if (id == null) return super.mouseScrolled(mx, my, horizontal, vertical);
        int[] b = Hud.BOXES.get(id);
        // Each scroll notch changes the scale by 0.05, kept within 0.5 to 2: from 1.0 one notch up
        // gives 1.05, and from 1.98 it stops at 2.
        float scale = Math.max(0.5f, Math.min(2f, scaleOf(id) + (float) vertical * 0.05f));
        // The position comes from `BOXES`, so the on-screen (already clamped) spot is what gets
        // saved with the new scale.
        store(id, b[0], b[1], scale);
        Settings.save();
        return true;
    }

    @Override
    public void onClose() {
        // Esc goes through here and returns to the screen this one was opened from.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the boxes are moved.
        return false;
    }
}
