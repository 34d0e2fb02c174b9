// Stand-in for Minecraft's DataComponentType (the game is not served by any registry): a named kind of item data.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
