// Stand-in for Fabric API's TooltipComponentCallback (fabric-api is not served by any registry here).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface TooltipComponentCallback {
    Event<TooltipComponentCallback> EVENT = new Event<>();

    ClientTooltipComponent getComponent(TooltipComponent data);
}
