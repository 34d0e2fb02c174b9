// Stand-in for Fabric API's ScreenMouseEvents (fabric-api is not served by any registry here): each screen's
// allow-click event, asked before a click reaches the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW = new WeakHashMap<>();

    private ScreenMouseEvents() {}

    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    public static synchronized Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW.computeIfAbsent(screen, s -> new Event<>());
    }

    static synchronized void forget(Screen screen) {
        ALLOW.remove(screen);
    }
}
