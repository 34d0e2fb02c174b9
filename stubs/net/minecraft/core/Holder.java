// Stand-in for Minecraft's Holder (the game is not served by any registry): a registered value with its id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public record Holder<T>(Identifier id, T value) {
    public boolean is(Identifier other) {
        return id.equals(other);
    }
}
