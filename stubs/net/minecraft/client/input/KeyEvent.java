// Stand-in for Minecraft's KeyEvent (the game is not served by any registry): a key press with its GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
