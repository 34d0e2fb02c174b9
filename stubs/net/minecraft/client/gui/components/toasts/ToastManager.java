// Stand-in for Minecraft's ToastManager (the game is not served by any registry): prints each toast and keeps it.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToastManager {
    private final List<String> shown = new CopyOnWriteArrayList<>();

    /**
     * Takes plain text and prints it, unlike the game's, which takes a Toast.
     */
    public void addToast(String text) {
        shown.add(text);
        System.out.println("[toast] " + text);
    }

    /** Every toast shown so far. */
    public List<String> shown() {
        return shown;
    }
}
