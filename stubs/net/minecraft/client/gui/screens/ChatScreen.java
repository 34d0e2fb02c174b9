// Stand-in for Minecraft's own chat screen (the game is not served by any registry).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen() {
        super(Component.literal("Chat screen"));
    }
}
