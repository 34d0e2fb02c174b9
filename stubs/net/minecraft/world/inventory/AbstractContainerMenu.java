// Stand-in for Minecraft's AbstractContainerMenu (the game is not served by any registry): the container's slots, then the player's.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    /** Lays the container's slots out in rows of nine, then the player's inventory and hotbar below. */
    protected AbstractContainerMenu(List<ItemStack> items, int rows, int inventoryTop) {
        for (int i = 0; i < rows * 9; i++) slots.add(new Slot(items, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        List<ItemStack> inventory = Collections.nCopies(36, ItemStack.EMPTY);
        for (int i = 0; i < 27; i++) slots.add(new Slot(inventory, i + 9, 8 + i % 9 * 18, inventoryTop + i / 9 * 18));
        for (int i = 0; i < 9; i++) slots.add(new Slot(inventory, i, 8 + i * 18, inventoryTop + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }
}
