package com.talbetro.mod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Watchlist alerts: when a watched item shows a bulk order wall that
 * was not there on the last poll, the biggest new one gets a toast, a
 * sound and a chat line. Polled every 12s. Silent when the overlays or
 * bulk alerts are off.
 */
public final class BulkAlerts {
    /* Toast id used for every bulk alert. */
    private static final SystemToast.SystemToastId TOAST =
            new SystemToast.SystemToastId(7000L);
    /** Walls seen last poll, per tracked item. */
    private static final Map<String, Set<String>> SEEN = new HashMap<>();
    /**
     * Shared by every tick. Starting at 0, the first qualifying tick polls at once.
     */
    private static long nextPoll;

    private BulkAlerts() {}

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        if (!Settings.get().overlays || !Settings.get().bulkAlertHud) return;
        List<String> watch = Settings.get().bulkWatch;
        if (watch == null || watch.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now < nextPoll) return;
        // Set before polling, so a watchlist pass runs at most once per 12 seconds whatever the
        // tick rate.
        nextPoll = now + 12_000;

        for (String id : watch) {
            if (id == null || id.isBlank()) continue;
            // Empty callback: freshly fetched walls are picked up on a
            // later poll. The "best" here is the biggest NEW wall, so a
            // wall already seen never re-announces itself.
            List<Bulk.Wall> walls = Bulk.now(id, () -> {});
            // An empty list leaves the baseline untouched, so unchanged walls that come back after
            // an empty poll are not announced.
            if (walls.isEmpty()) continue;
            Set<String> before = SEEN.computeIfAbsent(id, k -> new HashSet<>());
            Set<String> fresh = new HashSet<>();
            Bulk.Wall best = null;
            for (Bulk.Wall w : walls) {
                // Price is rounded to the cent and size to the whole unit, so a wall whose size
                // changes counts as new and can be announced again.
                String key = Math.round(w.price() * 100) + ":" + Math.round(w.amount());
                fresh.add(key);
                if (!before.contains(key) && (best == null || w.amount() > best.amount()))
                    best = w;
            }
            boolean first = before.isEmpty();
            before.clear();
            before.addAll(fresh);
            // First sight of an item seeds the baseline; only later
            // appearances announce a new bulk order.
            if (!first && best != null) announce(mc, id, best);
        }
    }

    private static void announce(Minecraft mc, String id, Bulk.Wall wall) {
        String name = ItemKeys.name(id);
        String line = Money.format(wall.price()) + " · "
                + Money.format(wall.amount()) + " size";
        SystemToast.add(mc.gui.toastManager(), TOAST,
                Component.literal("Bulk order: " + name),
                Component.literal(line));
        // UI sound with pitch 1.2 and volume 0.85.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.85f));
        if (mc.player != null) {
            mc.player.sendSystemMessage(
                    Component.literal("[Donut Market] ").withStyle(ChatFormatting.GOLD)
                            .append(Component.literal(name + " bulk at " + line).withStyle(ChatFormatting.WHITE)));
        }
    }
}
