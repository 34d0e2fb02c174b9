// Stand-in for Fabric API's PacketSender (fabric-api is not served by any registry here); the stand-in sends nothing.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
