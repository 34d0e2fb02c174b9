/*
 * Keeps a text box and a short list of matching market keys in sync. Typing runs search, which
 * fills matches only while nothing is picked. render, click and covers all read the same open flag
 * and matches list. A click on a row calls pick, which stores the key, closes the list, writes the
 * key's display name into the box and passes the key to the owner's callback.
 */
package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Item autocomplete: an EditBox with a dropdown of matching market items
 * under it. The owner draws the dropdown by calling render().
 */
public class ItemPicker {
    /**
     * ROW is the pixel height of one suggestion row; MAX caps the list at six suggestions.
     */
    private static final int ROW = 16;
    private static final int MAX = 6;

    private final EditBox box;
    private final Consumer<String> onPick;
    private final List<String> matches = new ArrayList<>();
    private String picked = "";
    private boolean open;

    public ItemPicker(Font font, int x, int y, int width, Consumer<String> onPick) {
        this.onPick = onPick;
        this.box = new EditBox(font, x, y, width, 18, Component.literal("Item"));
        this.box.setHint(Component.literal("Item, e.g. netherite ingot"));
        this.box.setMaxLength(40);
        box.setResponder(text -> {
            // editing away from a pick invalidates it
            if (!picked.isEmpty() && !text.equals(ItemKeys.name(picked))) {
                picked = "";
                onPick.accept("");
            }
            search(text);
        });
    }

    public EditBox box() { return box; }

    public String picked() { return picked; }

    public void clear() {
        picked = "";
        box.setValue("");
        matches.clear();
        open = false;
    }

    private void search(String text) {
        matches.clear();
        String q = text.trim().toLowerCase(Locale.ROOT);
        // The list opens only for a non-blank query while no key is picked, so the name that pick
        // writes into the box does not reopen it.
        open = !q.isEmpty() && picked.isEmpty();
        if (!open) return;
        List<String> found = new ArrayList<>();
        for (MarketItem it : MarketData.all()) {
            String name = ItemKeys.name(it.key()).toLowerCase(Locale.ROOT);
            // A key matches on its display name or on the key with underscores read as spaces; for
            // example, the query "netherite ingot" matches the key netherite_ingot.
            if (!name.contains(q) && !it.key().replace('_', ' ').contains(q)) continue;
            found.add(it.key());
        }
        // startsWith first, then shortest name
        found.sort(Comparator.comparing((String k) -> !ItemKeys.name(k).toLowerCase(Locale.ROOT).startsWith(q))
                .thenComparing(k -> ItemKeys.name(k).length()));
        // Only the best MAX entries of the sorted result are kept; with nine hits, just the first
        // six are shown.
        matches.addAll(found.subList(0, Math.min(MAX, found.size())));
    }

    /** Draws the suggestion list under the box while it is open and focused. */
    public void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        if (!open || matches.isEmpty() || !box.isFocused()) return;
        int px = box.getX();
        int py = box.getY() + 20;
        int pw = box.getWidth();
        g.fill(px, py, px + pw, py + matches.size() * ROW + 2, 0xFF303134);
        g.fill(px + 1, py + 1, px + pw - 1, py + matches.size() * ROW + 1, 0xFF161617);
        for (int i = 0; i < matches.size(); i++) {
            int y = py + 1 + i * ROW;
            if (mouseX >= px && mouseX < px + pw && mouseY >= y && mouseY < y + ROW)
                g.fill(px + 1, y, px + pw - 1, y + ROW, 0x33FFFFFF);
            String k = matches.get(i);
            g.pose().pushMatrix(); g.pose().translate(px + 3, y); g.pose().scale(0.875f, 0.875f);
            g.item(ItemKeys.stackFor(k), 0, 0); g.pose().popMatrix();
            g.text(font, ItemKeys.name(k), px + 22, y + 4, 0xFFEEF0F3, false);
        }
    }

    /** True (click consumed) when the click landed on a suggestion row. */
    public boolean click(double mouseX, double mouseY) {
        if (!open || matches.isEmpty() || !box.isFocused()) return false;
        int px = box.getX();
        // render draws the panel from +20 with a one-pixel border, so rows start at +21. Row i
        // then spans py + i*ROW up to the next row; for example, mouseY = box.getY() + 41 gives
        // (41 - 21) / 16 = 1, the second row.
        int py = box.getY() + 21;
        if (mouseX < px || mouseX >= px + box.getWidth()
                || mouseY < py || mouseY >= py + matches.size() * ROW) return false;
        int i = (int) ((mouseY - py) / ROW);
        if (i < 0 || i >= matches.size()) return false;
        pick(matches.get(i));
        return true;
    }

    public void pick(String key) {
        // picked is set before setValue so that the responder sees the box text equal to
        // ItemKeys.name(picked) and keeps the pick, and so that search leaves the list closed.
        picked = key;
        open = false;
        matches.clear();
        box.setValue(ItemKeys.name(key));
        onPick.accept(key);
    }

    /** True when the point lies over the open suggestion list. */
    public boolean covers(double mouseX, double mouseY) {
        if (!open || matches.isEmpty() || !box.isFocused()) return false;
        // This span includes the panel's border, from +20 to +22 + n*ROW, so it is slightly larger
        // than the rows that click accepts.
        return mouseX >= box.getX() && mouseX < box.getX() + box.getWidth()
                && mouseY >= box.getY() + 20 && mouseY < box.getY() + 22 + matches.size() * ROW;
    }
}
