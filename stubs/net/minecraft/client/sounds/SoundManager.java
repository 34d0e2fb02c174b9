// Stand-in for Minecraft's SoundManager (the game is not served by any registry): prints each sound and keeps it.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private final List<String> played = new CopyOnWriteArrayList<>();

    /**
     * Records and prints the sound's id, while the game's plays it.
     */
    public void play(SimpleSoundInstance sound) {
        played.add(sound.sound().location().toString());
        System.out.println("[sound] " + sound.sound().location());
    }

    /** Every sound played so far. */
    public List<String> played() {
        return played;
    }
}
