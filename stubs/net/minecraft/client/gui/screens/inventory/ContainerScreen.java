// Stand-in for Minecraft's ContainerScreen (the game is not served by any registry): a chest of one to six rows.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Component title) {
        super(menu, title, 114 + menu.getRowCount() * 18);
    }
}
