/*
 * Lets the player type and send live chat without pausing the game, drawing the LiveChat log and a
 * status line above a one-line input box in the bottom-right corner. Pressing Enter with non-empty
 * trimmed text sets a sending flag and hands the text to LiveChat.send. When that future
 * completes, the result is applied back on the client thread: the flag clears, the returned string
 * becomes the status, and the box empties only when that string is empty. The status lives in
 * LiveChat, not on this screen, so removing the screen resets it.
 */
package com.talbetro.mod;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Live chat screen: a message box in the bottom-right corner with the
 * chat log above it. Enter sends.
 */
public class ChatScreen extends Screen {
    private EditBox box;
    /**
     * Set while a send is in flight, so a second Enter cannot start another send until the first
     * one's callback has run.
     */
    private boolean sending;

    public ChatScreen() {
        super(Component.literal("Live Chat"));
    }

    @Override
    protected void init() {
        int right = width - 4;
        int bottom = height - 4;
        // Right-aligned with a 4px margin and LiveChat.WIDTH wide, so the box lines up with the
        // log that LiveChat.draw puts at the same right edge.
        box = new EditBox(font, right - LiveChat.WIDTH, bottom - 16, LiveChat.WIDTH, 16, Component.literal("Message"));
        box.setMaxLength(200);
        box.setHint(Component.literal("Say something, Enter to send").withColor(0xFF878C94));
        addRenderableWidget(box);
        setInitialFocus(box);
    }

    /** Chat does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter sends; everything else goes to the box by default.
        if ((event.key() == 257 || event.key() == 335) && !sending) {
            String text = box.getValue().trim();
            if (!text.isEmpty()) {
                sending = true;
                LiveChat.status("Sending...");
                // The callback is passed through minecraft.execute before it touches the flag, the
                // status or the box; an empty error string counts as success.
                LiveChat.send(text).thenAccept(error -> minecraft.execute(() -> {
                    sending = false;
                    LiveChat.status(error);
                    if (error.isEmpty() && box != null) box.setValue("");
                }));
            }
            // Enter is consumed even when the trimmed text is empty, so it never reaches the
            // default handling.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // No wash: the world stays visible behind the chat.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // Layout works upward from 24px above the screen bottom. Example with height 240: bottom
        // is 216, the status is drawn at 207, and the messages then end at 204.
        int bottom = height - 24;
        String status = LiveChat.status();
        if (!status.isEmpty()) {
            // The grey colour depends on an exact match with the "Sending..." literal set in
            // keyPressed, so both strings must change together.
            g.text(font, status, width - 4 - LiveChat.WIDTH, bottom - 9,
                    status.equals("Sending...") ? 0xFF878C94 : 0xFFFF6B81, false);
            bottom -= 12;
        }
        // Messages fill from the bottom up.
        LiveChat.draw(g, font, width - 4, bottom, 14, true);
        String who = LiveChat.signedIn()
                ? "as " + Settings.get().portfolio.trim()
                : "Login to your portfolio in Investments (M). " + TalbeTroMod.chatKeyName() + " closes chat";
        g.text(font, who, width - 4 - font.width(who), height - 30,
                LiveChat.signedIn() ? 0xFF878C94 : 0xFFF2C14E, false);
    }

    @Override
    public void removed() {
        // Clears the shared status so an old error or "Sending..." is not shown the next time chat
        // opens.
        LiveChat.status("");
        super.removed();
    }
}
