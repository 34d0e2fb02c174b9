/*
 * Appends market price lines to an item's tooltip when the tooltips setting is on. A stack with
 * contents gets totals for everything inside it. Any other stack is looked up as a market item and
 * gets /orders, /ah, AH average and flip rows, plus a verdict line from Listings. Every value row
 * goes through row, which pairs a gray label with a colored value.
 */
package com.talbetro.mod;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class PriceTooltip {

    private PriceTooltip() {}

    /**
     * Adds lines to the given list in place. Each section starts with a blank line and a gold
     * "Donut Market" header, so nothing is added when the method returns before the header.
     */
    public static void append(ItemStack stack, Item.TooltipContext context, TooltipFlag flag, List<Component> lines) {
        if (!Settings.get().tooltips) {
            return;
        }

        // Containers take the totals path and return here, so a container never also gets the
        // single-item rows below.
        if (ContainerItems.hasContents(stack)) {
            double orders = ContainerItems.ordersTotal(stack);
            double ah = ContainerItems.ahTotal(stack);
            int n = ContainerItems.trackedCount(stack);
            lines.add(Component.empty());
            lines.add(Component.literal("Donut Market").withStyle(ChatFormatting.GOLD));
            // A total of zero or less is shown as dark gray text instead of a formatted amount.
            lines.add(row("Contents → /orders", orders > 0 ? Money.format(orders) : "no buy orders", orders > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            lines.add(row("Contents → /ah", ah > 0 ? Money.format(ah) : "nothing listed", ah > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY));
            if (n > 0) {
                lines.add(row("Tracked items", String.valueOf(n), ChatFormatting.GRAY));
            }
            return;
        }

        MarketItem item = ItemKeys.lookup(stack);
        // Stacks with no market entry get no lines at all, not even the header.
        if (item == null) {
            return;
        }
        lines.add(Component.empty());
        lines.add(Component.literal("Donut Market").withStyle(ChatFormatting.GOLD));
        int count = stack.getCount();
        // The basis is raised to at least 1 so that the median division below can never divide by
        // zero.
        int basis = Math.max(1, item.basis());
        // Piles and listing screens use the real count; a single item outside a listing uses
        // the per-stack toggle.
        int shownFor = count > 1 || Listings.currentKind() != null
                ? count
                : (Settings.get().perStack ? basis : 1);
        // Example: a stack of 16 gives " for x16". A single item outside a listing with perStack
        // off gives shownFor 1 and " each".
        String unit = shownFor > 1 ? " for x" + shownFor : " each";
        if (item.orders() > 0) {
            lines.add(row("/orders", Money.format(item.ordersEach() * shownFor) + unit, ChatFormatting.GREEN));
        } else {
            lines.add(row("/orders", "no buy orders", ChatFormatting.DARK_GRAY));
        }
        if (item.ahLow() > 0) {
            lines.add(row("/ah", Money.format(item.ahEach() * shownFor) + unit, ChatFormatting.YELLOW));
        } else {
            lines.add(row("/ah", "nothing listed", ChatFormatting.DARK_GRAY));
        }
        // The median is treated as a price per basis unit. It is divided by basis to get one item,
        // then multiplied by shownFor. For example, median 640, basis 64 and shownFor 16 gives
        // 160.
        double med = LeftoverAh.displayMedian(item);
        if (med > 0) {
            lines.add(row("AH Average", Money.format(med / basis * shownFor) + unit, ChatFormatting.LIGHT_PURPLE));
        }
        // The per-item breakdown appears only when the main rows are scaled above one item and buy
        // orders exist.
        if (shownFor > 1 && item.orders() > 0) {
            lines.add(row("Each", Money.format(item.ordersEach()) + " /orders, " + (item.ahLow() > 0 ? Money.format(item.ahEach()) + " /ah" : "no /ah"), ChatFormatting.GRAY));
        }
        // A zero flip is left out. Totals of 1,000,000 or more show bright green, other positive
        // totals dark green, and negative totals red.
        double flip = item.flipEach() * shownFor;
        if (flip != 0) {
            lines.add(row("Flip", Money.signed(flip) + unit,
                    flip >= 1_000_000 ? ChatFormatting.GREEN : flip > 0 ? ChatFormatting.DARK_GREEN : ChatFormatting.RED));
        }
        // The listing kind may be null outside a listing screen. A null verdict adds no line.
        Listings.Verdict verdict = Listings.judge(Listings.currentKind(), stack, item);
        if (verdict != null) {
            ChatFormatting color;
            switch (verdict.tier()) {
                case LIME -> color = ChatFormatting.GREEN;
                case GREEN -> color = ChatFormatting.DARK_GREEN;
                case RED -> color = ChatFormatting.RED;
                case GOLD -> color = ChatFormatting.GOLD;
                // Any tier not named above is drawn gray.
                default -> color = ChatFormatting.GRAY;
            }
            lines.add(Component.literal(verdict.text()).withStyle(color));
        }
    }

    /**
     * Puts one leading space before the label and two spaces between the label and the value.
     */
    private static Component row(String label, String value, ChatFormatting color) {
        MutableComponent line = Component.literal(" " + label + "  ").withStyle(ChatFormatting.GRAY);
        return line.append(Component.literal(value).withStyle(color));
    }
}
