// Stand-in for Minecraft's StringWidget (the game is not served by any registry): a line of text centred in its box.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        String text = message.getString();
        g.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
