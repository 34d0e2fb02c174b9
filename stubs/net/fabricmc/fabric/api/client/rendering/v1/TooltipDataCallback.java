// Stand-in for Fabric API's TooltipDataCallback (fabric-api is not served by any registry here).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public interface TooltipDataCallback {
    Event<TooltipDataCallback> EVENT = new Event<>();

    void appendTooltipData(ItemStack stack, List<TooltipComponent> data);
}
