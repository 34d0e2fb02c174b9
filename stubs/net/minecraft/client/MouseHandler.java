// Stand-in for Minecraft's MouseHandler (the game is not served by any registry): whether the mouse is grabbed.
package net.minecraft.client;

public class MouseHandler {
    private boolean grabbed;

    public boolean isMouseGrabbed() {
        return grabbed;
    }

    /**
     * Only sets a flag in this stub, while the game's also hides the cursor.
     */
    public void grabMouse() {
        grabbed = true;
    }
}
