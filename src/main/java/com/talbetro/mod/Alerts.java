package com.talbetro.mod;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Watches price alerts against the latest market snapshot and tells you when one trips, via an
 * in-game toast, a sound, and a chat line. Polled off the client tick but gated on marketVersion()
 * so it only does real work when the market data actually updates, not once per tick. A fired
 * alert stays "hit" (via its hitAt) until re-armed, so it never spams.
 */
public final class Alerts {
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(6000L);
    // Last market version we checked against, so each feed update gates the work exactly once.
    private static long checkedVersion;

    private Alerts() {}

    /** The alert's side of the market right now (the /ah price or the /orders price). */
    public static double currentPrice(Alert a) {
        MarketItem m = MarketData.item(a.item);
        // An unknown item reports 0, which tick treats as "no price" and never fires on.
        if (m == null) return 0;
        return a.auction ? m.ahEach() : m.ordersEach();
    }

    /** Per client tick: if the feed just updated, check un-fired alerts and fire any that crossed. */
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        long v = MarketData.marketVersion();
        // Version 0 means no market data yet. A version equal to checkedVersion was already
        // handled, so the loop runs once per feed update.
        if (v == 0 || v == checkedVersion) return;
        // Recorded before the loop, so a version is never rechecked, even for alerts re-armed
        // afterwards.
        checkedVersion = v;

        boolean changed = false;
        for (Alert a : Settings.get().alerts) {
            if (a.hit()) continue;                      // already fired - wait for a re-arm
            double now = currentPrice(a);
            // Without this skip, a missing price of 0 would trip every "below" alert.
            if (now <= 0) continue;                     // no price known right now
            // Inclusive on both sides. A below-4.5m alert fires at exactly 4.5m.
            boolean hit = a.below ? now <= a.price : now >= a.price;
            if (hit) {
                a.hitAt = System.currentTimeMillis();
                a.hitPrice = now;
                changed = true;
                announce(mc, a, now);
            }
        }
        // One save per pass, and only when something fired.
        if (changed) Settings.save();
    }

    private static void announce(Minecraft mc, Alert a, double now) {
        // The hit is already stored by now. With overlays or alertHud off, the alert still goes
        // inert, just silently.
        if (!Settings.get().overlays || !Settings.get().alertHud) return;
        String item = ItemKeys.name(a.item);
        String where = a.auction ? "/ah" : "/orders";
        SystemToast.add(mc.gui.toastManager(), TOAST,
                Component.literal("Price alert: " + item),
                Component.literal(where + " is " + Money.format(now) + " each"));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1.6f, 0.9f));
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("[Donut Market] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(item + " hit " + Money.format(now) + " on " + where)
                            .withStyle(ChatFormatting.WHITE)));
        }
    }
}
