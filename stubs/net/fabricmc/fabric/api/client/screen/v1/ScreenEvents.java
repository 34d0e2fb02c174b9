// Stand-in for Fabric API's ScreenEvents (fabric-api is not served by any registry here): the global after-init
// event and each screen's own after-background and after-frame events, forgotten when the screen is shown again.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();
    private static final Map<Screen, Event<AfterBackground>> BACKGROUND = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterExtract>> EXTRACT = new WeakHashMap<>();

    private ScreenEvents() {}

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    public static synchronized Event<AfterBackground> afterBackground(Screen screen) {
        return BACKGROUND.computeIfAbsent(screen, s -> new Event<>());
    }

    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        return EXTRACT.computeIfAbsent(screen, s -> new Event<>());
    }

    /** Drops a screen's own listeners before it is initialised again. */
    public static synchronized void forget(Screen screen) {
        BACKGROUND.remove(screen);
        EXTRACT.remove(screen);
        ScreenMouseEvents.forget(screen);
    }
}
