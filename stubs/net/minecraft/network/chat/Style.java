// Stand-in for Minecraft's Style (the game is not served by any registry): the stand-in's text carries no styles.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {}
}
