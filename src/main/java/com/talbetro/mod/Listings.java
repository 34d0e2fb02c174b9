package com.talbetro.mod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Judge a /auction or /orders listing against market data.
 * AUCTION: listing price vs /orders and vs /ah.
 * ORDERS: quote price vs cheapest /ah and usual /orders.
 */
public final class Listings {
    // Donut uses $ with commas, decimals, K/M/B/T.
    private static final Pattern PRICE = Pattern.compile(
            "\\$\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([KMBT])?",
            Pattern.CASE_INSENSITIVE);

    // The delivered progress line, for example 70K/200K Delivered.
    private static final Pattern DELIVERED = Pattern.compile(
            "([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([KMB])?\\s*/\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([KMB])?\\s+Delivered",
            Pattern.CASE_INSENSITIVE);

    public enum Kind {AUCTION, ORDERS}

    /**
     * Emphasis tier derived from a {@link Verdict}'s color. Drives the alpha of
     * the slot overlays.
     */
    public enum Tier {NONE, LIME, GREEN, RED, GOLD}

	/**
	 * @param unitPrice $ per item implied by the listing
	 */
	public record Verdict(int color, String text, double unitPrice) {
        /** The alpha {@link Tier} this verdict's border encodes. */
        public Tier tier() {
            // Only RGB is compared, so alpha is ignored; these literals must match the colors
            // judge returns or the tier falls to NONE.
            int c = color & 0xFFFFFF;
            if (c == 0xB8FF3C) return Tier.LIME;                  // LIME
            if (c == 0x3DDC84) return Tier.GREEN;                 // GREEN
            if (c == 0xFF3B4E) return Tier.RED;                   // RED
            if (c == 0xF2C14E) return Tier.GOLD;                  // GOLD
            return Tier.NONE;
        }
    }

    private Listings() {
    }

    public static Kind kindOf(Screen screen) {
        if (!(screen instanceof ContainerScreen)) return null;
        String title = screen.getTitle().getString().trim();
        // Screens are told apart by title prefix alone; a renamed title makes kindOf return null.
        if (title.startsWith("Auction")) return Kind.AUCTION;
        if (title.startsWith("Orders")) {
            // Orders collection screens are excluded here; ListingHighlights detects them
            // separately as collect panels.
            if (title.toLowerCase(Locale.ROOT).contains("collect")) return null;
            return Kind.ORDERS;
        }
        return null;
    }

    public static Kind currentKind() {
        return kindOf(Minecraft.getInstance().gui.screen());
    }

