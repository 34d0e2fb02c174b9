// Stand-in for Minecraft's item registry (the game is not served by any registry): the ids listed in items.txt beside it.
package net.minecraft.core.registries;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {}

    public static final class ItemRegistry {
        private final Map<Identifier, Item> items = new LinkedHashMap<>();

        private ItemRegistry() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    BuiltInRegistries.class.getResourceAsStream("items.txt"), StandardCharsets.UTF_8))) {
                r.lines().map(String::trim).filter(l -> !l.isEmpty()).forEach(path -> {
                    Identifier id = Identifier.withDefaultNamespace(path);
                    items.put(id, new Item(id));
                });
            } catch (Exception e) {
                throw new IllegalStateException("items.txt is missing", e);
            }
        }

        public Identifier getKey(Item item) {
            return item.id();
        }

        public boolean containsKey(Identifier id) {
            return items.containsKey(id);
        }

        /** The item, or air for an unknown id, as the game answers. */
        public Item getValue(Identifier id) {
            // If items.txt lacks air, unknown ids give null here; the game's registry always holds
            // air.
            return items.getOrDefault(id, items.get(Identifier.withDefaultNamespace("air")));
        }
    }
}
