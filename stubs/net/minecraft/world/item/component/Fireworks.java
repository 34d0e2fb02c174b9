// Stand-in for Minecraft's Fireworks component (the game is not served by any registry): a rocket's flight duration.
package net.minecraft.world.item.component;

public record Fireworks(int flightDuration) {
    @Override
    public String toString() {
        return "Fireworks[flight_duration=" + flightDuration + "]";
    }
}
