// Stand-in for Minecraft's Gui (the game is not served by any registry): the open screen and the toasts.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toasts = new ToastManager();
    private volatile Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toasts;
    }

    /** Closes the old screen (removed()), then shows and initialises the new one, and fires Fabric's after-init. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next == null) return;
        ScreenEvents.forget(next);
        int w = minecraft.getWindow().getGuiScaledWidth(), h = minecraft.getWindow().getGuiScaledHeight();
        next.init(minecraft, w, h);
        for (ScreenEvents.AfterInit l : ScreenEvents.AFTER_INIT.listeners()) l.afterInit(minecraft, next, w, h);
    }
}
