// Stand-in for Minecraft's Font (the game is not served by any registry): every character 6 pixels wide, lines 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every character counts as six pixels here, whereas the game's Font measures each glyph's
        // own width.
        return text == null ? 0 : text.length() * CHAR;
    }

    /** Word-wraps the text into lines at most maxWidth wide. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR);
        List<FormattedCharSequence> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            while (word.length() > max) {
                if (line.length() > 0) { String done = line.toString(); out.add(() -> done); line.setLength(0); }
                String part = word.substring(0, max);
                out.add(() -> part);
                word = word.substring(max);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                String done = line.toString();
                out.add(() -> done);
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        String last = line.toString();
        out.add(() -> last);
        return out;
    }
}
