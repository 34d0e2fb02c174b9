// Stand-in for Minecraft's MutableComponent (the game is not served by any registry): text and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    /** Colors are not kept: the stand-in's frames print text only. */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    /**
     * Ignores the color, unlike the game's, which keeps it.
     */
    public MutableComponent withColor(int color) {
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
