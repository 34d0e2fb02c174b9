// Stand-in for Minecraft's AbstractWidget (the game is not served by any registry): a box on a screen with a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    protected Component message;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public void setMessage(Component message) { this.message = message; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Unlike Minecraft, which plays the click sound before onClick, this stub plays no sound.
        if (!isMouseOver(event.x(), event.y()) || event.button() != 0) return false;
        onClick(event);
        return true;
    }

    protected void onClick(MouseButtonEvent event) {}

    public boolean keyPressed(KeyEvent event) { return false; }

    public boolean charTyped(CharacterEvent event) { return false; }

    public abstract void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);
}
