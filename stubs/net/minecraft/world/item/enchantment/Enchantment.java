// Stand-in for Minecraft's Enchantment (the game is not served by any registry); enchantments are known by their holder's id.
package net.minecraft.world.item.enchantment;

public record Enchantment() {
}
