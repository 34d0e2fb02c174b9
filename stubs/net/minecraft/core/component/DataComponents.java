// Stand-in for Minecraft's DataComponents (the game is not served by any registry): the item data the mod reads.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /**
     * These are plain named records equal by name, unlike the game, which registers each component
     * type in a registry.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("enchantments");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>("stored_enchantments");
    public static final DataComponentType<Fireworks> FIREWORKS = new DataComponentType<>("fireworks");
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");

    private DataComponents() {}
}
