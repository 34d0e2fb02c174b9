/*
 * A two-mode calculator page on the Dashboard frame, with the mode kept in a static field. Math
 * mode runs typed text through eval, a small recursive-descent parser, shows a live result and
 * keeps a static history of saved results. Flip mode fills buy, sell and amount boxes from
 * MarketData.item for the picked item, then turns the three values into cost, takings, profit and
 * margin. Each frame, drawContent rebuilds the hits list of clickable rectangles, and mouseClicked
 * reads it on the next click. Switching modes replaces the screen with a new CalcScreen, so
 * build() lays out only the chosen mode's widgets.
 */
package com.talbetro.mod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The calculator. Two modes:
 *   • Math: a real expression evaluator. k/m/b suffixes work
 *     (`3.2m*64`), brackets too. Live result as you type; Enter (or
 *     the Save button) stores it in a history you can click to reuse.
 *   • Flip: pick an item with the usual dropdown (it prefills buy from
 *     /orders, sell from the cheapest /ah), type an amount, get cost,
 *     takings, profit, margin and profit each.
 */
public class CalcScreen extends Dashboard {
    private static final String[] MODES = {"Math", "Flip"};
    /**
     * Static so the chosen mode survives the new CalcScreen made on a mode switch.
     */
    private static int mode = 0;
    /** Kept for the life of the game, at most 8 entries. */
    private static final List<String[]> HISTORY = new ArrayList<>(); // {expr, result}
    /**
     * Static and updated by the responder on every keystroke, so a typed expression is still there
     * after the screen is rebuilt.
     */
    private static String lastExpr = "";
    private EditBox expr;
    private ItemPicker picker;
    private EditBox qty;
    private EditBox buy;
    private EditBox sell;
    private int formTop;
    /**
     * Rebuilt on every frame by drawContent. Kind 0 is a history row whose index is idx, and kind
     * 2 is the Save button.
     */
    private final List<int[]> hits = new ArrayList<>(); // x0,y0,x1,y1,kind,idx (0=use,2=save)

    public CalcScreen() { super("Calculator"); }

    @Override
    protected Page page() { return Page.CALC; }

    @Override
    protected void build() {
        // Resets any out-of-range mode index to Math before any widgets are laid out.
        if (mode >= MODES.length) mode = 0;
        formTop = ct + 22;
        int w = cr - cl;
        if (mode == 0) {
            expr = field(cl + 6, formTop + 16, w - 12, "3.2m*64 or (250k+1.5m)/2", 80);
            expr.setValue(lastExpr);
            expr.setResponder(v -> lastExpr = v);
            setInitialFocus(expr);
        } else {
            int half = (w - 18) / 2;
            // Picking an item calls fillPrices, which reads the picked item's market data.
            picker = new ItemPicker(font, cl + 6, formTop + 16, half, id -> fillPrices());
            addRenderableWidget(picker.box());
            qty = field(cl + 12 + half, formTop + 16, half, "Amount, e.g. 64", 12);
            buy = field(cl + 6, formTop + 52, half, "Buy price each", 16);
            sell = field(cl + 12 + half, formTop + 52, half, "Sell price each", 16);
            setInitialFocus(picker.box());
        }
    }

    /**
     * Only empty boxes are filled, so a price the user has typed is never overwritten. The amount
     * defaults to the item's basis, or 1 if the basis is below 1.
     */
    private void fillPrices() {
        var it = MarketData.item(picker.picked());
        if (it == null) return;
        if (buy.getValue().isEmpty() && it.orders() > 0) buy.setValue(plain(it.ordersEach()));
        if (sell.getValue().isEmpty() && it.ahLow() > 0) sell.setValue(plain(it.ahEach()));
        if (qty.getValue().isEmpty()) qty.setValue(String.valueOf(Math.max(1, it.basis())));
    }

