// Stand-in for Minecraft's KeyMapping (the game is not served by any registry): counts presses of its key while no
// screen is open, for consumeClick, and names its key.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final int key;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
    }

    /** Registers the mapping so its key counts presses, as Fabric's KeyBindingHelper asks the game to. */
    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    /** A key pressed in the game (no screen open). */
    public static void click(int key) {
        for (KeyMapping m : ALL) if (m.key == key) m.clicks++;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key >= 32 && key < 127 ? String.valueOf((char) key) : "Key " + key);
    }
}
