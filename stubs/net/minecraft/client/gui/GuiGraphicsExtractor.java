// Stand-in for Minecraft's GuiGraphicsExtractor (the game is not served by any registry): instead of rendering,
// it records the text, boxes, items and textures of a frame, placed through its JOML pose, so a frame can be printed.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One drawn thing: kind is "text", "fill", "item" or "texture"; text is the string, item id or texture. */
    public record Drawn(String kind, int x, int y, int x2, int y2, int color, String text) {}

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private List<Component> tooltip;
    private int tooltipX, tooltipY;

    public Matrix3x2fStack pose() {
        return pose;
    }

    private int[] at(float x, float y) {
        Vector2f v = pose.transformPosition(new Vector2f(x, y));
        return new int[]{Math.round(v.x), Math.round(v.y)};
    }

    private void add(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        int[] a = at(x1, y1), b = at(x2, y2);
        int[] clip = scissors.peek();
        // The game clips drawing to the scissor rectangle pixel by pixel; this stub instead keeps
        // or drops each whole record, so one that only partly overlaps is kept at its full,
        // unclipped coordinates.
        if (clip != null && (a[0] >= clip[2] || a[1] >= clip[3] || b[0] <= clip[0] || b[1] <= clip[1])) return;
        drawn.add(new Drawn(kind, a[0], a[1], b[0], b[1], color, text));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, "");
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isEmpty()) add("text", x, y, x + font.width(text), y + font.lineHeight, color, text);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) add("item", x, y, x + 16, y + 16, 0, stack.getItem().id().getPath());
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int regionW, int regionH, int textureW, int textureH) {
        String path = "/assets/" + texture.getNamespace() + "/" + texture.getPath();
        boolean found = GuiGraphicsExtractor.class.getResource(path) != null;
        // Only whether the texture exists is recorded; the UV and region arguments, which the game
        // uses to pick the part it blits, are ignored.
        add("texture", x, y, x + w, y + h, 0, found ? texture.toString() : "missing texture " + texture);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] a = at(x1, y1), b = at(x2, y2);
        scissors.push(new int[]{a[0], a[1], b[0], b[1]});
    }

    public void disableScissor() {
        scissors.poll();
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = lines;
        tooltipX = x;
        tooltipY = y;
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        // The image component, such as a price graph, is ignored here, whereas the game draws it
        // with the tooltip lines.
        setComponentTooltipForNextFrame(font, lines, x, y);
    }

    /** Everything drawn, the tooltip last, as the game draws it over the frame. */
    public List<Drawn> drawn() {
        List<Drawn> out = new ArrayList<>(drawn);
        if (tooltip != null) {
            for (int i = 0; i < tooltip.size(); i++) {
                String line = tooltip.get(i).getString();
                out.add(new Drawn("tooltip", tooltipX + 12, tooltipY - 12 + i * 10, tooltipX + 12 + line.length() * Font.CHAR,
                        tooltipY - 3 + i * 10, 0, line));
            }
        }
        return out;
    }

    /** The frame's text, top to bottom and left to right, one "y x text" line each. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        drawn().stream().filter(d -> d.kind().equals("text") || d.kind().equals("tooltip"))
                .sorted(Comparator.comparingInt(Drawn::y).thenComparingInt(Drawn::x))
                .forEach(d -> out.append(d.y()).append(' ').append(d.x()).append(' ').append(d.text()).append('\n'));
        return out.toString();
    }
}
