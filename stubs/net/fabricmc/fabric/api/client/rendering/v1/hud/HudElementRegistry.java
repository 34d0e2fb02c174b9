// Stand-in for Fabric API's HudElementRegistry (fabric-api is not served by any registry here): elements in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    /** The elements, drawn in this order every frame. */
    public static List<HudElement> elements() {
        return ELEMENTS;
    }
}
