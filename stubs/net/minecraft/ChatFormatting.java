// Stand-in for Minecraft's ChatFormatting (the game is not served by any registry): the colors the mod uses.
package net.minecraft;

public enum ChatFormatting {
    BLACK(0x000000), DARK_GREEN(0x00AA00), DARK_GRAY(0x555555), GRAY(0xAAAAAA), GREEN(0x55FF55),
    RED(0xFF5555), LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55), GOLD(0xFFAA00), WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
