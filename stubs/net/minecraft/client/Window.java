// Stand-in for Minecraft's Window (the game is not served by any registry): a 1920x1080 window at GUI scale 2.
package net.minecraft.client;

public class Window {
    public int getGuiScaledWidth() {
        return 960;
    }

    public int getGuiScaledHeight() {
        return 540;
    }
}
