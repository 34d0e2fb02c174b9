// Stand-in for Minecraft's MutableComponent (the game is not served by any registry): text, a style and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = new Style(format.getColor());
        return this;
    }

    public MutableComponent withColor(int color) {
        style = new Style(color);
        return this;
    }

    public Style getStyle() {
        return style;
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
