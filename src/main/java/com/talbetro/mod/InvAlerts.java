package com.talbetro.mod;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Profit alerts on positions ("Notify at" on the Investments page). Each fires once when the
 * position's profit in the current pricing mode reaches its value: a toast, a sound and a chat
 * line as Alerts does, then stays quiet until set again.
 */
public final class InvAlerts {
    /**
     * One id shared by every profit toast.
     */
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(8000L);

    private InvAlerts() {}

    /** The armed alert on a position, or null. */
    public static InvAlert openFor(String positionId) {
        // Only armed alerts count. A fired alert stays in the list with hitAt set, so describe can
        // still show it.
        for (InvAlert a : Settings.get().invAlerts) if (a.id.equals(positionId) && a.hitAt == 0) return a;
        return null;
    }

    public static void setProfit(Position p, double value) {
        // Removing first keeps at most one alert per position, and setting a value again re-arms a
        // fired one.
        Settings.get().invAlerts.removeIf(a -> a.id.equals(p.id()));
        Settings.get().invAlerts.add(new InvAlert(p.id(), p.item(), value));
        Settings.save();
    }

    public static void clear(Position p) {
        // Saves only when an alert was actually removed.
        if (Settings.get().invAlerts.removeIf(a -> a.id.equals(p.id()))) Settings.save();
    }

    public static String buttonLabel(Position p) {
        // A fired alert also shows "Notify", because openFor skips alerts with hitAt set.
        return p != null && openFor(p.id()) != null ? "Notify off" : "Notify";
    }

    /** The subtitle for a position with an alert; "" without one. */
    public static String describe(Position p) {
        // Looks at fired alerts too. The first alert with this position's id decides the subtitle.
        for (InvAlert a : Settings.get().invAlerts) {
            if (!a.id.equals(p.id())) continue;
            return a.hitAt == 0 ? "Notifies at " + Money.signed(a.value) + " profit"
                    : "Reached " + Money.signed(a.hitProfit) + " profit";
        }
        return "";
    }

    /** Per client tick: fire every armed alert whose position's profit reached its value. */
    public static void tick(Minecraft mc) {
        // Does nothing before joining a world or while no alert exists.
        if (mc.player == null || Settings.get().invAlerts.isEmpty()) return;
        boolean changed = false;
        for (Position p : MarketData.positions()) {
            InvAlert a = openFor(p.id());
            // A position without a price is skipped and stays armed until it has one.
            if (a == null || !InvValue.priced(p)) continue;
            double profit = InvValue.profit(p);
            // Fires when the profit equals the value as well as above it.
            if (profit < a.value) continue;
            // A nonzero hitAt disarms the alert, so later ticks pass over it.
            a.hitAt = System.currentTimeMillis();
            a.hitProfit = profit;
            changed = true;
            announce(mc, p, profit);
        }
        // Saves once per tick, however many alerts fired.
        if (changed) Settings.save();
    }

    private static void announce(Minecraft mc, Position p, double profit) {
        // The alert is already marked hit at this point, so with these HUDs off it never announces
        // later.
        if (!Settings.get().overlays || !Settings.get().alertHud) return;
        String item = ItemKeys.name(p.item());
        SystemToast.add(mc.gui.toastManager(), TOAST,
                Component.literal("Profit alert: " + item),
                Component.literal("Profit is " + Money.signed(profit)));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1.6f, 0.9f));
        mc.player.sendSystemMessage(Component.literal("[Donut Market] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(item + " profit reached " + Money.signed(profit))
                        .withStyle(ChatFormatting.WHITE)));
    }
}
