// Stand-in for Minecraft's LocalPlayer (the game is not served by any registry): prints chat lines and keeps them.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final List<String> chat = new CopyOnWriteArrayList<>();

    public void sendSystemMessage(Component message) {
        chat.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }

    /** Closes the open container, as the server is told the player did. */
    public void closeContainer() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    /** Every chat line shown so far. */
    public List<String> chat() {
        return chat;
    }
}
