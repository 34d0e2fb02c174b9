package com.talbetro.mod;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Common base for this mod's screens: a gold title header, a textured backdrop, a centered
 * content column, and small widget factories (Button/EditBox).
 */
public abstract class BaseScreen extends Screen {
    protected static final int BG = 0xF0080809;
    protected static final int CARD = 0xFF121214;
    protected static final int BORDER = 0xFF26282B;
    protected static final int TEXT = 0xFFEEF0F3;
    protected static final int MUTED = 0xFF8A8F97;
    protected static final int GREEN = 0xFF4CE5B1;
    protected static final int GOLD = 0xFFF2C14E;
    protected static final int RED = 0xFFFF6B81;
    protected static final int BLUE = 0xFF7FB2FF;

    protected final Screen parent;
    protected int left;
    protected int right;

    protected BaseScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    /** Recompute the centered content column during init. */
    protected void layout(int maxWidth) {
        // Keeps at least 10 px each side. With width 300 and maxWidth 400, w = 280 and left = 10.
        int w = Math.min(maxWidth, this.width - 20);
        this.left = (this.width - w) / 2;
        this.right = this.left + w;
    }

    protected Button button(String label, int x, int y, int w, Button.OnPress press) {
        return addRenderableWidget(Button.builder(Component.literal(label), press)
                .bounds(x, y, w, 20).build());
    }

    /** EditBox with a muted hint and a maximum length. */
    protected EditBox field(int x, int y, int w, String hint, int maxLength) {
        EditBox box = new EditBox(this.font, x, y, w, 18, Component.literal(hint));
        box.setHint(Component.literal(hint).withColor(MUTED));
        box.setMaxLength(maxLength);
        return addRenderableWidget(box);
    }

    /** Mask an EditBox's text with asterisks via a formatter. */
    protected static void mask(EditBox box) {
        // Only the display is masked. getValue still returns the real text.
        box.addFormatter((text, start) -> FormattedCharSequence.forward("*".repeat(text.length()), Style.EMPTY));
    }

    /** Earth backdrop behind the content column, plus a dark tint. */
    protected void backdrop(GuiGraphicsExtractor g) {
        Ui.earth(g, this.left - 10, 0, this.right + 10, this.height);
        g.fill(this.left - 10, 0, this.right + 10, this.height, 0xCC050506);
    }

    protected void header(GuiGraphicsExtractor g, String title, String right) {
        g.text(this.font, title, this.left, 12, GOLD, false);
        if (right != null && !right.isEmpty())
            g.text(this.font, right, this.right - this.font.width(right), 12, MUTED, false);
    }

    /** Right-align text ending at x. */
    protected void alignRight(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.text(this.font, text, x - this.font.width(text), y, color, false);
    }

    /** Truncate text with an ellipsis to fit a pixel width. */
    protected String clip(String text, int max) {
        if (this.font.width(text) <= max) return text;
        String s = text;
        while (s.length() > 1 && this.font.width(s + "...") > max) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    /** Parse "1500000", "1.5m", "3.2k", "2b", "$4m" to a number (0 if unparseable). */
    protected static double parseAmount(String text) {
        // "$1,500k" becomes "1500k", which parses to 1.5e6.
        String t = text.trim().toLowerCase(Locale.ROOT).replace("$", "").replace(",", "");
        if (t.isEmpty()) return 0;
        double mult = 1;
        // Only one trailing suffix is stripped. "1.5mm" fails to parse and gives 0. Negative
        // numbers pass through unchanged.
        char last = t.charAt(t.length() - 1);
        if (last == 'k' || last == 'm' || last == 'b') {
            mult = last == 'k' ? 1e3 : last == 'm' ? 1e6 : 1e9;
            t = t.substring(0, t.length() - 1);
        }
        try {
            return Double.parseDouble(t) * mult;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while these screens are open.
        return false;
    }
}
