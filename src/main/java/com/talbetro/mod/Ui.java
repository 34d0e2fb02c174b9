/*
 * Provides the shared palette and static drawing helpers used by the notebook screens: bordered
 * cards, left- and right-aligned text, width-limited text, scaled item icons, chips, tags, hit
 * testing and a configurable background. All colours are ARGB ints passed straight to fill and
 * text calls. `chip` and `tag` return the width they drew, so callers can lay elements out left to
 * right. `inside` is the hit test that screens pair with these drawn rectangles.
 */
package com.talbetro.mod;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Shared drawing helpers for the notebook screens. */
public final class Ui {
    private Ui() {
    }

    // Notebook palette.
    public static final int SHADE = 0xC8050505;
    public static final int OUTLINE = 0xFF2C2E31;
    public static final int BG = 0xCC050506;
    public static final int SIDE = 0xC40A0A0B;
    public static final int CARD = 0xE60E0E10;
    public static final int BORDER = 0xFF26282B;
    public static final int SELECT = 0xFF1C1D20;   // hover / selected rows
    public static final int SELECT_BORDER = 0xFF3B6FD0;
    public static final int ACTIVE = 0xFF1E2023;
    public static final int PLOT = 0x30000000;
    public static final int GLASS = 0x40111112;
    public static final int CHIP = 0xFF161719;    // idle chip
    public static final int CHIP_ON = 0xFF2F7BFF; // active chip
    public static final int STRIPE = 0x0CFFFFFF;
    public static final int HOVER = 0x16FFFFFF;
    public static final int TEXT = 0xFFEEF0F3;
    public static final int SOFT = 0xFFC4C8CE;
    public static final int MUTED = 0xFF8A8F97;
    public static final int GREEN = 0xFF3DDC84;
    public static final int LIME = 0xFFB8FF3C;
    public static final int GOLD = 0xFFF2C14E;
    public static final int RED = 0xFFFF3B4E;
    public static final int BLUE = 0xFF7FB2FF;

    /** A bordered card rect drawn with two fills. */
    public static void card(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        card(g, x1, y1, x2, y2, CARD, BORDER);
    }

    /**
     * Fills the whole rect with the border colour, then fills it again inset by 1 px with the
     * background, which leaves a 1 px outline.
     */
    public static void card(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int bg, int border) {
        g.fill(x1, y1, x2, y2, border);
        g.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, bg);
    }

    public static void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color) {
        g.text(font, s, x, y, color);
    }

    public static void right(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color) {
        // Right-aligns by subtracting the text width, so `x` is the right edge.
        g.text(font, s, x - font.width(s), y, color, false);
    }

    /**
     * Drops one character at a time until the text plus "..." fits, but keeps at least one
     * character, so a very narrow `max` can still overflow. A `max` of 0 or less returns empty.
     */
    public static String clip(Font font, String s, int max) {
        if (max <= 0) return "";
        if (font.width(s) <= max) return s;
        String cut = s;
        while (cut.length() > 1 && font.width(cut + "...") > max) cut = cut.substring(0, cut.length() - 1);
        return cut + "...";
    }

    /** Draws an item at a 16px layout cell, optionally scaled down. */
    public static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y, float scale) {
        if (stack == null || stack.isEmpty()) return;
        // At scale 1 the item is drawn directly. Otherwise the pose is pushed, moved to `x`,`y`
        // and scaled, then restored, so a scale of 0.75 turns the 16 px icon into 12 px with the
        // same top-left corner.
        if (scale == 1f) {
            g.item(stack, x, y);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    public static int chip(GuiGraphicsExtractor g, Font font, String s, int x, int y, boolean on) {
        int w = font.width(s) + 8;
        g.fill(x, y, x + w, y + 12, on ? CHIP_ON : CHIP);
        g.text(font, s, x + 4, y + 2, TEXT);
        return w;
    }

    public static int tag(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color) {
        int w = font.width(s) + 6;
        // Keeps the RGB of `color` but replaces its alpha with a low fixed value, giving a faint
        // tinted background behind the full-colour text.
        g.fill(x, y, x + w, y + 11, (color & 0x00FFFFFF) | 0x30000000);
        g.text(font, s, x + 3, y + 2, color);
        return w;
    }

    public static boolean inside(double mx, double my, int x1, int y1, int x2, int y2) {
        // Half-open on both axes: the right and bottom edges are outside, so adjacent rectangles
        // never both match.
        return mx >= x1 && mx < x2 && my >= y1 && my < y2;
    }

    /** The earth panorama behind screens. */
    private static final Identifier EARTH = Identifier.fromNamespaceAndPath("talbetro", "textures/gui/earth.png");

    /** Background preset: 0 earth panorama (default), 1 black,
     *  2 dark gray, 3 white. */
    public static void earth(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        // Out-of-range settings are clamped into 0–3, so any value above 3 shows white and any
        // negative value shows the panorama.
        int mode = Math.max(0, Math.min(3, Settings.get().background));
        if (mode == 1) { g.fill(x1, y1, x2, y2, 0xFF0B0B0C); return; }
        if (mode == 2) { g.fill(x1, y1, x2, y2, 0xFF141415); return; }
        if (mode == 3) { g.fill(x1, y1, x2, y2, 0xFFF2F5FA); return; }
        int w = x2 - x1;
        int h = y2 - y1;
        if (w <= 0 || h <= 0) return;

        // Cover-style fit for a 1280×720 texture: the larger ratio decides the scale, and the
        // sampled region is centred. For example, a 640×480 area gives a scale of 0.667, a 960×720
        // source region and a horizontal offset of 160.
        float scale = Math.max(w / 1280.0f, h / 720.0f);
        int rw = Math.min(1280, Math.round(w / scale));
        int rh = Math.min(720, Math.round(h / scale));
        g.blit(RenderPipelines.GUI_TEXTURED, EARTH, x1, y1, (1280 - rw) / 2.0f, (720 - rh) / 2.0f, w, h, rw, rh, 1280, 720);
    }

    public static String backgroundLabel() {
        // Uses the same clamp as `earth`, so the label always matches what is drawn.
        return switch (Math.max(0, Math.min(3, Settings.get().background))) {
            case 1 -> "Black";
            case 2 -> "Dark";
            case 3 -> "White";
            default -> "Earth";
        };
    }

    /** Green for up or flat, red for down, gray when missing. */
    public static int trend(double v) {
        // Checks NaN first, because any comparison with NaN is false and would otherwise fall
        // through to red.
        return Double.isNaN(v) ? MUTED : v >= 0 ? GREEN : RED;
    }

    /**
     * Colors a flip amount: lime at one million and above, green when
     * positive, red when negative, gray when zero or missing.
     */
    public static int flipColor(double amount) {
        if (Double.isNaN(amount) || amount == 0) return MUTED;
        // The million check must come before the plain positive check, or large amounts would come
        // out green.
        if (amount >= 1_000_000) return LIME;
        return amount > 0 ? GREEN : RED;
    }
}
