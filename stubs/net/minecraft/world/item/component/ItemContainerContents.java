// Stand-in for Minecraft's ItemContainerContents (the game is not served by any registry): what a shulker box holds.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public record ItemContainerContents(List<ItemStack> items) {
    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy);
    }
}
