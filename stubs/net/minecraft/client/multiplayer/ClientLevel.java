// Stand-in for Minecraft's ClientLevel (the game is not served by any registry): only says a world is loaded.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
