// Stand-in for Minecraft's Item (the game is not served by any registry): an item type, known by its registry id.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    /** Where a tooltip is asked for; the stand-in has no world data to hand on. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
