// Stand-in for Minecraft's ShulkerBoxMenu (the game is not served by any registry): three rows of nine.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(List<ItemStack> items) {
        super(items, 3, 84);
    }
}
