package com.talbetro.mod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Market panels drawn beside chest and shulker screens:
 *
 * <ul>
 *   <li>on listing menus — a summary of the hovered (or most common) listed item, with the
 *       page's verdict tiers;
 *   <li>on other containers — what the tracked contents would sell for to buy orders, plus
 *       their value on the auction house.
 * </ul>
 *
 * Panels are pure draw code; callers pass the screen and listing kind.
 */
public final class Panels {

	private Panels() {}

	/** Sell containers are recognised by their title. */
	public static boolean isSell(ContainerScreen screen) {
		// Titles are trimmed before the prefix check.
		return screen.getTitle().getString().trim().startsWith("Sell");
	}

	/** Container screens whose title mentions collecting — panels stay off them. */
	public static boolean isCollect(Screen screen) {
		if (!(screen instanceof ContainerScreen)) {
			return false;
		}
		final String title = screen.getTitle().getString().trim().toLowerCase(Locale.ROOT);
		return title.contains("collect");
	}

	/** Storage the player owns — panels show what everything's worth. */
	public static boolean isStorage(AbstractContainerScreen<?> screen) {
		// Listing menus are checked first so their panel is never replaced by the storage one.
		if (Listings.kindOf(screen) != null) {
			return false; // listing panel owns listing surfaces
		}
		if (screen instanceof ContainerScreen cs && (isSell(cs) || isCollect(cs))) {
			return false;
		}
		return screen instanceof ContainerScreen || screen instanceof ShulkerBoxScreen;
	}

	private static int containerRows(AbstractContainerMenu menu) {
		if (menu instanceof ChestMenu chest) {
			return chest.getRowCount();
		}
		if (menu instanceof ShulkerBoxMenu) {
			return 3;
		}
		return 0;
	}

	// Layout
	private static final int PREFERRED_W = 148;
	private static final int MIN_W = 108;

	// Colors
	private static final int BG = 0xE6161718;
	private static final int BORDER = 0xFF303134;
	private static final int TEXT = 0xFFEEF0F3;
	private static final int MUTED = 0xFF979CA3;
	private static final int GOLD = 0xFFF2C14E;
	private static final int GREEN = 0xFF4CE5B1;
	private static final int RED = 0xFFFF6B81;

	/** Last hovered tracked item + its stack size — survives the cursor leaving the grid so the
	 *  listing panel keeps explaining that item. */
	private static String lastHovered = "";
	private static int lastCount = 1;

	public static void draw(AbstractContainerScreen<?> screen, GuiGraphicsExtractor g, Listings.Kind kind, int mouseX, int mouseY) {
		if (!Settings.get().overlays || !Settings.get().panels) {
			return;
		}
		final AbstractContainerMenu menu = screen.getMenu();
		final int rows = containerRows(menu);
		if (rows <= 0) {
			return;
		}
		// Vanilla chest screens are 176 wide and 114 + 18 per row tall, centred on screen. A 3-row
		// chest is 168 tall and a 6-row one is 222.
		final int chestLeft = (screen.width - 176) / 2;
		final int chestTop = (screen.height - (114 + rows * 18)) / 2;

		// Layout: a full-width panel left of the chest, else right of it. When neither gap holds
		// one, shrink to fit on the wider side rather than vanish.
		final int gap = 6;
		// Room on each side keeps a 6px gap to the chest and a 4px screen margin. At width 480,
		// chestLeft is 152 and leftRoom is 142: too small for 148, but enough for the shrunk
		// layout.
		final int leftRoom = chestLeft - gap - 4;
		final int rightRoom = screen.width - 4 - (chestLeft + 176 + gap);
		int panelW;
		int x;
		if (leftRoom >= PREFERRED_W) {
			panelW = PREFERRED_W;
			x = chestLeft - panelW - gap;
		} else if (rightRoom >= PREFERRED_W) {
			panelW = PREFERRED_W;
			x = chestLeft + 176 + gap;
		} else if (leftRoom >= MIN_W || rightRoom >= MIN_W) {
			if (leftRoom >= rightRoom) {
				panelW = Math.min(PREFERRED_W, leftRoom);
				// A shrunk panel hugs the screen margin. Since panelW is at most leftRoom, its
				// right edge stays at least the gap away from the chest.
				x = 4;
			} else {
				panelW = Math.min(PREFERRED_W, rightRoom);
				x = screen.width - 4 - panelW;
			}
		} else {
			return; // no side can hold a panel
		}
		// Only the container's own rows are read. The player's inventory slots come after them in
		// the menu, and min() guards a menu with fewer slots.
		final int count = Math.min(rows * 9, menu.slots.size());
		List<ItemStack> stacks = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			stacks.add(menu.getSlot(i).getItem());
		}

