// Stand-in for Minecraft's SystemToast (the game is not served by any registry): a title and a message.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    public static final class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }

    private SystemToast() {}

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(title.getString() + " | " + message.getString());
    }
}
