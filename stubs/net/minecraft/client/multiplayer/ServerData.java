// Stand-in for Minecraft's ServerData (the game is not served by any registry): the server joined.
package net.minecraft.client.multiplayer;

public record ServerData(String name, String ip) {
}
