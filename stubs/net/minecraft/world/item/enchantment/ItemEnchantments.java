// Stand-in for Minecraft's ItemEnchantments (the game is not served by any registry): enchantments with their levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {
    private final Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();

    /** Enchantments by id path, such as {"sharpness": 5}. */
    public ItemEnchantments(Map<String, Integer> byName) {
        byName.forEach((name, level) -> levels.put(new Holder<>(Identifier.withDefaultNamespace(name), new Enchantment()), level));
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public Set<Holder<Enchantment>> keySet() {
        return levels.keySet();
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }
}
