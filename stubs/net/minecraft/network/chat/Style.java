// Stand-in for Minecraft's Style (the game is not served by any registry): a text color.
package net.minecraft.network.chat;

public record Style(int color) {
    public static final Style EMPTY = new Style(0);
}