    /** Highest price shown in the stack's lore, as a plain number. */
    public static double listedPrice(ItemStack stack) {
        // No lore or no $ amount yields 0, which judge treats as no listing.
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) return 0;
        double best = 0;
        for (Component line : lore.lines()) {
            Matcher m = PRICE.matcher(line.getString());
            // Every amount on every lore line is checked and the largest kept, so a smaller fee or
            // unit price never wins.
            while (m.find()) {
                double value = parse(m.group(1), m.group(2));
                if (value > best) best = value;
            }
        }
        return best;
    }

    /** The total from the delivered line, else the stack count. */
    public static int listedAmount(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null)
            for (Component line : lore.lines()) {
                Matcher m = DELIVERED.matcher(line.getString());
                if (m.find()) {
                    // For "70K/200K Delivered" this returns the total, 200000, not what is left.
                    int wanted = (int) Math.round(parse(m.group(3), m.group(4)));
                    if (wanted > 0) return wanted;
                    int delivered = (int) Math.round(parse(m.group(1), m.group(2)));
                    int remaining = Math.max(0, wanted - delivered);
                    if (remaining > 0) return remaining;
                }
            }
        // Never below 1, so callers can divide by it.
        return Math.max(1, stack.getCount());
    }

    public static Verdict judge(Kind kind, ItemStack stack, MarketItem market) {
        // A null result means nothing to show; a Verdict with color 0 means text only, no slot
        // overlay.
        if (kind == null || market == null) return null;
        double listed = listedPrice(stack);
        if (listed <= 0) return null;
        int count = Math.max(1, stack.getCount());
        int basis = Math.max(1, market.basis());
        String forWhat = count > 1 ? " for x" + count : "";
        // Market prices are per basis quantity; a 16-item listing against a basis of 64 gives
        // 0.25.
        double qtyFactor = (double) count / basis;

        if (kind == Kind.AUCTION) {
            double listedEach = listed / count;
            double ordersStack = MarketData.cleanOrders(market);
            // Price of reselling this listed whole-stack quantity on /orders.
            double ordersAll = ordersStack > 0 ? ordersStack * qtyFactor : 0;
            // The cheapest bin price for this whole stack/quantity.
            double ahStack = market.ahLow() > 0 ? market.ahLow() * qtyFactor : 0;
            // Guard: if /ah lists it huge and this is far below, it's probably
            // the wrong item behind the same icon. Suppress instead of guess.
            if (ahStack > 1e3 && listed < ahStack * 1e-4) return null;
            // Positive only when /orders would pay more for this quantity than the listing asks.
            double orderUpside = ordersAll > 0 ? ordersAll - listed : 0;

            // 1. Profit-now: listing under /orders buy demand.
            if (orderUpside >= 100_000 && listed < ordersAll)
                return new Verdict(0xFFB8FF3C, "Snipe → /orders " + Money.format(ordersAll) + forWhat
						+ " (" + Money.signed(orderUpside) + ")", listedEach);

            // 2. Value vs /ah bins, scaled to this quantity.
            double ahRefStack = usualAhStack(market);
            double ahRef = ahRefStack > 0 ? ahRefStack * qtyFactor : 0;
            if (ahRef > 0) {
                double under = ahRef - listed;
                // Negative means below usual; 85K listed against a 100K reference is -15%, yet the
                // 15K saving misses the 50K lime floor.
                double pct = (listed - ahRef) / ahRef * 100.0;
                String vs = Money.percent(pct) + " vs usual /ah (" + Money.format(ahRef) + forWhat + ")";
                // Safety: if /orders is below listed, this is not actually a good
                // flip. Keep showing fairness, but do not mark it under usual.
                boolean ordersBelowListed = ordersAll > 0 && listed > ordersAll;
                // Not above the outlier floor, or this is likely a wrong-item
                // skin/dupe representative, not a real bargain.
                boolean honestFloor = ahStack <= 0 || listed <= ahStack * 1.02;
                // Checks run from strongest to weakest; the lime and green calls also require the
                // price not to sit above the cheapest bin by more than 2%.
                if (pct <= -15 && under >= 50_000 && !ordersBelowListed && honestFloor)
                    return new Verdict(0xFFB8FF3C, vs + " · under usual", listedEach);
                // Clearly below normal. Useful list-time check, not enough alone.
                if (pct <= -10 && honestFloor) return new Verdict(0xFF3DDC84, vs, listedEach);
                if (pct >= 25) return new Verdict(0xFFFF3B4E, vs, listedEach);
                if (orderUpside > 0)
                    return new Verdict(0xFFF2C14E, "Small flip: /orders pays "
                            + Money.format(ordersAll) + forWhat + " (" + Money.signed(orderUpside) + ")", listedEach);
                // Color 0 skips the slot overlay in ListingHighlights while the comparison text is
                // still returned.
                return new Verdict(0x000000, vs, listedEach); // 0x000000 = neutral, draw nothing
            }

            // 3. No /ah / low history: fall back to orders-only call.
            if (ordersAll > 0 && orderUpside > 0)
                return new Verdict(0xFFF2C14E, "Small flip: /orders pays "
						+ Money.format(ordersAll) + forWhat + " (" + Money.signed(orderUpside) + ")", listedEach);
            return null;
        }

        // --- Immediate /orders quotes and content listings. ---
        double unit = listed;
        // On orders screens the listed amount is taken as a per-item price and is not divided by
        // the stack count.
        double ahEach = market.ahEach(); // cheapest comparable BIN per item.
        double orderEach = market.usualOrdersEach(); // usual /orders demand anchor.
        String per = basis > 1
                ? " (" + Money.format(unit * basis) + " per x" + basis + ")" : "";
        if (ahEach > 0) {
            // Profit is scaled to the market basis: a 1,200 quote over a 1,000 bin with basis 64
            // gives 12,800.
            double profitPerStack = (unit - ahEach) * basis;
            double pct = (unit - ahEach) / ahEach * 100.0;
            String vs = Money.percent(pct) + " vs cheapest /ah" + per;
            if (profitPerStack >= 100_000 && unit > ahEach)
                return new Verdict(0xFFB8FF3C, vs + " · " + Money.signed(profitPerStack) + " profit", unit);
            if (pct >= 10) return new Verdict(0xFF3DDC84, vs, unit);
            if (pct <= -10) return new Verdict(0xFFFF3B4E, vs, unit);
        }
        // Reached when there is no /ah price or its gap stayed within ±10% without a lime call.
        if (orderEach > 0) {
            double pct = (unit - orderEach) / orderEach * 100.0;
            String vs = Money.percent(pct) + " vs usual /orders" + per;
            if (pct >= 10) return new Verdict(0xFF3DDC84, vs, unit);
            if (pct <= -20) return new Verdict(0xFFFF3B4E, vs, unit);
            // An orders reference always yields a verdict; within the band it is neutral.
            return new Verdict(0x000000, vs, unit);
        }
        return null;
    }

    /** Usual whole-stack /ah price, falling back to the median or lowest bin. */
    private static double usualAhStack(MarketItem mi) {
        // Falls back through usual, then median, then low bin; 0 when none are known.
        double usual = mi.usualAh();
        double low = mi.ahLow();
        double median = LeftoverAh.displayMedian(mi);
        // Wrong items behind the same icon create huge usual/low spreads.
        // Prefer the median when it is close to the low bin, else the low bin.
        if (usual > 0 && low > 0 && usual > low * 2.5) {
            // With low 100K and usual 400K, a median of 200K is within 2.5x and is used; a median
            // of 300K is not, so 100K is used.
            if (median > 0 && median <= low * 2.5) return median;
            return low;
        }
        if (usual > 0) return usual;
        if (median > 0) return median;
        return low;
    }

    private static double parse(String number, String suffix) {
        double value;
        try {
            // Commas are stripped before parsing; text that still fails gives 0, which callers
            // treat as no price.
            value = Double.parseDouble(number.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
        if (suffix == null || suffix.isEmpty()) return value;
        switch (suffix.toUpperCase(Locale.ROOT)) {
            case "K":
                value *= 1_000;
                break;
            case "M":
                value *= 1_000_000;
                break;
            case "B":
                value *= 1_000_000_000;
                break;
            case "T":
                // A double literal is needed here because a trillion does not fit in an int;
                // "1,234.5K" gives 1,234,500.
                value *= 1_000_000_000_000d;
                break;
            default:
                break;
        }
        return value;
    }
}
