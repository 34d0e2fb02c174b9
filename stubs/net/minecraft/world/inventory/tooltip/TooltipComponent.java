// Stand-in for Minecraft's TooltipComponent (the game is not served by any registry): data for an image in a tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
