// Stand-in for Minecraft's Slot (the game is not served by any registry): one slot of a menu at its position in the screen.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Slot {
    private final List<ItemStack> container;
    private final int index;
    public final int x;
    public final int y;

    public Slot(List<ItemStack> container, int index, int x, int y) {
        this.container = container;
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return index < container.size() ? container.get(index) : ItemStack.EMPTY;
    }
}
