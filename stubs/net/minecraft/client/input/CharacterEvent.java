// Stand-in for Minecraft's CharacterEvent (the game is not served by any registry): one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
