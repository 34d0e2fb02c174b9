/*
 * Asks a yes/no question on a non-pausing screen of its own and runs one of two callbacks once the
 * player answers. ask does nothing while a question is already showing. If a container screen is
 * open, it closes the container and shows the question in a later mc.execute task, checking again
 * at that point. The Yes and No buttons and the key handled in keyPressed all go through choose,
 * which runs at most once per screen. dismiss then closes the screen, grabs the mouse again when
 * no screen is left, and queues the chosen callback with mc.execute. clear closes the question
 * without running either callback.
 */
package com.talbetro.mod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A yes/no question over the game instead of in chat.
 *
 * Asks on a small screen of its own that does not pause the game.
 */
public final class ConfirmPrompt {
    private ConfirmPrompt() {}

    /** True while a question is waiting on you. */
    public static boolean open() {
        return Minecraft.getInstance().gui.screen() instanceof Ask;
    }

    public static void ask(String heading, String body, Runnable yes, Runnable no) {
        Minecraft mc = Minecraft.getInstance();
        // At most one question at a time: a second ask made while one is showing is dropped, and
        // its callbacks never run.
        if (open()) return;
        Runnable show = () -> {
            // Checked again inside the task because the deferred run can come after another Ask
            // has already been shown.
            if (!(mc.gui.screen() instanceof Ask)) {
                mc.gui.setScreen(new Ask(heading, body, yes, no));
            }
        };
        // With a container open, close it first and show the question
        // on the next tick.
        if (mc.gui.screen() instanceof AbstractContainerScreen && mc.player != null) {
            mc.player.closeContainer();
            mc.execute(show);
        } else {
            show.run();
        }
    }

    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        // Passes null, so neither yes nor no runs when a question is cleared this way.
        if (mc.gui.screen() instanceof Ask) dismiss(mc, null);
    }

    private static void dismiss(Minecraft mc, Runnable after) {
        mc.gui.setScreen(null);
        // The mouse is grabbed again only if no screen is showing after the close and the mouse is
        // not already grabbed.
        if (mc.gui.screen() == null && mc.mouseHandler != null && !mc.mouseHandler.isMouseGrabbed()) {
            mc.mouseHandler.grabMouse();
        }
        // The answer is queued rather than called directly, so it runs after the close and outside
        // the button or key handler that triggered it.
        if (after != null) mc.execute(after);
    }

    private static final class Ask extends Screen {
        private final String heading;
        private final String body;
        private final Runnable yes, no;
        // One dismissal only, so an answer is never given twice.
        private boolean closing;

        private Ask(String heading, String body, Runnable yes, Runnable no) {
            // A null heading still gives the screen a title, "Confirm", but the drawn heading is
            // then empty.
            super(Component.literal(heading == null ? "Confirm" : heading));
            this.heading = heading == null ? "" : heading;
            this.body = body == null ? "" : body;
            this.yes = yes;
            this.no = no;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        private void choose(Runnable action) {
            // The first answer sets closing; any later click or key press on this screen returns
            // here and does nothing.
            if (closing) return;
            closing = true;
            dismiss(minecraft, action);
        }

        @Override
        protected void init() {
            int cx = width / 2;
            int cy = height / 2;
            // Two 54px buttons with a 12px gap between them, centred under the text: Yes spans
            // cx-60 to cx-6 and No spans cx+6 to cx+60, from 18px below the centre.
            addRenderableWidget(Button.builder(Component.literal("Yes"), b -> choose(yes))
                    .bounds(cx - 60, cy + 18, 54, 18).build());
            addRenderableWidget(Button.builder(Component.literal("No"), b -> choose(no))
                    .bounds(cx + 6, cy + 18, 54, 18).build());
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            // A plain dim wash instead of the vanilla blur.
            g.fill(0, 0, width, height, 0x88000000);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            // The background and panel are drawn before super, so the buttons render on top of the
            // panel.
            extractBackground(g, mouseX, mouseY, delta);
            // The panel is at most 300px wide and shrinks to keep 12px clear on each side. Example
            // with width 200: w is 176 and x1 is 12. Its 78px height reaches 39px below the
            // centre, which covers the buttons ending at cy+36.
            int w = Math.min(300, width - 24);
            int h = 78;
            int x1 = (width - w) / 2;
            int y1 = height / 2 - h / 2;
            int x2 = x1 + w, y2 = y1 + h;
            g.fill(x1, y1, x2, y2, 0xF0161718);
            g.fill(x1, y1, x2, y1 + 1, 0xFF26282B);
            g.fill(x1, y2 - 1, x2, y2, 0xFF26282B);
            g.fill(x1, y1, x1 + 1, y2, 0xFF26282B);
            g.fill(x2 - 1, y1, x2, y2, 0xFF26282B);
            // The heading and body are each one line, clipped to the panel width minus 8px padding
            // on each side.
            Ui.text(g, font, Ui.clip(font, heading, w - 16), x1 + 8, y1 + 10, 0xFFF2C14E);
            Ui.text(g, font, Ui.clip(font, body, w - 16), x1 + 8, y1 + 26, 0xFFEEF0F3);
            super.extractRenderState(g, mouseX, mouseY, delta);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Esc answers no.
            if (event.key() == 256) {
                // Uses the same path as the No button, so closing with this key counts as
                // answering no.
                choose(no);
                return true;
            }
            return super.keyPressed(event);
        }
    }
}
