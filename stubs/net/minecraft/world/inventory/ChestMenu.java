// Stand-in for Minecraft's ChestMenu (the game is not served by any registry): one to six rows of nine.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(List<ItemStack> items, int rows) {
        super(items, rows, 31 + rows * 18);
        this.rows = rows;
    }

    public int getRowCount() {
        return rows;
    }
}
