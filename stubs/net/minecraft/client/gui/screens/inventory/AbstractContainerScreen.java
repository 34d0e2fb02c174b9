// Stand-in for Minecraft's AbstractContainerScreen (the game is not served by any registry): a menu's slots drawn
// at the game's positions, 176 pixels wide and centred.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Component title, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageHeight = imageHeight;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The slot under a GUI position, or null. */
    public Slot slotAt(double mx, double my) {
        for (Slot s : menu.slots)
            if (mx >= leftPos + s.x && mx < leftPos + s.x + 16 && my >= topPos + s.y && my < topPos + s.y + 16) return s;
        return null;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractBackground(g, mouseX, mouseY, delta);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Only the title is drawn. Minecraft also draws the inventory label, the slot highlight
        // and the hovered item's tooltip.
        g.text(font, title.getString(), leftPos + 8, topPos + 6, 0xFF404040, false);
        for (Slot s : menu.slots) g.item(s.getItem(), leftPos + s.x, topPos + s.y);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }
}
