// Stand-in for Minecraft's ClientPacketListener (the game is not served by any registry): the connection to a server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