		final Font font = screen.getFont();
		// The hovered slot decides what the listing panel explains. Outside the container the
		// last hovered item is kept; without one, the panel falls back to the grid's most
		// common listed item.
		String hovered = "";
		for (int i = 0; i < count; i++) {
			final int sx = chestLeft + menu.getSlot(i).x;
			final int sy = chestTop + menu.getSlot(i).y;
			// Slot positions are relative to the chest's corner, and each hit box is 16px square.
			if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) {
				final MarketItem m = ItemKeys.lookup(stacks.get(i));
				// only listed items
				if (m != null && Listings.listedPrice(stacks.get(i)) > 0) {
					hovered = m.key();
					// Kept at least 1 so listing amounts are never zero.
					lastCount = Math.max(1, stacks.get(i).getCount());
				}
			}
		}
		// An empty hover leaves lastHovered untouched, so moving off the grid keeps the previous
		// item.
		if (!hovered.isEmpty()) {
			lastHovered = hovered;
		}

		if (kind != null) {
			listingPanel(g, font, x, chestTop, panelW, kind, stacks, lastHovered);
		} else {
			// Shulkers must not say "Chest", and sell containers get their own caveat title.
			String title = "Chest · sold to orders";
			if (screen instanceof ShulkerBoxScreen) title = "Shulker · sold to orders";
			else if (isSell((ContainerScreen) screen)) title = "If sold to buy orders";
			sellPanel(g, font, x, chestTop, panelW, stacks, title);
		}
	}

	/** Market summary for the hovered or most common listed item, with this page's verdict tiers. */
	private static void listingPanel(GuiGraphicsExtractor g, Font font, int x, int y, int w,
			Listings.Kind kind, List<ItemStack> stacks, String hovered) {
		// score whatever the chest has that's tracked and listed; steer by the hovered item when
		// it's here — otherwise by the grid's most common listed item
		Map<String, Integer> votes = new HashMap<>();
		int lime = 0, green = 0, red = 0;
		for (ItemStack s : stacks) {
			final MarketItem item = ItemKeys.lookup(s);
			if (item == null || Listings.listedPrice(s) <= 0) {
				continue; // untracked or unlisted
			}
			votes.merge(item.key(), 1, Integer::sum);
			final Listings.Verdict v = Listings.judge(kind, s, item);
			if (v != null) {
				switch (v.tier()) {
					case LIME -> lime++;
					case GREEN -> green++;
					case RED -> red++;
				}
			}
		}
		// The hovered item wins only if it is listed on this page, so a stale lastHovered from
		// another screen is ignored. Otherwise the most common key wins, and ties go to whichever
		// key the HashMap yields first.
		final String key = votes.containsKey(hovered) ? hovered
				: votes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
		final MarketItem item = MarketData.item(key);
		if (item == null) {
			return;
		}
		// amounts follow the hovered listing's stack size
		final int amount = key.equals(hovered) ? lastCount : 1;
		final boolean extra = amount > 1;

		final boolean hasTiers = lime + green + red > 0;
		// The base height is 128, plus 26 for the listing block and 28 for the tier chips. With
		// both, it is 182.
		final int h = 128 + (extra ? 26 : 0) + (hasTiers ? 28 : 0);
		frame(g, x, y, w, h);
		int ty = y + 6;
		g.item(ItemKeys.stackFor(key), x + 6, ty - 2);
		g.text(font, fit(font, ItemKeys.name(key), w - 32), x + 26, ty + 3, TEXT, false);
		ty += 20;

		if (hasTiers) {
			g.text(font, "This page", x + 7, ty, MUTED);
			ty += 11;
			int cx = x + 7;
			cx = chip(g, font, cx, ty, "Lime " + lime, 0xFFB8FF3C);
			cx = chip(g, font, cx + 4, ty, "Green " + green, 0xFF3DDC84);
			chip(g, font, cx + 4, ty, "Red " + red, 0xFFFF3B4E);
			ty += 14;
		}

		// Per-item market rows: best order, cheapest AH and the spread between them.
		ty = row(g, font, x, ty, w, "Best order",
				item.orders() > 0 ? Money.format(item.ordersEach()) + " ea" : "-", GREEN);
		ty = row(g, font, x, ty, w, "Cheapest AH",
				item.ahLow() > 0 ? Money.format(item.ahEach()) + " ea" : "-", GOLD);
		// AH→orders spread: buying at the cheapest AH price and selling into the best order
		final double flip = item.flipEach();
		final double flipStack = flip * Math.max(1, item.basis());
		// Lime marks a spread worth at least 1,000,000 over one basis stack. For example, 20,000
		// per item times a basis of 64 is 1,280,000.
		final int flipColor = flipStack >= 1_000_000 ? 0xFFB8FF3C : (flip > 0 ? GREEN : RED);
		ty = row(g, font, x, ty, w, "AH → orders", flip == 0 ? "-" : Money.signed(flip), flipColor);
		if (item.basis() > 1 && flip != 0) {
			ty = row(g, font, x, ty, w, "Per x" + item.basis(), Money.signed(flipStack), flipColor);
		}

		if (extra) {
			ty += 4;
			g.text(font, "This listing, x" + amount, x + 7, ty, TEXT);
			ty += 11;
			final String both = (item.orders() > 0 ? Money.format(item.ordersEach() * amount) : "-")
					+ " / " + (item.ahLow() > 0 ? Money.format(item.ahEach() * amount) : "-");
			ty = row(g, font, x, ty, w, "Orders / AH", both, GOLD);
		}

		ty += 4;
		final double[] spark = item.spark();
		final double[] r = Chart.range(spark);
		if (r != null && spark.length > 1) {
			g.text(font, "/orders, 24h", x + 7, ty, MUTED);
			Chart.line(g, spark, r[0], r[1],
					x + 7, ty + 11, w - 14, (y + h - 6) - (ty + 11), spark[spark.length - 1] >= spark[0] ? GREEN : RED);
		}
	}

	/** Compact colored status chip. Returns the x after it. */
	private static int chip(GuiGraphicsExtractor g, Font font, int x, int y, String label, int color) {
		final int w = font.width(label) + 10;
		// Keeps the chip colour's RGB but forces alpha to 0xAA.
		g.fill(x, y - 1, x + w, y + 10, (color & 0x00FFFFFF) | 0xAA000000);
		g.text(font, label, x + 5, y, TEXT);
		return x + w;
	}

	/** Menu filler (glass panes, barriers, arrows, custom-named items) — not counted as untracked. */
	private static boolean filler(ItemStack s) {
		final String path = BuiltInRegistries.ITEM
				.getKey(s.getItem()).getPath();
		return path.endsWith("glass_pane") || path.equals("barrier") || path.equals("arrow")
				|| s.has(DataComponents.CUSTOM_NAME);
	}

	/** Tracked items sorted best-order-value first, with order and AH totals. */
	private static void sellPanel(GuiGraphicsExtractor g, Font font, int x, int y, int w, List<ItemStack> stacks, String title) {
		final Map<String, Long> totals = new LinkedHashMap<>();
		long untracked = 0;
		for (ItemStack raw : stacks) {
			if (raw.isEmpty()) {
				continue;
			}
			// each slot is valued through ContainerItems.valueStacks
			for (ItemStack s : ContainerItems.valueStacks(raw)) {
				if (s.isEmpty()) {
					continue;
				}
				final MarketItem item = ItemKeys.lookup(s);
				if (item == null) {
					if (!filler(s)) {
						// This counts items rather than slots, and filler is left out.
						untracked += s.getCount();
					}
					continue;
				}
				totals.merge(item.key(), (long) s.getCount(), Long::sum);
			}
		}
		if (totals.isEmpty() && untracked == 0) {
			return;
		}
		final List<Map.Entry<String, Long>> list = new ArrayList<>(totals.entrySet());
		// Sorted by total order value, highest first. Keys that MarketData doesn't know score 0
		// and sink.
		list.sort((a, b) -> Double.compare(value(b), value(a)));

		// Size the panel to its content; at most 6 item rows, the rest summed up as "+N more".
		final int rowH = 21;
		final int shown = Math.min(6, list.size());
		// The height is 46 plus 21 per row, plus 11 each for "+N more" and the untracked line.
		// Eight items with some untracked give 46 + 126 + 11 + 11 = 194.
		final int h = 46 + shown * rowH + (list.size() > shown ? 11 : 0) + (untracked > 0 ? 11 : 0);
		frame(g, x, y, w, h);
		int ty = y + 6;
		g.text(font, fit(font, title, w - 14), x + 7, ty, GOLD, false);
		ty += 14;

		double total = 0;
		double totalAh = 0;
		for (Map.Entry<String, Long> e : list) {
			final MarketItem item = MarketData.item(e.getKey());
			// Totals cover every tracked item, not just the six rows drawn.
			total += item.ordersEach() * e.getValue();
			totalAh += item.ahEach() * e.getValue();
		}

		for (int i = 0; i < shown; i++) {
			final Map.Entry<String, Long> e = list.get(i);
			final MarketItem item = MarketData.item(e.getKey());
			g.item(ItemKeys.stackFor(e.getKey()), x + 5, ty);
			g.text(font, fit(font, ItemKeys.name(e.getKey()), w - 32), x + 24, ty, TEXT, false);
			final String value = item.orders() > 0
					? Money.format(item.ordersEach() * e.getValue()) : "no orders";
			final int vw = font.width(value);
			String each = item.orders() > 0
					? "x" + count(e.getValue()) + " · " + Money.format(item.ordersEach()) + " ea"
					: "x" + count(e.getValue());
			if (font.width(each) > w - 35 - vw) {
				each = "x" + count(e.getValue()); // drop the per-item price when it would collide with the value
			}
			g.text(font, each, x + 24, ty + 9, MUTED);
			g.text(font, value, x + w - 7 - vw, ty + 9, item.orders() > 0 ? GREEN : MUTED, false);
			ty += rowH;
		}
		if (list.size() > shown) {
			g.text(font, "+" + (list.size() - shown) + " more", x + 7, ty, MUTED, false);
			ty += 11;
		}
		if (untracked > 0) {
			g.text(font, count(untracked) + (untracked == 1 ? " item" : " items") + " not tracked",
					x + 7, ty, MUTED, false);
			ty += 11;
		}

		g.fill(x + 6, ty + 1, x + w - 6, ty + 2, BORDER);
		ty += 6;
		g.text(font, "Total", x + 7, ty, TEXT);
		final String sum = Money.format(total);
		g.text(font, sum, x + w - 7 - font.width(sum), ty, GREEN, false);
		ty += 11;
		final String ah = "On /ah: " + Money.format(totalAh);
		g.text(font, ah, x + w - 7 - font.width(ah), ty, MUTED, false);
	}

	private static double value(Map.Entry<String, Long> e) {
		final MarketItem item = MarketData.item(e.getKey());
		return item == null ? 0 : item.ordersEach() * e.getValue();
	}

	private static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		g.fill(x, y, x + w, y + h, BORDER);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BG);
	}

	/** Muted label, value right-aligned in {@code color}; the label is cut to fit. */
	private static int row(GuiGraphicsExtractor g, Font font, int x, int y, int w, String label, String value, int color) {
		final int valueWidth = font.width(value);
		// The label gets what is left after the value and about 20px of padding.
		g.text(font, fit(font, label, w - 20 - valueWidth), x + 7, y, MUTED, false);
		g.text(font, value, x + w - 7 - valueWidth, y, color);
		return y + 11;
	}

	private static String fit(Font font, String text, int max) {
		if (font.width(text) <= max) {
			return text;
		}
		String cut = text;
		// The text is trimmed one char at a time until it fits with "...". At least one char
		// always stays, so a tiny max can still overflow.
		while (cut.length() > 1 && font.width(cut + "...") > max) {
			cut = cut.substring(0, cut.length() - 1);
		}
		return cut + "...";
	}

	/** Compact count: exact with grouping below 10K, then K and M. */
	private static String count(long n) {
		// Examples: 9,999 stays "9,999", 12,345 becomes "12.3K" and 2,500,000 becomes "2.5M".
		if (n >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
		if (n >= 10_000) return String.format(Locale.ROOT, "%.1fK", n / 1_000.0);
		return String.format(Locale.ROOT, "%,d", n);
	}
}
