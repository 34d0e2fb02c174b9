// Stand-in for Minecraft's ChatFormatting (the game is not served by any registry): the colors the mod names.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN, DARK_GRAY, GRAY, GREEN, RED, LIGHT_PURPLE, YELLOW, GOLD, WHITE
}
