// Stand-in for Minecraft's EditBox (the game is not served by any registry): a text field that takes focus on a click,
// takes typed characters and backspace at its end, keeps to its maximum length, and calls its responder on every change.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;
    private int textColor = 0xFFE0E0E0;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void addFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only reports the hit. Minecraft also moves the cursor to the clicked character, while
        // this stub has no cursor and edits only at the end.
        return isMouseOver(event.x(), event.y()) && event.button() == 0;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !active) return false;
        // Any code point is appended, unlike Minecraft, which drops characters not allowed in
        // chat.
        if (value.length() < maxLength) setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active) return false;
        // Only Backspace is handled, removing the last character. Minecraft also handles arrows,
        // Delete, Home, End and clipboard shortcuts.
        if (event.key() == 259) {
            if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (bordered) g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int tx = bordered ? x + 4 : x;
        int ty = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, hint.getString(), tx, ty, 0xFF808080);
        } else {
            String shown = formatter != null ? formatter.apply(value, 0).text() : value;
            g.text(font, shown + (isFocused() ? "_" : ""), tx, ty, textColor);
        }
    }
}
