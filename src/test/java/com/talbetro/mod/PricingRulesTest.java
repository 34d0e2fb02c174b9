package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** The verdicts on listings and the Investments pricing modes. */
class PricingRulesTest extends Game {
    /** An item with no live rows, so its AH average is the stored one. */
    private static MarketItem item(int basis, double orders, double ahLow, double usualAh) {
        // The key rule_item is used only in this test, so no posted rows change what is passed
        // here.
        return new MarketItem("rule_item", basis, orders, ahLow, ahLow, orders, usualAh, 0, 0,
                new double[0], new double[0], 0);
    }

    private static ItemStack listed(int count, String... lore) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("diamond")), count);
        // Listings reads the price and amount from the lore text, so each line is stored as a
        // literal component.
        stack.set(DataComponents.LORE, new ItemLore(List.of(lore).stream().map(l -> (Component) Component.literal(l)).toList()));
        return stack;
    }

    private static Listings.Tier tier(Listings.Kind kind, ItemStack stack, MarketItem item) {
        Listings.Verdict v = Listings.judge(kind, stack, item);
        return v == null ? null : v.tier();
    }

    @Test
    void auctionVerdicts() {
        Listings.Kind ah = Listings.Kind.AUCTION;
        // Under what /orders pays by 100K or more: a snipe.
        assertEquals(Listings.Tier.LIME, tier(ah, listed(1, "Price: $1M"), item(1, 1_200_000, 1_500_000, 1_500_000)));
        // 15% or more under the usual /ah, 50K or more, and not above /orders: under usual.
        assertEquals(Listings.Tier.LIME, tier(ah, listed(1, "Price: $800K"), item(1, 850_000, 800_000, 1_000_000)));
        // $88K is 12% under the usual $100K, short of the 15% that makes it lime.
        assertEquals(Listings.Tier.GREEN, tier(ah, listed(1, "Price: $88K"), item(1, 50_000, 88_000, 100_000)));
        // $130K is 30% over the usual $100K.
        assertEquals(Listings.Tier.RED, tier(ah, listed(1, "Price: $130K"), item(1, 50_000, 100_000, 100_000)));
        // $95K is only 4K under the 99K /orders, short of the 100K snipe margin, and 5% under the
        // usual /ah.
        assertEquals(Listings.Tier.GOLD, tier(ah, listed(1, "Price: $95K"), item(1, 99_000, 95_000, 100_000)));
        // A price equal to the usual /ah gets no colour.
        assertEquals(Listings.Tier.NONE, tier(ah, listed(1, "Price: $100K"), item(1, 50_000, 100_000, 100_000)));
        // Far under a huge /ah price: likely another item behind the icon, so no call.
        assertNull(Listings.judge(ah, listed(1, "Price: $10"), item(1, 0, 1_000_000, 1_000_000)));
        // No price in the lore, no verdict; the price counts for the whole stack.
        assertNull(Listings.judge(ah, listed(1, "Seller: Steve"), item(1, 1_000, 1_000, 1_000)));
        // $128K for 64 items gives 2,000 each.
        assertEquals(2_000, Listings.judge(ah, listed(64, "Price: $128K"), item(64, 100_000, 130_000, 130_000)).unitPrice());
    }

    @Test
    void orderVerdictsAndAmounts() {
        Listings.Kind orders = Listings.Kind.ORDERS;
        // A quote 100K a stack over the cheapest /ah is a profit.
        assertEquals(Listings.Tier.LIME, tier(orders, listed(1, "$3K each"), item(64, 0, 64_000, 64_000)));
        // $1.1K is 10% over the 1K /ah low.
        assertEquals(Listings.Tier.GREEN, tier(orders, listed(1, "$1.1K each"), item(1, 0, 1_000, 1_000)));
        // $850 is 15% under the 1K /ah low.
        assertEquals(Listings.Tier.RED, tier(orders, listed(1, "$850 each"), item(1, 0, 1_000, 1_000)));
        // Without /ah the usual /orders decides.
        assertEquals(Listings.Tier.RED, tier(orders, listed(1, "$700 each"), item(1, 1_000, 0, 0)));
        // A quote equal to the usual /orders gets no colour.
        assertEquals(Listings.Tier.NONE, tier(orders, listed(1, "$1,000 each"), item(1, 1_000, 0, 0)));
        // T scales by 10^12, and the Price line is read, not the later dollar amount.
        assertEquals(1_500_000_000_000D, Listings.listedPrice(listed(1, "Price: $1.5T", "was $2K")));
        // The amount is the 200K total, not the 70K delivered.
        assertEquals(200_000, Listings.listedAmount(listed(1, "70K/200K Delivered")));
        // With no amount in the lore, the stack count is the amount.
        assertEquals(5, Listings.listedAmount(listed(5, "$1K each")));
    }

    @Test
    void investmentValueModes() {
        Position p = new Position("rule1", "gunpowder", 30_000, 2, "x1", 0, 40_000, 1, 10_000, true, 0, 0, 0, false);
        Settings.Values s = Settings.get();
        int mode = s.investmentValueMode;
        // Settings are shared by the game, so the mode and custom price are put back even when an
        // assert fails.
        try {
            s.investmentValueMode = 0; // /orders: the service's price, on what the orders fill
            assertEquals(40_000, InvValue.price(p));
            assertEquals(10_000, InvValue.profit(p));
            s.investmentValueMode = 1; // AH Average, else the AH low
            assertEquals(LeftoverAh.displayMedian(MarketData.item("gunpowder")), InvValue.price(p));
            assertTrue(InvValue.priced(p));
            s.investmentValueMode = 2; // your price per item, for the whole quantity
            assertEquals("Your price", InvValue.modeLabel());
            assertTrue(!InvValue.priced(p));
            s.investmentCustomPx.put("rule1", 500.0);
            // 500 an item times 64 gives 32,000.
            assertEquals(500 * 64, InvValue.price(p));
            // 32,000 less the 30,000 entry, times 2.
            assertEquals((32_000 - 30_000) * 2, InvValue.profit(p));
            // A mode number with no meaning of its own counts as /orders.
            s.investmentValueMode = 7;
            assertTrue(InvValue.ordersMode());
        } finally {
            s.investmentValueMode = mode;
            s.investmentCustomPx.remove("rule1");
        }
    }
}
