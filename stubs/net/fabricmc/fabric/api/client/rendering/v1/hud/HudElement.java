// Stand-in for Fabric API's HudElement (fabric-api is not served by any registry here).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface HudElement {
    void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
}
