// Stand-in for Minecraft's ShulkerBoxScreen (the game is not served by any registry).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ShulkerBoxMenu;

public class ShulkerBoxScreen extends AbstractContainerScreen<ShulkerBoxMenu> {
    public ShulkerBoxScreen(ShulkerBoxMenu menu, Component title) {
        super(menu, title, 166);
    }
}
