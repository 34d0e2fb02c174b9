// Stand-in for Minecraft's MouseButtonEvent (the game is not served by any registry): a click at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