    /** 3.2m / 250k shorthand so prefilled boxes stay readable. */
    private static String plain(double v) {
        // Output stays parseable by eval, since the suffixes match. For example, 3,200,000 gives
        // "3.2m", 250,000 gives "250k" and 9,999.5 gives "9999.5".
        if (v >= 1_000_000) return trim(v / 1_000_000) + "m";
        if (v >= 10_000) return trim(v / 1000) + "k";
        return trim(v);
    }
    private static String trim(double v) {
        // Formats to three decimals, then strips trailing zeros and a bare dot. For example, 2.5
        // gives "2.500", then "2.5", and 64 gives "64.000", then "64.", then "64".
        String s = String.format(Locale.ROOT, "%.3f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
    /**
     * For example, 1234.5 gives "$1,235", 12.5 gives "$12.50" and 7.0 gives "$7".
     */
    private static String full(double v) {
        // Whole numbers and values of 1000 or more show without cents.
        if (Math.abs(v) >= 1000 || v == Math.rint(v)) return "$" + String.format(Locale.ROOT, "%,.0f", v);
        return "$" + String.format(Locale.ROOT, "%,.2f", v);
    }

    // ----- the evaluator: recursive descent, + - * / ( ) and k/m/b -----

    static double eval(String text) {
        // Lowercases the text and drops commas, dollar signs and spaces. It also maps × and x to
        // *, so "$1,000 x 3" parses as 1000*3.
        Parser p = new Parser(text.toLowerCase(Locale.ROOT)
                .replace(",", "").replace("$", "").replace(" ", "")
                .replace("×", "*").replace("x", "*"));
        double v = p.sum();
        // Input with leftovers after a full sum, such as "3)" or "5q", is rejected instead of
        // being half evaluated.
        if (p.pos != p.s.length()) throw new IllegalArgumentException();
        return v;
    }

    private static final class Parser {
        final String s;
        int pos;
        Parser(String s) { this.s = s; }
        char peek() { return pos < s.length() ? s.charAt(pos) : 0; }
        /**
         * Sums are left-associative, so "10-2-3" gives 5.
         */
        double sum() {
            double v = product();
            while (true) {
                char c = peek();
                if (c == '+') { pos++; v += product(); }
                else if (c == '-') { pos++; v -= product(); }
                else return v;
            }
        }
        /**
         * Sums call products, which bind tighter, so "2+3*4" gives 14.
         */
        double product() {
            double v = unary();
            while (true) {
                char c = peek();
                if (c == '*') { pos++; v *= unary(); }
                else if (c == '/') { pos++; v /= unary(); } // /0 = Infinity: the UI calls it out
                else return v;
            }
        }
        double unary() {
            // Recurses, so signs stack: "--5" gives 5.
            if (peek() == '-') { pos++; return -unary(); }
            if (peek() == '+') { pos++; return unary(); }
            return atom();
        }
        double atom() {
            if (peek() == '(') {
                pos++;
                double v = sum();
                // An unclosed bracket like "(2+3" throws here.
                if (peek() != ')') throw new IllegalArgumentException();
                pos++;
                return v;
            }
            int start = pos;
            while (Character.isDigit(peek()) || peek() == '.') pos++;
            if (start == pos) throw new IllegalArgumentException();
            // A run such as "1.2.3" reaches parseDouble, which throws, and eval fails.
            double v = Double.parseDouble(s.substring(start, pos));
            char suf = peek();
            // A suffix applies only straight after a number. In "(2)k" the k is left over, so eval
            // throws.
            if (suf == 'k') { pos++; v *= 1_000; }
            else if (suf == 'm') { pos++; v *= 1_000_000; }
            else if (suf == 'b') { pos++; v *= 1_000_000_000D; }
            return v;
        }
    }

    /**
     * Returns 0 for a blank or missing box and -1 when the text does not parse. A negative
     * expression also comes back negative, which drawFlip rejects.
     */
    private double num(EditBox box) {
        try {
            return box == null || box.getValue().isBlank() ? 0 : eval(box.getValue());
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // The picker takes the click first. Any click on it or its dropdown is used up here, so
        // the fields under the dropdown never see it.
        if (picker != null && (picker.click(mx, my) || picker.covers(mx, my))) {
            if (mode == 1) fillPrices();
            return true;
        }
        // A non-negative result is taken as the clicked mode tab.
        int m = rangeAt(MODES, cr, ct + 2, mx, my);
        if (m >= 0 && m != mode) {
            mode = m;
            // Opens a new screen because build() creates only one mode's widgets.
            minecraft.gui.setScreen(new CalcScreen());
            return true;
        }
        // These are the rectangles recorded while the last frame was drawn.
        for (int[] h : hits) {
            if (!Ui.inside(mx, my, h[0], h[1], h[2], h[3])) continue;
            if (h[4] == 0) {
                // Bounds-checked in case the history changed since that frame.
                if (h[5] < HISTORY.size()) expr.setValue(HISTORY.get(h[5])[0]);
            } else if (h[4] == 2 && mode == 0) {
                remember();
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (mode == 0 && expr != null && expr.isFocused()
                && (event.key() == 257 || event.key() == 335)) { // Enter / numpad Enter
            remember();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Evaluates the text first, so text that does not parse is never saved. A repeated expression
     * moves to the top instead of appearing twice, and the list is then cut back to 8.
     */
    private void remember() {
        String e = expr.getValue().trim();
        if (e.isEmpty()) return;
        try {
            double v = eval(e);
            HISTORY.removeIf(h -> h[0].equals(e));
            HISTORY.add(0, new String[]{e, full(v)});
            while (HISTORY.size() > 8) HISTORY.remove(HISTORY.size() - 1);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Cleared first so rectangles from an earlier frame don't stay clickable.
        hits.clear();
        Ui.text(g, font, "Calculator", cl, ct + 4, 0xFFEEF0F3);
        ranges(g, MODES, mode, cr, ct + 2);
        if (mode == 0) drawMath(g, mx, my);
        else drawFlip(g);
    }

    private void drawMath(GuiGraphicsExtractor g, int mx, int my) {
        Ui.card(g, cl, formTop, cr, formTop + 70, 0x40111112, 0xFF26282B);
        Ui.text(g, font, "Type a sum. k, m and b work, like 3.2m*64", cl + 6, formTop + 5, 0xFFC4C8CE);
        String value = expr.getValue().trim();
        String line;
        int lineColor = 0xFFF2C14E;
        if (value.isEmpty()) {
            line = "";
        } else {
            try {
                double v = eval(value);
                // Division by zero gives Infinity. 0/0 gives NaN, which is also not finite, so it
                // shows the same message.
                line = Double.isFinite(v) ? full(v) + "   (" + Money.format(v) + ")" : "Can't divide by 0";
                if (!Double.isFinite(v)) lineColor = 0xFFFF3B4E;
            } catch (Exception e) {
                line = "Keep typing...";
                lineColor = 0xFF8A8F97;
            }
        }
        // The answer, big: scaled by 1.5 around the row's left edge.
        g.pose().pushMatrix();
        g.pose().translate(cl + 6, formTop + 42);
        g.pose().scale(1.5f, 1.5f);
        // The clip width is divided by 1.5 because the text is drawn at 1.5 scale.
        g.text(font, Ui.clip(font, line, (int) ((cr - cl - 70) / 1.5f)), 0, 0, lineColor, false);
        g.pose().popMatrix();
        // Save button
        String save = "Save";
        int sw = font.width(save) + 10;
        int bx = cr - 6 - sw;
        boolean over = Ui.inside(mx, my, bx, formTop + 40, bx + sw, formTop + 54);
        g.fill(bx, formTop + 40, bx + sw, formTop + 54, over ? 0xFF2F7BFF : 0xFF161719);
        Ui.text(g, font, save, bx + 5, formTop + 43, 0xFFEEF0F3);
        hits.add(new int[]{bx, formTop + 40, bx + sw, formTop + 54, 2, 0});

        int y = formTop + 80;
        Ui.text(g, font, HISTORY.isEmpty() ? "Press Enter to save a result here."
                : "Saved (click to reuse)", cl, y, 0xFF8A8F97);
        y += 12;
        // Stops before a row would pass the bottom edge cb. Rows that don't fit are neither drawn
        // nor clickable.
        for (int i = 0; i < HISTORY.size() && y + 14 < cb; i++, y += 14) {
            String[] h = HISTORY.get(i);
            boolean ho = Ui.inside(mx, my, cl, y - 2, cr, y + 11);
            g.fill(cl, y - 2, cr, y + 11, ho ? 0x16FFFFFF : (i % 2 == 0 ? 0x0CFFFFFF : 0));
            Ui.text(g, font, Ui.clip(font, h[0], (cr - cl) / 2), cl + 4, y, 0xFFC4C8CE);
            Ui.right(g, font, h[1], cr - 4, y, 0xFFF2C14E);
            hits.add(new int[]{cl, y - 2, cr, y + 11, 0, i});
        }
    }

    private void drawFlip(GuiGraphicsExtractor g) {
        int half = (cr - cl - 18) / 2;
        Ui.text(g, font, "Item", cl + 6, formTop + 5, 0xFFC4C8CE);
        Ui.text(g, font, "Amount", cl + 12 + half, formTop + 5, 0xFFC4C8CE);
        Ui.text(g, font, "Buy price (each)", cl + 6, formTop + 41, 0xFFC4C8CE);
        Ui.text(g, font, "Sell price (each)", cl + 12 + half, formTop + 41, 0xFFC4C8CE);
        Ui.text(g, font, "Picking an item fills in /orders and the cheapest /ah.", cl + 6, formTop + 76, 0xFF61656E);
        double q = num(qty), b = num(buy), s = num(sell);
        int y = formTop + 92;
        // The amount must be positive. A price of zero is accepted, but a box that doesn't parse
        // gives -1 and stops here.
        if (q <= 0 || b < 0 || s < 0) {
            Ui.text(g, font, "Fill in amount, buy and sell price.", cl + 6, y, 0xFF8A8F97);
            return;
        }
        double cost = b * q, gross = s * q, profit = gross - cost;
        // For example, buying at 100 and selling at 120 with an amount of 64 gives a cost of
        // 6,400, takings of 7,680, a profit of 1,280 and a margin of 20%. A zero cost shows 0%
        // instead of dividing by zero.
        double pct = cost > 0 ? profit / cost * 100 : 0;
        int third = (cr - cl - 8) / 3;
        statCard(g, cl, y, cl + third, y + 30, "You pay", null, full(cost), 0xFFEEF0F3);
        statCard(g, cl + third + 4, y, cl + third * 2 + 4, y + 30, "You get", null, full(gross), 0xFFEEF0F3);
        statCard(g, cl + third * 2 + 8, y, cr, y + 30, "Profit", null,
                Money.signed(profit) + "  " + Money.percent(pct),
                profit >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E);
        Ui.text(g, font, "Profit each: " + Money.signed(s - b), cl + 6, y + 38, 0xFFC4C8CE);
        var it = MarketData.item(picker.picked());
        // Shown only when the item has a basis above 1.
        if (it != null && it.basis() > 1)
            Ui.text(g, font, "Per x" + it.basis() + ": buy " + full(b * it.basis())
                    + ", sell " + full(s * it.basis()), cl + 6, y + 50, 0xFF8A8F97);
    }

    /** The picker's dropdown last, so it floats over the fields. */
    @Override
    protected void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Drawn after the content so the open dropdown sits over the price fields.
        if (picker != null) picker.render(g, font, mouseX, mouseY);
    }
}
