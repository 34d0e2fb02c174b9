// Stand-in for Minecraft's DeltaTracker (the game is not served by any registry): the stand-in draws whole ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
