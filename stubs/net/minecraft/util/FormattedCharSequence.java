// Stand-in for Minecraft's FormattedCharSequence (the game is not served by any registry): one line of styled text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** The characters, as the stand-in's frame prints them. */
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
