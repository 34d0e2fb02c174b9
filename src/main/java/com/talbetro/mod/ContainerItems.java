package com.talbetro.mod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Items that hold other items, such as shulker boxes.
 *
 * The contents are what matter: a filled container is valued by what
 * is inside it, not just by its shell.
 */
public final class ContainerItems {
    private ContainerItems() {}

    /** True when the stack carries non-empty contents worth valuing. */
    public static boolean hasContents(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        ItemContainerContents c = stack.get(DataComponents.CONTAINER);
        // Only non-empty slots count, so a container whose slots are all empty has no contents.
        return c != null && c.nonEmptyItemCopyStream().findAny().isPresent();
    }

    /**
     * Every item the stack should be valued as: the contents plus the
     * container itself, or just the stack when it holds nothing.
     */
    public static List<ItemStack> valueStacks(ItemStack stack) {
        List<ItemStack> out = new ArrayList<>();
        if (stack == null || stack.isEmpty()) return out;
        ItemContainerContents c = stack.get(DataComponents.CONTAINER);
        if (c != null) {
            List<ItemStack> inner = c.nonEmptyItemCopyStream().toList();
            if (!inner.isEmpty()) {
                out.addAll(inner);
                // The shell itself as one more line, valued on its own.
                out.add(new ItemStack(stack.getItem(), Math.max(1, stack.getCount())));
                return out;
            }
        }
        // An empty-content or plain stack is valued as itself; the same instance is returned.
        out.add(stack);
        return out;
    }

    /** Buy-order value of everything in the stack, shell included. */
    public static double ordersTotal(ItemStack stack) {
        double sum = 0.0;
        for (ItemStack s : valueStacks(stack)) {
            MarketItem it = ItemKeys.lookup(s);
            // Items without orders add nothing rather than failing; e.g. 3 items at 2.5 each add
            // 7.5.
            if (it != null && it.orders() > 0) sum += it.ordersEach() * s.getCount();
        }
        return sum;
    }

    /** Lowest auction-house value of everything in the stack, shell included. */
    public static double ahTotal(ItemStack stack) {
        double sum = 0.0;
        for (ItemStack s : valueStacks(stack)) {
            MarketItem it = ItemKeys.lookup(s);
            if (it != null && it.ahLow() > 0) sum += it.ahEach() * s.getCount();
        }
        return sum;
    }

    /** How many of this stack's items the market actually recognized. */
    public static int trackedCount(ItemStack stack) {
        int n = 0;
        // Counts items, not entries: a box of 64 known items plus a known shell gives 65.
        for (ItemStack s : valueStacks(stack)) if (ItemKeys.lookup(s) != null) n += s.getCount();
        return n;
    }
}
