// Stand-in for Minecraft's SoundEvents (the game is not served by any registry): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = of("block.note_block.pling");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = of("block.note_block.bell");

    private SoundEvents() {}

    private static Holder<SoundEvent> of(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return new Holder<>(id, new SoundEvent(id));
    }
}
