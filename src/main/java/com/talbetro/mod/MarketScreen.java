package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Browse /orders and AH prices: items on the left, detailed chart + stats on the right. */
public class MarketScreen extends Dashboard {
	/**
	 * The declaration order is the order the sort button cycles through.
	 */
	private enum Sort {
		FLIP("Flip"), GAIN("7d %"), VOLUME("Volume"), PRICE("Price"), NAME("A-Z");

		private final String label;

		Sort(String label) {
			this.label = label;
		}
	}

	record Row(MarketItem item, String name, ItemStack icon) {}

	/**
	 * at is the wall-clock ms when the history arrived, used for the freshness check.
	 */
	private record Loaded(long at, MarketData.History history) {}

	private static final int ROW = 26;
	private static final long AH_CARRY_MS = 2_400_000L;

	static final String[] RANGE_LABELS = {"1H", "6H", "24H", "7D", "30D"};
	static final int[] RANGE_HOURS = {1, 6, 24, 24 * 7, 24 * 30};
	private static final Map<String, Loaded> HISTORY = new HashMap<>();
	private static Sort sort = Sort.FLIP;
	private static String query = "";
	private static String selected = "";

	static String selected() {
		return selected;
	}

	/** Open the market centred on this item. */
	public static void select(String key) {
		// Null is stored as "", so selected is never null.
		selected = key == null ? "" : key;
	}

	private final List<Row> rows = new ArrayList<>();
	private final PriceChart chart = new PriceChart();

	private EditBox search;
	private double scroll;
	private long builtFor = -1;
	private long builtRange = -1;
	private String chartFor = "";
	private boolean loading;
	private int request;
	private long swingsSeen;
	// Layout, set in build().
	private int listTop, bodyTop, searchW, statusX, mid, panelX1, panelY1, panelX2, panelY2;
	private int chartTop, chartBottom, statsY, statRows, filterLabelX;
	private boolean twoRows;

	public MarketScreen() {
		super("Donut Market");
	}

	@Override
	protected Page page() {
		return Page.MARKET;
	}

	@Override
	protected void build() {
		int avail = cr - cl;
		// sort, stack, volatility, range.
		int[] widths = {64, 46, 64, 72};
		final int full = 144 + 114;
		// The toolbar always wraps onto a second row under the search box.
		twoRows = true;

		int bx, by;

		if (twoRows) {
			searchW = avail - 46; // Search takes the row, buttons wrap below.
			int gap = 4;
			// Four buttons share the row with three 4 px gaps, and the last one absorbs the
			// rounding. Width 301 gives 72, 72, 72 and 73.
			int tw = (avail - gap * 3) / 4;
			for (int i = 0; i < 4; i++) {
				widths[i] = tw;
			}
			widths[3] = avail - (tw + gap) * 3;

			bx = cl;
			by = ct + 19;
		} else {
			searchW = Math.max(90, Math.min(170, avail - full - 44));
			bx = cl + searchW + 4;
			by = ct - 1;
		}

		statusX = twoRows ? cr : bx + full - 4;

		search = new EditBox(this.font, cl + 5, ct + 4, searchW - 10, 10, Component.literal("Search"));
		search.setBordered(false);
		search.setMaxLength(40);
		search.setTextColor(0xFFEEF0F3);
		search.setValue(query);
		search.setHint(Component.literal("Search " + CATEGORIES.get(category).label().toLowerCase(Locale.ROOT) + "...")
			.withColor(0xFF8A8F97));

		search.setResponder(t -> {
			query = t;
			scroll = 0;
			rebuild();
		});

		addRenderableWidget(search);

		int x = bx;

		addRenderableWidget(Button.builder(sortLabel(), b -> {
			// Cycles through Sort in declaration order and wraps from A-Z back to Flip.
			sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
			b.setMessage(sortLabel());
			rebuild();
		}).bounds(x, by, widths[0], 18).build());

		x += widths[0] + 4;

		Button stack = stackToggle(x, by, () -> {
			rebuild();
			chart.clear();
			load(true); // Cached totals are in the old unit.
			rebuildWidgets();
		});

		stack.setWidth(widths[1]);

		x += widths[1] + 4;

		volButton = addRenderableWidget(Button.builder(volLabel(),
			b -> pickOpen = pickOpen == 1 ? 0 : 1).bounds(x, by, widths[2], 18).build());

		x += widths[2] + 4;

		rangeButton = addRenderableWidget(Button.builder(rangeLabel(),
			b -> pickOpen = pickOpen == 2 ? 0 : 2).bounds(x, by, widths[3], 18).build());

		// The buttons were just recreated, so any dropdown tied to the old ones is closed.
		pickOpen = 0;

		bodyTop = ct + (twoRows ? 40 : 22);
		listTop = bodyTop + 12;

		// List | detail panel. List width follows the window, clamped to 160-200.
		int listW = Math.max(160, Math.min(200, (int)((cr - cl) * 0.32)));
		mid = cl + listW; // Split x.
		panelX1 = mid + 6;
		panelY1 = bodyTop;
		panelX2 = cr;
		panelY2 = cb;

		// Chart fills the middle, stats sit below it, action buttons at the bottom.
		int buttonsY = panelY2 - 20;
		int panelH = panelY2 - panelY1;

		// Two rows on a tall panel, one on a short one.
		statRows = panelH >= 280 ? 2 : 1;
		statsY = buttonsY - 2 - statRows * 18;
		chartTop = panelY1 + 26;
		chartBottom = statsY - 18;

		// Protect the chart before the larger stats block.
		while (chartBottom - chartTop < 120 && statRows > 1) {
			statRows--;
			statsY = buttonsY - 2 - statRows * 18;
			chartBottom = statsY - 18;
		}

		// Still too short: force one stat row and keep at least 110 px of chart where space
		// allows. Example: a 180 px panel puts the stats 140 px below its top, and the chart ends
		// up from 26 to 126, 100 px tall.
		if (chartBottom - chartTop < 110) {
			statRows = 1;
			statsY = buttonsY - 2 - 18;
			chartBottom = Math.max(chartTop + 110, statsY - 14);
		}

		// The filter row below the chart needs a small gap so it never touches the stats.
		if (chartBottom > statsY - 14) {
			chartBottom = Math.max(chartTop + 80, statsY - 14);
		}

		int bw = Math.min(90, (panelX2 - panelX1 - 20) / 2);

		addRenderableWidget(Button.builder(Component.literal("Set alert"), b -> {
			if (!selected.isEmpty()) {
				AlertsScreen screen = new AlertsScreen(this);

				minecraft.gui.setScreen(screen);
				screen.preset(selected);
			}
		}).bounds(panelX1 + 7, buttonsY, bw, 18).build());

		addRenderableWidget(Button.builder(Component.literal("Add investment"), b -> {
			if (!selected.isEmpty()) {
				minecraft.gui.setScreen(InvestmentsScreen.adding(selected));
			}
		}).bounds(panelX1 + 11 + bw, buttonsY, bw + 14, 18).build());

		// The factor must be set before the filter widgets are built, so their values use this
		// item's scale.
		filterFactor = factor(MarketData.item(selected));
		applyFilter();
		buildFilter(selected, panelX1 + 6, chartBottom + 13, panelX2 - 6, this::applyFilter);

		setInitialFocus(search);

		rebuild();
	}

	/** Volatility and range filter bitmasks; 0 means all. */
	private static final String[] VOL_LABELS = {"All", "Low", "Normal", "High", "Extreme"};
	private static int volFilter = 0;
	private static int rangeFilter = 0;
	private static final String[] RANGE_FILTER_LABELS = {"All", "Near low", "Near top"};

	/** Button text for a multi-pick: none -> All, one -> its name, otherwise a count. */
	private static String picked(int mask, String[] names) {
		if (mask == 0) {
			return "All";
		}

		List<String> on = new ArrayList<>();
		// Skip "All" (index 0). Its bit never lives in the mask, so label the rest directly.
		for (int i = 1; i < names.length; i++) {
			// Option i of the labels is stored in bit i - 1.
			if ((mask & (1 << (i - 1))) != 0) {
				on.add(names[i]);
			}
		}
		return on.size() == 1 ? on.get(0) : on.size() + " picked";
	}

	/** Which series the volatility level is read from. */
	private static final String[] VOL_SOURCE_LABELS = {"/orders", "AH low", "AH Average"};
	private static int volSource = 0;

	private static Component volLabel() {
		String src = volSource == 1 ? "AH low" : volSource == 2 ? "AH med" : "/ord";

		return Component.literal("Volat: ")
			.append(Component.literal(picked(volFilter, VOL_LABELS))
			.withColor(volFilter == 0 ? 0xFF8A8F97 : 0xFFF2C14E))
			.append(Component.literal(" " + src).withColor(0xFFC4C8CE));
	}

	private static Component rangeLabel() {
		return Component.literal("Range: ")
			.append(Component.literal(picked(rangeFilter, RANGE_FILTER_LABELS))
			.withColor(rangeFilter == 0 ? 0xFF8A8F97 : 0xFFF2C14E));
	}

	/** Which multi-pick dropdown is open: 0 none, 1 volatility, 2 range. */
	private int pickOpen;
	private Button volButton, rangeButton;

	private Button pickButton() {
		return pickOpen == 1 ? volButton : pickOpen == 2 ? rangeButton : null;
	}

	/** The volatility menu lists its series-source choices under the graded tiers. */
	private String[] pickNames() {
		if (pickOpen != 1) {
			return RANGE_FILTER_LABELS;
		}

		String[] names = new String[VOL_LABELS.length + VOL_SOURCE_LABELS.length];

		System.arraycopy(VOL_LABELS, 0, names, 0, VOL_LABELS.length);
		System.arraycopy(VOL_SOURCE_LABELS, 0, names, VOL_LABELS.length, VOL_SOURCE_LABELS.length);

		return names;
	}

	private int pickMask() {
		return pickOpen == 1 ? volFilter : rangeFilter;
	}

	private void setPickMask(int mask) {
		if (pickOpen == 1) {
			volFilter = mask;

			volButton.setMessage(volLabel());
		} else {
			rangeFilter = mask;

			rangeButton.setMessage(rangeLabel());

			// Refresh the low/high data once the range filter is in use.
			if (mask != 0) {
				LowRange.refresh();
			}
		}
	}

	/** Option of the open multi-pick dropdown under the cursor, or -1. */
	private int pickRow(double mx, double my) {
		Button b = pickButton();

		if (b == null) {
			return -1;
		}

		int w = Math.max(b.getWidth(), 80);
		int top = b.getY() + 20;

		if (mx < b.getX() || mx >= b.getX() + w || my < top || my >= top + pickNames().length * 12 + 4) {
			return -1;
		}

		// The 2 px padding above the first option and below the last maps onto those rows instead
		// of returning -1.
		return Math.max(0, Math.min(pickNames().length - 1, (int)((my - top - 2) / 12)));
	}

	/** A dropdown of checkbox options under a multi-pick button. */
	private void drawPick(GuiGraphicsExtractor g, int mx, int my) {
		Button b = pickButton();

		if (b == null) {
			return;
		}

		String[] names = pickNames();
		int mask = pickMask();
		int w = Math.max(b.getWidth(), 80);
		int top = b.getY() + 20;

		Ui.card(g, b.getX(), top, b.getX() + w, top + names.length * 12 + 4, 0xF2171819, 0xFF3B6FD0);

		int hover = pickRow(mx, my);

		for (int i = 0; i < names.length; i++) {
			int y = top + 2 + i * 12;

			if (i == hover) {
				g.fill(b.getX() + 1, y, b.getX() + w - 1, y + 12, 0x16FFFFFF);
			}

			// A rule before the series-source group, so it reads apart from the tiers.
			if (i == VOL_LABELS.length) {
				g.fill(b.getX() + 4, y - 1, b.getX() + w - 4, y, 0xFF26282B);
			}

			// Source rows are a single choice; the other rows are filter checks.
			boolean sourceRow = pickOpen == 1 && i >= VOL_LABELS.length;
			boolean on = sourceRow ? volSource == (i - VOL_LABELS.length)
				: i == 0 ? mask == 0 : (mask & (1 << (i - 1))) != 0;

			g.fill(b.getX() + 5, y + 2, b.getX() + 13, y + 10, on ? 0xFF2F7BFF : 0xFF26282B);

			// Unchecked boxes are drawn hollow.
			if (!on) {
				g.fill(b.getX() + 6, y + 3, b.getX() + 12, y + 9, 0xFF161719);
			}

			Ui.text(g, this.font, names[i], b.getX() + 18, y + 2, on ? 0xFFEEF0F3 : 0xFFC4C8CE);
		}
	}

	/** Toggle one option; a full set collapses back to All. */
	private void togglePick(int row) {
		// Source rows pick one series, then re-filter the list.
		if (pickOpen == 1 && row >= VOL_LABELS.length) {
			volSource = row - VOL_LABELS.length;

			volButton.setMessage(volLabel());

			scroll = 0;

			rebuild();

			return;
		}

		int mask = pickMask();
		String[] names = pickOpen == 1 ? VOL_LABELS : RANGE_FILTER_LABELS;

		if (row == 0) {
			mask = 0;
		} else {
			mask ^= 1 << (row - 1);

			// Every option on is the same as no filter. For the range menu that is mask 0b11 = 3,
			// for the volatility tiers 0b1111 = 15.
			if (mask == (1 << (names.length - 1)) - 1) {
				mask = 0; // A full set means everything.
			}
		}

		setPickMask(mask);

		scroll = 0;

		rebuild();
	}

	/** 24h volume relative to demand. */
	private static double speed(MarketItem it) {
		double wanted = MarketData.demand(it.key());

		// No demand data yet -> 0.
		return wanted > 0 ? it.volume24() / wanted : 0;
	}

	private static long tiersFor = -1;
	private static final Map<String, Integer> TIERS = new HashMap<>();
	private static final double NO_AH = 999_999_999;

	/** Volume tier 1-3 of an item by combined liquidity and speed rank, recomputed when the market reloads. */
	static int volumeTier(String key) {
		// Tiers are cached against the market load time and rebuilt only when that changes.
		long at = MarketData.marketLoadedAt();

		if (at != tiersFor) {
			tiersFor = at;

			TIERS.clear();

			List<MarketItem> active = new ArrayList<>();

			for (MarketItem it : MarketData.all()) {
				// Every item starts in tier 3. Only items with 24h volume that are not shop-only
				// are ranked and can move up.
				TIERS.put(it.key(), 3);

				if (it.volume24() > 0 && !Swings.isShopOnly(it.key())) {
					active.add(it);
				}
			}

			int n = active.size();

			// Score = liquidity rank + speed rank.
			Map<String, Double> score = new HashMap<>();

			List<MarketItem> byAmount = new ArrayList<>(active);

			// Liquidity is volume per basis unit; a basis below 1 counts as 1 to avoid dividing by
			// zero.
			byAmount.sort((a, b) -> Double.compare(a.volume24() / Math.max(1, a.basis()),
				b.volume24() / Math.max(1, b.basis())));

			// Normalised rank from 0 (lowest) to 1 (highest), so each score lies between 0 and 2.
			// A single active item scores 1 on each list.
			for (int i = 0; i < n; i++) {
				score.put(byAmount.get(i).key(), n > 1 ? (double)i / (n - 1) : 1);
			}

			List<MarketItem> bySpeed = new ArrayList<>(active);

			bySpeed.sort((a, b) -> Double.compare(speed(a), speed(b)));

			for (int i = 0; i < n; i++) {
				score.merge(bySpeed.get(i).key(), n > 1 ? (double)i / (n - 1) : 1,
					Double::sum);
			}

			// Every active key got a score in both loops above, so the lookup here never returns
			// null.
			active.sort((a, b) -> Double.compare(score.get(b.key()), score.get(a.key())));

			// Best third is tier 1, middle third tier 2, the rest tier 3. With n = 9, ranks 0-2
			// are tier 1, 3-5 tier 2 and 6-8 tier 3.
			for (int i = 0; i < n; i++) {
				TIERS.put(active.get(i).key(),
					i < n / 3.0 ? 1 : i < n * 2 / 3.0 ? 2 : 3);
			}
		}

		if (Swings.isShopOnly(key)) {
			// Shop-only resource blocks land in tier 3, other shop items in tier 2.
			return key.endsWith("_concrete") || key.endsWith("_concrete_powder")
				|| key.endsWith("_wool") || key.endsWith("terracotta") ? 3 : 2;
		}

		return TIERS.getOrDefault(key, 3);
	}

	private Component sortLabel() {
		return Component.literal("Sort: " + sort.label);
	}

	@Override
	protected void categoryChanged() {
		scroll = 0;

		// Rebuild first, then pick the new list's top item.
		search.setHint(Component.literal("Search " + CATEGORIES.get(category).label().toLowerCase(Locale.ROOT) + "...")
			.withColor(0xFF8A8F97));
		rebuild();

		if (!rows.isEmpty()) {
			choose(rows.get(0).item().key());
		}
	}

	/** Filtered + sorted rows for the list. */
	static List<Row> matching() {
		String q = query.trim().toLowerCase(Locale.ROOT);
		List<Row> out = new ArrayList<>();

		for (MarketItem item : MarketData.all()) {
			// Category, empty markets and hidden items drop first.
			if (!catPass(item.key())) {
				continue;
			}

			if (emptyMarket(item)) {
				continue;
			}

			if (marketHidden(item.key()) && !showHidden) {
				continue;
			}

			String name = ItemKeys.name(item.key());

			// A row matches when the query is in its display name or in its key with underscores
			// read as spaces.
			if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)
				&& !item.key().replace('_', ' ').contains(q)) {
				continue;
			}

			int volLevel = Swings.volatilityLevel(item.key(), volSource);

			// With a volatility filter active, items whose level is unknown (negative) are
			// dropped.
			if (volFilter != 0 && !(volLevel >= 0 && (volFilter & (1 << volLevel)) != 0)) {
				continue;
			}

			if (rangeFilter != 0) {
				// Bit 0 keeps items near their low, bit 1 items near their top; passing either one
				// keeps the row.
				boolean low = (rangeFilter & 1) != 0 && LowRange.nearLow(item.key());
				boolean high = (rangeFilter & 2) != 0 && LowRange.nearHigh(item.key());

				if (!low && !high) {
					continue;
				}
			}

			out.add(new Row(item, name, ItemKeys.stackFor(item.key())));
		}

		Comparator<Row> order = switch (sort) {
			// Rank by flip per display unit.
			case FLIP -> Comparator.comparingDouble((Row r) -> -flipRank(r.item())).thenComparing(Row::name);
			case GAIN -> Comparator.comparingDouble(r -> {
				double c = r.item().change7d();

				// Items without a 7d change map to MAX_VALUE and sort last.
				return Double.isNaN(c) ? Double.MAX_VALUE : -c;
			});
			case VOLUME -> Comparator.comparingDouble(r -> -r.item().volume24());
			case PRICE -> Comparator.comparingDouble(r -> -Math.max(r.item().ordersEach(), r.item().ahEach())
				* r.item().basis() / divisor(r.item()));
			case NAME -> Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT));
		};

		out.sort(order);

		return out;
	}

	/** Glass panes are never treated as flips. */
	static boolean flipHudSkip(String key) {
		if (key == null) {
			return false;
		}

		// Keys are compared lower-cased, with spaces as underscores and the minecraft: namespace
		// stripped.
		String k = key.toLowerCase(Locale.ROOT).replace(' ', '_').replace("minecraft:", "");

		return k.contains("stained_glass_pane") || k.contains("glass_pane");
	}

	/** Top-N flips for the HUD. Stacked duplicates drop. */
	static List<Row> hudRows(int max) {
		Set<String> off = Settings.get().flipHudOff;
		List<Row> out = new ArrayList<>();

		for (MarketItem item : MarketData.all()) {
			if (flipHudSkip(item.key()) || emptyMarket(item) || marketHidden(item.key())) {
				continue;
			}

			// When a base item and its _x64 twin both exist, only the twin reaches the HUD.
			if (!item.key().endsWith("_x64") && MarketData.item(item.key() + "_x64") != null) {
				continue; // Only the x64 row stays when both exist.
			}

			if (off != null && off.contains(Dashboard.categoryIdOf(item.key()))) {
				continue; // That category is off in the settings.
			}

			out.add(new Row(item, ItemKeys.name(item.key()), ItemKeys.stackFor(item.key())));
		}

		out.sort(Comparator.comparingDouble((Row r) -> -flipRank(r.item())).thenComparing(Row::name));

		// subList is a view over out, not a copy.
		return out.size() > max ? out.subList(0, max) : out;
	}

	/** Header for the right-side metric column, matches the active sort. */
	static String sortHead() {
		return switch (sort) {
			case FLIP, NAME -> "Flip";
			case GAIN -> "7d";
			case VOLUME -> "24h sold";
			case PRICE -> "Price";
		};
	}

	/** The "updated Xs ago" label for one item, falling back to the newest scan. */
	static String agoFor(MarketItem it) {
		long at = it != null ? it.scannedAt() : 0;

		if (at <= 0) {
			at = MarketData.newestScanAt();
		}

		if (at <= 0) {
			return MarketData.marketLoadedAt() == 0 ? "Connecting..." : "Waiting...";
		}

		return ago(at);
	}

	/** (Re)build the filtered list and keep a valid selection. */
	private void rebuild() {
		builtFor = MarketData.marketLoadedAt();
		rows.clear();

		rows.addAll(matching());
		clampScroll();

		// Is the selection still listed?
		boolean visible = false;

		for (Row r : rows) {
			if (r.item().key().equals(selected)) {
				visible = true;
				break;
			}
		}

		if (!visible) {
			// Fall onto the top of what's shown.
			if (!rows.isEmpty()) {
				choose(rows.get(0).item().key());
			}

			return;
		}

		if (selected.isEmpty() || MarketData.item(selected) == null) {
			// Start on the top item so the detail panel is populated from open.
			if (!rows.isEmpty()) {
				choose(rows.get(0).item().key());
			}

			return;
		}

		// Load the chart if it shows another item.
		if (!selected.equals(chartFor)) {
			choose(selected);
		}
	}

	private static final long MERGE_MS = 1500;
	private int ticks;
	private long liveSeen;

	private static boolean shop(MarketItem it) {
		return Swings.isShopOnly(it.key());
	}

	/** Cheapest AH against the usual (or shop) average, NaN without data. */
	private static double shopDelta(MarketItem it) {
		double avg = it.usualAh();

		if (avg <= 0) {
			avg = Swings.shopAverage(it.key());
		}

		// NaN when there is no cheapest listing or no positive average to compare it with.
		return it.ahLow() > 0 && avg > 0 ? it.ahLow() - avg : Double.NaN;
	}

	/**
	 * note is a small grey tag shown under the metric in place of the sparkline; empty means none.
	 */
	record Metric(String text, int color, String note) {}

	/** Right-column value for a list row, matching the active sort. */
	static Metric metric(MarketItem it) {
		double dv = divisor(it);
		double ch = it.change7d();

		return switch (sort) {
			case GAIN -> new Metric(Double.isNaN(ch) ? "-" : Money.percent(ch), Ui.trend(ch), "");
			case VOLUME -> new Metric(it.volume24() > 0 ? count(it.volume24()) : "-", 0xFFEEF0F3, "");
			case PRICE -> {
				double each = Math.max(it.orders(), it.ahLow()) / dv;

				yield new Metric(each > 0 ? Money.format(each) : "-", 0xFFEEF0F3, "");
			}
			default -> metricFlip(it);
		};
	}

	static Metric metricFlip(MarketItem it) {
		double dv = divisor(it);

		if (!shop(it) && !flipHudSkip(it.key())) {
			double orders = MarketData.cleanOrders(it);
			double ah = it.ahLow() > 0 ? it.ahLow() : it.ahMedian();

			// One-sided markets are labelled before the median fallback is tried.
			if (orders > 0 && ah <= 0) {
				return new Metric("No AH", 0xFFF2C14E, "");
			}

			// No cheapest AH listing: flip against the median instead.
			if (orders > 0 && it.ahLow() <= 0 && it.ahMedian() > 0) {
				double flip = it.ahMedian() - orders;

				return new Metric(Money.signed(flip / dv), Ui.flipColor(flip / dv), "via median");
			}

			if (ah > 0 && orders <= 0) {
				return new Metric("No orders", 0xFFF2C14E, "");
			}

			double flipEach = it.flip() / dv;

			return new Metric(flipEach == 0 ? "-" : Money.signed(flipEach), Ui.flipColor(flipEach), "");
		}

		double d = shopDelta(it);

		return new Metric(Double.isNaN(d) ? "-" : Money.signed(d / dv),
			Double.isNaN(d) ? 0xFF8A8F97 : Ui.flipColor(d / dv), "vs avg");
	}

	/** With the setting on, items missing orders or any AH price are left out. */
	static boolean emptyMarket(MarketItem it) {
		if (!Settings.get().hideEmptyMarkets) {
			return false;
		}

		if (!shop(it) && !flipHudSkip(it.key())) {
			double orders = MarketData.cleanOrders(it);
			boolean hasAh = it.ahLow() > 0 || it.ahMedian() > 0;

			return orders <= 0 || !hasAh;
		}

		return it.ahLow() <= 0 && it.ahMedian() <= 0;
	}

	/** Sort key for the flip order: one-sided markets rank on top. */
	private static double flipRank(MarketItem it) {
		if (!shop(it) && !flipHudSkip(it.key())) {
			double orders = MarketData.cleanOrders(it);
			double ah = it.ahLow() > 0 ? it.ahLow() : it.ahMedian();

			if (orders > 0 && ah <= 0) {
				// Orders-only markets sort above everything, and AH-only ones sort next, ordered
				// by AH price. Since the comparator negates the rank, higher values come first.
				return 1E18;
			}

			if (ah > 0 && orders <= 0) {
				return 1E17 + ah;
			}

			return it.flip() / divisor(it);
		}

		double d = shopDelta(it);

		// Shop items without data rank at negative infinity, which puts them last in the flip
		// order.
		return Double.isNaN(d) ? Double.NEGATIVE_INFINITY : d / divisor(it);
	}

	/** Switch the open item: reset the chart for a new item, then load its history. */
	private void choose(String key) {
		// Choosing the item already on the chart reloads it but keeps the view and filter state.
		boolean same = key.equals(chartFor);
		selected = key;
		chartFor = key;

		if (!same) {
			chart.clear();
			lastT = new long[0];
			linesOpen = false;
			// Rescale the price filter for this item and close the filter panel.
			filterFactor = factor(MarketData.item(key));
			applyFilter();

			if (filterOpen) {
				filterOpen = false;
				rebuildWidgets();
			}
		}

		// A new item opens with a fresh view.
		load(!same);
	}

	/** Ratio between the item's basis and its display divisor. */
	private static double factor(MarketItem it) {
		// A missing item scales by 1, and a basis below 1 counts as 1.
		return it == null ? 1 : Math.max(1, it.basis()) / divisor(it);
	}

	/** Push the saved price filter, scaled to chart units, into the chart. */
	private void applyFilter() {
		double[] f = filterFor(selected);
		double k = factor(MarketData.item(selected));

		chart.filter(f[0] * k, f[1] * k);

		// Overlays need series data; before the first load there is nothing to compute them from.
		if (lastT.length > 0) {
			overlays();
		}
	}

	/** Load history for the open item + range. Fresh cache is reused, stale cache shows while refetching. */
	private void load(boolean fresh) {
		int hours = RANGE_HOURS[range()];
		String cacheKey = selected + "|" + hours;
		Loaded hit = HISTORY.get(cacheKey);
		// Ranges up to 24h go stale after 15 s, longer ones after 5 min. tick() repeats this rule
		// and must stay in step with it.
		long maxAge = hours <= 24 ? 15_000 : 300_000;

		if (hit != null) {
			apply(hit.history(), !fresh);

			if (System.currentTimeMillis() - hit.at() < maxAge) {
				return;
			}
		}

		loading = true;

		// Each load takes a new id, and only the newest one may clear the loading flag or redraw
		// the chart. A slower, older reply still lands in the cache but never overwrites the item
		// now on screen.
		int id = ++request;
		// Captured now so the reply is cached under the item it was asked for, even if the
		// selection changes while it is in flight.
		String key = selected;

		// A short range with under two points falls back to the 6-hour window.
		MarketData.history(key, hours)
			.thenCompose(h -> hours < 6 && inWindow(h, hours) < 2
			? MarketData.history(key, 6).thenApply(w -> w != null ? w : h)
			: CompletableFuture.completedFuture(h))
			.thenAccept(h -> minecraft.execute(() -> {
				if (h != null) {
					// The cache key keeps the requested hours even when the 6-hour fallback
					// supplied the data, so the next 1H open hits this entry.
					HISTORY.put(key + "|" + hours, new Loaded(System.currentTimeMillis(), h));
				}

				if (id == request) {
					loading = false;

					if (h != null) {
						// Keep the view when a cached copy was already drawn above, so a
						// background refresh does not reset the user's zoom.
						apply(h, hit != null || !fresh);
					}
				}
			}));
	}

	/** Saved timeframe clamped to the available ranges. */
	private static int range() {
		return Math.max(0, Math.min(RANGE_HOURS.length - 1, Settings.get().chartRange));
	}

	/** How many history rows fall inside a window of this many hours. */
	private static int inWindow(MarketData.History h, int hours) {
		if (h == null) {
			return 0;
		}

		// The L literal keeps this in long. 720 hours times 3,600,000 is about 2.6 billion, past
		// the int range.
		long since = System.currentTimeMillis() - hours * 3_600_000L;
		int n = 0;

		for (long t : h.times()) {
			if (t >= since) {
				n++;
			}
		}

		return n;
	}

	/** Crop history to the selected span and fill the chart from it. */
	private void apply(MarketData.History h, boolean keepView) {
		// Long multiply for the same reason as inWindow(): 30 days in ms overflows int.
		long since = System.currentTimeMillis() - RANGE_HOURS[range()] * 3_600_000L;
		int start = 0;

		while (start < h.times().length && h.times()[start] < since) {
			start++;
		}

		// Keep up to the last 120 points when the chosen span came up empty.
		if (h.times().length - start < 2) {
			// If the span holds under two points, fall back to the newest points, at most 120.
			// Example: 300 rows all older than the span gives start 180.
			start = Math.max(0, h.times().length - Math.min(h.times().length, 120));
		}

		int n = h.times().length - start;

		if (n < 2) {
			chart.clear();
			return;
		}

		// Chart in one unit (stack or each).
		MarketItem mi = MarketData.item(selected);
		// A known item charts in its display divisor. Otherwise per-stack charts raw totals, and
		// per-item divides by the history's basis, at least 1.
		double basis = mi != null ? divisor(mi)
			: (Settings.get().perStack ? 1 : Math.max(1, h.basis()));
		lastT = Arrays.copyOfRange(h.times(), start, start + n);
		lastO = scaled(h.orders(), start, n, basis);
		lastA = scaled(h.ah(), start, n, basis);

		// Carry before deriving the average so the AH Average line sees the filled lows, not the
		// gaps.
		carryAhLows();

		// The AH Average line is derived from the low series.
		lastM = AhAverage.series(lastA);
		lastWo = Arrays.copyOfRange(h.ordersWeight(), start, start + n);
		lastWa = Arrays.copyOfRange(h.ahWeight(), start, start + n);

		// Runs after every series, lastM included, has n entries, because compact moves all six
		// arrays in lockstep.
		compact();

		mergeLive();
		draw(keepView);
	}

	/** Carry the last AH low over gaps of up to AH_CARRY_MS. */
	private void carryAhLows() {
		if (lastA == null || lastT == null || lastA.length == 0) {
			return;
		}

		double last = 0;
		long lastAt = 0;

		for (int i = 0; i < lastA.length; i++) {
			if (lastA[i] > 0) {
				last = lastA[i];
				lastAt = lastT[i];
			} else if (last > 0 && lastAt > 0 && lastT[i] - lastAt <= AH_CARRY_MS) {
				lastA[i] = last;
			}
		}
	}

	private void compact() {
		int n = lastT.length;

		if (n < 2) {
			return;
		}

		int w = 0;

		for (int i = 0; i < n; i++) {
			// Points within MERGE_MS of the previous kept one replace it.
			if (w > 0 && lastT[i] - lastT[w - 1] <= MERGE_MS) {
				lastT[w - 1] = lastT[i];
				lastO[w - 1] = lastO[i];
				lastA[w - 1] = lastA[i];
				lastM[w - 1] = lastM[i];
				lastWo[w - 1] = lastWo[i];
				lastWa[w - 1] = lastWa[i];
			} else {
				if (w != i) {
					lastT[w] = lastT[i];
					lastO[w] = lastO[i];
					lastA[w] = lastA[i];
					lastM[w] = lastM[i];
					lastWo[w] = lastWo[i];
					lastWa[w] = lastWa[i];
				}

				w++;
			}
		}

		// Nothing merged, so the arrays already have the right length.
		if (w == n) {
			return;
		}

		lastT = Arrays.copyOf(lastT, w);
		lastO = Arrays.copyOf(lastO, w);
		lastA = Arrays.copyOf(lastA, w);
		lastM = Arrays.copyOf(lastM, w);
		lastWo = Arrays.copyOf(lastWo, w);
		lastWa = Arrays.copyOf(lastWa, w);
	}

	private static double[] scaled(double[] v, int start, int n, double basis) {
		double[] out = new double[n];

		for (int i = 0; i < n; i++) {
			out[i] = v[start + i] / basis;
		}

		return out;
	}

	/** Chart series: timestamps (ms), prices per display unit, and their weights. */
	private long[] lastT = new long[0];
	private double[] lastO = new double[0];
	private double[] lastA = new double[0];
	private double[] lastM = new double[0];
	private double[] lastWo = new double[0], lastWa = new double[0];

	/** Whether chart option i is on: lines, range overlays, bulk marks, candles. */
	private static boolean line(int i) {
		Settings.Values st = Settings.get();

		return switch (i) {
			case 0 -> st.lineOrders;
			case 1 -> st.lineMedian;
			case 2 -> st.lineLow;
			case 3 -> st.rangeOrders;
			case 4 -> st.rangeMedian;
			case 5 -> st.rangeLow;
			case 6 -> st.bulkNow;
			case 7 -> st.bulkPast;
			default -> st.candles;
		};
	}

	private static void toggleLine(int i) {
		Settings.Values st = Settings.get();
		boolean v = !line(i);

		switch (i) {
			case 0 -> st.lineOrders = v;
			case 1 -> st.lineMedian = v;
			case 2 -> st.lineLow = v;
			case 3 -> st.rangeOrders = v;
			case 4 -> st.rangeMedian = v;
			case 5 -> st.rangeLow = v;
			case 6 -> st.bulkNow = v;
			case 7 -> st.bulkPast = v;
			default -> st.candles = v;
		}

		// Turning on a range overlay also switches its base line on.
		if (i >= 3 && i <= 5 && v) {
			switch (i) {
				case 3 -> st.lineOrders = true;
				case 4 -> st.lineMedian = true;
				default -> st.lineLow = true;
			}
		}

		Settings.save();
	}

	private void draw(boolean keepView) {
		// Shop-only items draw only the AH low line, regardless of the saved toggles.
		boolean shop = Swings.isShopOnly(selected);
		Settings.Values st = Settings.get();
		List<double[]> ser = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<Integer> cols = new ArrayList<>();
		List<Boolean> areas = new ArrayList<>();

		if (!shop && st.lineOrders) {
			ser.add(lastO);
			names.add("/orders");
			cols.add(0xFFF0C54D);
			areas.add(true);
		}

		if (!shop && st.lineMedian) {
			ser.add(lastM);
			names.add("AH Average");
			cols.add(0xFFAD78FF);
			areas.add(false);
		}

		if (shop || st.lineLow) {
			ser.add(lastA);
			names.add("AH low");
			cols.add(0xFF49A5FF);
			areas.add(false);
		}

		if (ser.isEmpty()) { // Never blank.
			ser.add(lastO);
			names.add("/orders");
			cols.add(0xFFF0C54D);
			areas.add(true);
		}

		int[] c = new int[cols.size()];
		boolean[] f = new boolean[areas.size()];

		for (int i = 0; i < c.length; i++) {
			c[i] = cols.get(i);
			f[i] = areas.get(i);
		}

		chart.candles(st.candles);
		chart.set(lastT, ser.toArray(new double[0][]), names.toArray(new String[0]), c, f, false, keepView);

		overlays();
		marks();
	}

	/** Bulk order levels for now and spans for past fills, redrawn when the bulk data arrives. */
	private void marks() {
		String key = selected;

		// Shop-only items get no bulk marks.
		if (key.isEmpty() || Swings.isShopOnly(key)) {
			chart.marks(null, null);
			return;
		}

		Settings.Values st = Settings.get();
		double dv = divisor(MarketData.item(key));
		// Redraw once the data arrives, if the item is still selected.
		Runnable again = () -> minecraft.execute(() -> {
			if (key.equals(selected)) {
				marks();
			}
		});
		List<PriceChart.Level> levels = new ArrayList<>();
		List<PriceChart.Segment> spans = new ArrayList<>();

		if (st.bulkNow) {
			for (Bulk.Wall w : Bulk.now(key, again)) {
				levels.add(new PriceChart.Level(w.price() / dv, 0xFFFF9F1C, "Bulk buy " + count(w.amount())));
			}
		}

		if (st.bulkPast) {
			for (Bulk.Past p : Bulk.past(key, again)) {
				spans.add(new PriceChart.Segment(p.from(), p.to(), p.price() / dv, 0xCCFFC46E,
					Money.format(p.price() / dv) + " \u00b7 " + count(p.amount())));
			}
		}

		chart.marks(levels, spans);
	}

	/** Range overlays (VWAP plus high and low lines) for each enabled series. */
	private void overlays() {
		boolean shop = Swings.isShopOnly(selected);
		Settings.Values st = Settings.get();
		double[] f = filterFor(selected);
		double k = factor(MarketData.item(selected));

		List<PriceChart.Overlay> list = new ArrayList<>();

		if (!shop && st.lineOrders && st.rangeOrders) {
			range(list, lastO, lastWo, f[0] * k, f[1] * k, "Orders", 0xFFFFF4CC);
		}

		if (!shop && st.lineMedian && st.rangeMedian) {
			range(list, lastM, lastWa, f[0] * k, f[1] * k, "AH Average", 0xFFEAD9FF);
		}

		if ((shop || st.lineLow) && st.rangeLow) {
			range(list, lastA, lastWa, f[0] * k, f[1] * k, "AH low", 0xFFCFE7FF);
		}

		chart.overlays(list);
	}

	private void range(List<PriceChart.Overlay> list, double[] values, double[] weights, double min, double max,
		String name, int color) {
		// Skip series that are out of step with the timestamps, or too short to give a range.
		if (values.length != lastT.length || lastT.length < 2) {
			return;
		}

		Ranges.Result r = Ranges.compute(lastT, PriceChart.limit(values, min, max), Ranges.weights(weights));

		list.add(new PriceChart.Overlay(r.vwap(), color, name + " " + r.label(), false));
		list.add(new PriceChart.Overlay(r.hi(), 0xFF26C59A, name + " high line", true));
		list.add(new PriceChart.Overlay(r.lo(), 0xFFFF4D6A, name + " low line", true));
	}

	private void clampScroll() {
		// The furthest scroll shows the last row at the bottom. A short list clamps to 0.
		double max = Math.max(0, rows.size() * ROW - (cb - listTop));

		scroll = Math.max(0, Math.min(scroll, max));
	}

	private void appendLive() {
		if (mergeLive()) {
			draw(true);
		}
	}

	/** Append live rows newer than the last point; true when any were added. */
	private boolean mergeLive() {
		if (lastT.length == 0 || selected.isEmpty()) {
			return false;
		}

		// Asks from MERGE_MS before the last point so boundary rows are not missed. Overlaps are
		// folded by compact() below.
		List<MarketData.Row> rows = MarketData.recentFor(selected, lastT[lastT.length - 1] - MERGE_MS);

		if (rows.isEmpty()) {
			return false;
		}

		double dv = divisor(MarketData.item(selected));
		int n = lastT.length;
		int m = rows.size();

		// Arrays.copyOf zero-fills the new tail, so appended rows carry zero weights.
		lastT = Arrays.copyOf(lastT, n + m);
		lastO = Arrays.copyOf(lastO, n + m);
		lastA = Arrays.copyOf(lastA, n + m);
		lastM = Arrays.copyOf(lastM, n + m);
		lastWo = Arrays.copyOf(lastWo, n + m);
		lastWa = Arrays.copyOf(lastWa, n + m);

		for (int i = 0; i < m; i++) {
			MarketData.Row r = rows.get(i);

			lastT[n + i] = r.time();
			lastO[n + i] = r.orders() / dv;
			lastA[n + i] = r.ah() / dv;
			lastM[n + i] = r.median() / dv;
		}

		carryAhLows();

		// The average is rebuilt from the whole low series after carrying, which replaces the
		// per-row medians written above.
		lastM = AhAverage.series(lastA);
		compact();

		return true;
	}

	/** Once per tick: merge live rows, and refresh Bulk order marks every 100 ticks if showing. */
	public void tick() {
		if (MarketData.liveVersion() != liveSeen) {
			liveSeen = MarketData.liveVersion();

			appendLive();
		}

		// Client ticks run 20 per second, so bulk marks refresh about every 5 s, and only once a
		// chart is loaded.
		if (++ticks % 100 == 0 && lastT.length > 0
			&& (Settings.get().bulkNow || Settings.get().bulkPast)) {
			marks();
		}

		// Rebuild the list when market, swing or range data reloads.
		long swingsAt = Swings.loadedAt();

		// loadedAt was read before ensure(), so a load started here is noticed and rebuilt on the
		// next tick.
		Swings.ensure();

		if (builtFor != MarketData.marketLoadedAt() || swingsAt != swingsSeen
			|| builtRange != LowRange.loadedAt()) {
			swingsSeen = swingsAt;
			builtRange = LowRange.loadedAt();

			rebuild();
		}

		// Refetch once the cached history for this range ages out.
		if (!selected.isEmpty() && !loading) {
			Loaded hit = HISTORY.get(selected + "|" + RANGE_HOURS[range()]);

			// Same freshness rule as load(): 15 s for ranges up to 24h, otherwise 300 s.
			if (hit != null && System.currentTimeMillis() - hit.at()
				> (RANGE_HOURS[range()] <= 24 ? 15_000 : 300_000)) {
				load(false);
			}
		}
	}

	private boolean linesOpen;
	private int linesX, linesY, linesW;
	// Star and pin hit boxes, -100 until drawn.
	private int starX = -100, starY = -100;
	private int pinX = -100, pinW;
	private static final String[] LINE_LABELS = {"/orders", "AH Average", "AH low",
		"Orders range", "AH Average range", "AH low range", "Bulk orders", "Past bulk (24h)", "Candles"};
	private static final int MEDIAN = 0xFFAD78FF;
	private static final int ORDERS_LINE = 0xFFF0C54D;
	private static final int LOW_LINE = 0xFF49A5FF;

	/**
	 * The lines menu opens upward above its chip: 9 rows of 12 px plus padding.
	 */
	private int menuTop() {
		return linesY - 4 - LINE_LABELS.length * 12 - 6;
	}

	private int menuWidth() {
		int w = 0;

		for (String l : LINE_LABELS) {
			w = Math.max(w, this.font.width(l));
		}

		return w + 26;
	}

	private int menuRow(double mx, double my) {
		int top = menuTop() + 3;

		if (mx < linesX || mx >= linesX + menuWidth() || my < top
			|| my >= top + LINE_LABELS.length * 12) {
			return -1;
		}

		return (int)((my - top) / 12);
	}

	@Override
	protected void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		drawPick(g, mouseX, mouseY);

		if (!linesOpen) {
			return;
		}

		boolean shop = Swings.isShopOnly(selected);
		int top = menuTop();
		int w = menuWidth();

		Ui.card(g, linesX, top, linesX + w, linesY - 4, 0xF2171819, 0xFF3B6FD0);

		int hover = menuRow(mouseX, mouseY);

		int[] colors = {ORDERS_LINE, MEDIAN, LOW_LINE, 0xFFFFF4CC, 0xFFEAD9FF, 0xFFCFE7FF, 0xFFFF9F1C, 0xFFFFC46E, 0xFF3DDC84};

		for (int i = 0; i < LINE_LABELS.length; i++) {
			int y = top + 3 + i * 12;

			// Shop items keep only the AH low line, its range and candles toggleable.
			boolean usable = !shop || i == 2 || i == 5 || i == 8;

			if (i == hover && usable) {
				g.fill(linesX + 1, y, linesX + w - 1, y + 12, 0x16FFFFFF);
			}

			// Dim separators: after plain lines, after range overlays, after bulk.
			if (i == 3 || i == 6 || i == 8) {
				g.fill(linesX + 4, y - 1, linesX + w - 4, y, 0xFF26282B);
			}

			boolean on = line(i) && usable;

			g.fill(linesX + 5, y + 2, linesX + 13, y + 10, on ? colors[i] : 0xFF26282B);

			if (!on) {
				g.fill(linesX + 6, y + 3, linesX + 12, y + 9, 0xFF161719);
			}

			Ui.text(g, this.font, LINE_LABELS[i], linesX + 18, y + 2,
				usable ? (on ? 0xFFEEF0F3 : 0xFFC4C8CE) : 0xFF61656E);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x(), my = event.y();

		// A multi-pick dropdown is open: pick an option or dismiss.
		if (pickOpen != 0) {
			int row = pickRow(mx, my);

			if (row >= 0) {
				togglePick(row);

				return true;
			}

			Button b = pickButton();

			// Clicking the other multi-pick button swaps dropdowns, letting its own click open it.
			if (b == null || !b.isMouseOver(mx, my)) {
				pickOpen = 0;

				if ((volButton != null && volButton.isMouseOver(mx, my))
					|| (rangeButton != null && rangeButton.isMouseOver(mx, my))) {
					return super.mouseClicked(event, doubleClick);
				}

				return true;
			}
		}

		if (linesOpen) {
			int row = menuRow(mx, my);

			if (row >= 0) {
				// Shop items keep only the AH low line, its range and candles.
				if (!Swings.isShopOnly(selected) || row == 2 || row == 5 || row == 8) {
					toggleLine(row);
					draw(true); // Toggles aren't range changes: keep the view.
				}

				return true;
			}

			// A click on the chip itself is not handled here. It reaches the toggle below, which
			// closes the menu.
			if (!Ui.inside(mx, my, linesX, linesY, linesX + linesW, linesY + 12)) {
				linesOpen = false;
				return true;
			}
		}

		// Favorite star in the detail panel title: click to toggle.
		if (!selected.isEmpty() && Ui.inside(mx, my, starX - 2, starY - 1, starX + 10, starY + 10)) {
			// remove() returns false when the key was absent, so one call either unsets or sets
			// the favourite.
			if (!Settings.get().favorites.remove(selected)) {
				Settings.get().favorites.add(selected);
			}

			Settings.save();

			return true;
		}

		// Pin toggle: promote/demote a leftover item into All items.
		if (!selected.isEmpty() && pinW > 0
			&& Ui.inside(mx, my, pinX - 2, starY - 1, pinX + pinW + 2, starY + 10)) {
			if (!Settings.get().pinned.remove(selected)) {
				Settings.get().pinned.add(selected);
			}

			Settings.save();

			return true;
		}

		// The lines chip is inert while the filter panel holds that row.
		if (Ui.inside(mx, my, linesX, linesY, linesX + linesW, linesY + 12) && !filterOpen) {
			linesOpen = !linesOpen;

			return true;
		}

		// "Hidden N" chip: toggle whether hidden items are shown (dimmed).
		if (hiddenChipW > 0
			&& Ui.inside(mx, my, hiddenChipX - 2, bodyTop - 1, hiddenChipX + hiddenChipW + 4, bodyTop + 11)) {
			showHidden = !showHidden;

			rebuild();

			return true;
		}

		if (Ui.inside(mx, my, cl, listTop, mid, cb)) {
			// Scroll is added before dividing by the row height, so the index is into the whole
			// list rather than the visible part.
			int index = (int)((my - listTop + scroll) / ROW);

			if (index >= 0 && index < rows.size()) {
				String key = rows.get(index).item().key();
				int rowTop = listTop - (int)scroll + index * ROW;
				// Right 16px is the hide zone, a miss selects as usual.
				boolean onMark = mx >= mid - 16 && mx < mid && my >= rowTop && my < rowTop + ROW;

				if (event.button() == 1 || onMark) {
					// Right click or x hides the item, shift hides its
					// whole material family. Nothing is ever deleted.
					toggleMarketHidden(key, event.hasShiftDown());
					rebuild();
				} else {
					choose(key);
				}

				return true;
			}
		}

		// Timeframe buttons in the detail panel header.
		int r = rangeAt(RANGE_LABELS, panelX2 - 6, panelY1 + 7, mx, my);

		if (r < 0) {
			r = rangeAt(RANGE_LABELS, panelX2 - 6, panelY1 + 18, mx, my);
		}

		if (r >= 0) {
			// Clicking the range that is already active neither saves nor reloads.
			if (r != range()) {
				Settings.get().chartRange = r;

				Settings.save();

				// Clear now so the old range doesn't linger while the new one loads.
				chart.clear();
				load(true);
			}

			return true;
		}

		// Filter label: 1 and 2 set the filter panel open or closed, 3 clears the filter.
		int fc = filterClick(mx, my, filterLabelX);

		if (fc == 1 || fc == 2) {
			filterOpen = fc == 1;

			rebuildWidgets();

			return true;
		}

		if (fc == 3) {
			clearFilter();
			applyFilter();

			rebuildWidgets();

			return true;
		}

		if (chart.click(mx, my, event.button(), doubleClick)) {
			return true;
		}

		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (chart.drag(event.x())) {
			return true;
		}

		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		chart.release();

		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
		// Over the chart, the scroll wheel zooms the time window instead of moving the list.
		if (chart.scroll(mx, my, vertical)) {
			return true;
		}

		if (Ui.inside(mx, my, cl, listTop, mid, cb)) {
			// Each wheel notch moves two rows.
			scroll -= vertical * ROW * 2;

			clampScroll();

			return true;
		}

		return super.mouseScrolled(mx, my, horizontal, vertical);
	}

	@Override
	protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
		Ui.card(g, cl, ct, cl + searchW, ct + 16);

		// Data age at the top right, only when it fits beside the search box.
		String status = agoFor(MarketData.item(selected));
		int left = twoRows ? cl + searchW + 6 : statusX + 6;

		// The age label is drawn only if it fits between the search box and the right edge.
		if (left + this.font.width(status) <= cr) {
			Ui.right(g, this.font, status, cr, ct + 4, MarketData.marketLoadedAt() == 0 ? 0xFFF2C14E : 0xFF8A8F97);
		}

		drawList(g, mx, my);
		drawPanel(g, mx, my);
	}

	private void drawList(GuiGraphicsExtractor g, int mx, int my) {
		Ui.text(g, this.font, "Item", cl + 24, bodyTop + 1, 0xFF8A8F97);

		// Clickable hidden chip. Off shows the amount of hidden items, on lists them dimmed.
		int hiddenN = Settings.get().marketHidden == null ? 0 : Settings.get().marketHidden.size();
		String hiddenLabel = (showHidden ? "Showing " : "Hidden ") + hiddenN + "  \u00b7  \u00d7 hides";
		hiddenChipX = cl + 24 + this.font.width("Item") + 8;
		hiddenChipW = this.font.width(hiddenLabel);

		Ui.text(g, this.font, hiddenLabel, hiddenChipX, bodyTop + 1, showHidden ? 0xFFF2C14E : 0xFF8A8F97);

		// Metric column header aligned over its right-aligned values.
		Ui.right(g, this.font, sortHead(), mid - 6, bodyTop + 1, 0xFF8A8F97);

		g.fill(cl, bodyTop + 11, mid, bodyTop + 12, 0xFF26282B);

		g.enableScissor(cl, listTop, mid + 1, cb);

		int y = listTop - (int)scroll;

		for (int i = 0; i < rows.size(); i++, y += ROW) {
			if (y + ROW < listTop || y > cb) {
				continue;
			}

			Row r = rows.get(i);
			MarketItem it = r.item();
			boolean on = it.key().equals(selected);
			boolean hover = Ui.inside(mx, my, cl, Math.max(y, listTop), mid, Math.min(y + ROW, cb));

			if (on) {
				Ui.card(g, cl, y, mid, y + ROW - 2, 0xFF1C1D20, 0xFF3B6FD0);
				g.fill(cl, y, cl + 2, y + ROW - 2, 0xFFF2C14E);
			} else if (hover) {
				g.fill(cl, y, mid, y + ROW - 2, 0x16FFFFFF);
			} else if (i % 2 == 0) {
				g.fill(cl, y, mid, y + ROW - 2, 0x0CFFFFFF);
			}

			Ui.item(g, r.icon(), cl + 4, y + 4, 1f);

			// Right column shows the metric matching the active sort.
			Metric m = metric(it);
			String pct = m.text();
			int pctColor = m.color();
			String note = m.note();
			double dv = divisor(it);
			boolean fav = Settings.get().favorites.contains(it.key());
			int right = mid - 22; // Room for the inline x hide / un-hide mark.
			// Name clips around the right metric, wider boxes only give the name more room.
			int metricSlot = Math.min(78, Math.max(44, right - (cl + 100)));
			String shownPct = Ui.clip(this.font, pct, metricSlot);
			int pctX = right - this.font.width(shownPct);
			// The name keeps at least 64 px, and a favourite star reserves 9 px more.
			int nameMax = Math.max(64, pctX - 8 - (cl + 24) - (fav ? 9 : 0));

			String shownName = Ui.clip(this.font, r.name(), nameMax);
			// Hidden rows render dimmed with the un-hide mark; visible rows
			// show a red x.
			boolean off = marketHidden(it.key());

			Ui.text(g, this.font, shownName, cl + 24, y + 3, off ? 0xFF8A8F97 : 0xFFEEF0F3);
			Ui.text(g, this.font, off ? "+" : "\u00d7",
				mid - 14, y + 3, off ? 0xFF3DDC84 : 0xFFFF3B4E); // Always visible.

			if (fav) {
				Ui.text(g, this.font, "\u2605", cl + 24 + this.font.width(shownName) + 3, y + 3, 0xFFF2C14E);
			}

			Ui.text(g, this.font, shownPct, pctX, y + 3, pctColor);

			String o = it.orders() > 0 ? Money.format(it.orders() / dv) : "-";
			String a = it.ahLow() > 0 ? Money.format(it.ahLow() / dv) : "-";

			Ui.text(g, this.font, o, cl + 24, y + 14, it.orders() > 0 ? 0xFF3DDC84 : 0xFF8A8F97);

			int ax = cl + 24 + this.font.width(o) + 5;

			Ui.text(g, this.font, a, ax, y + 14, it.ahLow() > 0 ? 0xFFF2C14E : 0xFF8A8F97);

			// Mini sparkline in the free space below the metric, colored by trend.
			int sparkW = 28;
			int sparkX = right - sparkW;

			if (!note.isEmpty()) {
				Ui.right(g, this.font, note, right, y + 14, 0xFF8A8F97);
			} else if (sparkX > ax + this.font.width(a) + 6) {
				double[] sp = it.spark();
				double[] range = Chart.range(sp);

				if (range != null && sp.length > 1) {
					Chart.line(g, sp, range[0], range[1], sparkX, y + 13, sparkW, 10,
						sp[sp.length - 1] >= firstPositive(sp) ? 0xFF3DDC84 : 0xFFFF3B4E);
				}
			}
		}

		g.disableScissor();

		if (rows.isEmpty()) {
			String msg = MarketData.marketLoadedAt() == 0 ? "Loading prices..."
				: "Nothing matches";

			Ui.text(g, this.font, msg, cl + 6, listTop + 8, 0xFF8A8F97);
		}

		int track = cb - listTop;

		if (rows.size() * ROW > track) {
			// The thumb is scaled to the visible fraction, at least 14 px. A 200 px track over 400
			// px of rows gives a 100 px thumb.
			int thumb = Math.max(14, track * track / (rows.size() * ROW));
			double max = rows.size() * ROW - track;
			int ty = listTop + (int)((track - thumb) * (scroll / max));

			g.fill(mid + 3, ty, mid + 5, ty + thumb, 0x55FFFFFF);
		}
	}

	private static double firstPositive(double[] v) {
		for (double x : v) {
			if (x > 0) {
				return x;
			}
		}
		return 0;
	}

	/** The hero item + price chart + market stats + actions. */
	private void drawPanel(GuiGraphicsExtractor g, int mx, int my) {
		Ui.card(g, panelX1, panelY1, panelX2, panelY2, 0x40111112, 0xFF26282B);

		MarketItem it = MarketData.item(selected);

		if (it == null) {
			Ui.text(g, this.font, MarketData.marketLoadedAt() == 0 ? "Loading..."
				: "Pick an item", panelX1 + 8, panelY1 + 8, 0xFF8A8F97);

			return;
		}

		int x = panelX1 + 6;

		Ui.item(g, ItemKeys.stackFor(selected), x, panelY1 + 6, 1f);

		// Title, favorite star and optional pin.
		// The range chips sit beside the title when there's room, otherwise on a second row.
		int chipBudget = 0;

		for (String lab : RANGE_LABELS) {
			chipBudget += this.font.width(lab) + 11;
		}

		int titleRoom = panelX2 - 40 - (x + 20);
		// The chips go beside the title only if at least 80 px of title room remains.
		boolean chipsBeside = titleRoom - chipBudget >= 80;
		int chipsLeft = chipsBeside
			? ranges(g, RANGE_LABELS, range(), panelX2 - 6, panelY1 + 7)
			: panelX2 - 6;

		if (!chipsBeside) {
			ranges(g, RANGE_LABELS, range(), panelX2 - 6, panelY1 + 18);
		}

		boolean fav = Settings.get().favorites.contains(selected);
		boolean pin = Settings.get().pinned.contains(selected);
		boolean leftover = LeftoverKeys.isLeftover(selected);
		String star = fav ? "\u2605" : "\u2606";
		String pinLabel = leftover ? (pin ? "In All" : "Add to All") : "";
		int titleMax = Math.max(48, chipsLeft - 34 - (x + 20)
			- (pinLabel.isEmpty() ? 0 : this.font.width(pinLabel) + 10));
		String title = Ui.clip(this.font, ItemKeys.name(selected), titleMax);

		Ui.text(g, this.font, title, x + 20, panelY1 + 6, 0xFFEEF0F3);

		starX = x + 20 + this.font.width(title) + 5;
		starY = panelY1 + 5;

		boolean overStar = Ui.inside(mx, my, starX - 2, starY - 1, starX + this.font.width(star) + 2, starY + 10);

		Ui.text(g, this.font, star, starX, starY + 1,
			fav ? 0xFFF2C14E : (overStar ? 0xFFEEF0F3 : 0xFF8A8F97));

		// Leftover pin, only offered on leftover items.
		if (pinLabel.isEmpty()) {
			pinX = -100;
			pinW = 0;
		} else {
			pinX = starX + this.font.width(star) + 6;
			pinW = this.font.width(pinLabel);

			boolean overPin = Ui.inside(mx, my, pinX - 2, starY - 1, pinX + pinW + 2, starY + 10);

			Ui.text(g, this.font, pinLabel, pinX, starY + 1,
				pin ? 0xFFF2C14E : (overPin ? 0xFFEEF0F3 : 0xFF8A8F97));
		}

		Ui.text(g, this.font, Ui.clip(this.font, unitText(it),
			Math.max(40, panelX2 - 10 - (x + 20))), x + 20, panelY1 + 16, 0xFF8A8F97);

		// The chart itself.
		int cx = panelX1 + 6;
		int cw = Math.max(40, (panelX2 - 6) - cx);
		int chH = Math.max(40, chartBottom - chartTop);

		if (chart.empty()) {
			// Empty chart: a placeholder box with a status message.
			g.fill(cx, chartTop, cx + cw, chartBottom, 0x30000000);

			String msg = loading ? "Loading history..." : "No history for this range yet";

			Ui.text(g, this.font, msg, cx + (cw - this.font.width(msg)) / 2, chartTop + chH / 2 - 4, 0xFF8A8F97);
		} else {
			chart.render(g, this.font, cx, chartTop, cw, chH, mx, my);
		}

		// Footer: the lines chip sits at the left, the filter label right-aligned.
		int fy = chartBottom + 13;

		// While the item filter owns this row, replace the controls so nothing overlaps.
		if (drawFilter(g, mx, my)) {
			drawStats(g, it);
			return;
		}

		int on = 0;

		for (int i = 0; i < LINE_LABELS.length; i++) {
			if (line(i)) {
				on++;
			}
		}

		String chip = "Lines (" + on + ")";

		linesX = cx;
		linesY = fy - 2;
		linesW = this.font.width(chip) + 8;

		boolean overChip = Ui.inside(mx, my, linesX, linesY, linesX + linesW, linesY + 12);

		g.fill(linesX, linesY, linesX + linesW, linesY + 12,
			linesOpen ? 0xFF2F7BFF : (overChip ? 0xFF1E2023 : 0xFF161719));

		Ui.text(g, this.font, chip, linesX + 4, fy, 0xFFEEF0F3);

		// Filter label: click opens the per-item price filter.
		String label = filterLabel(selected);
		filterLabelX = panelX2 - 6 - this.font.width(label);

		boolean overFilter = Ui.inside(mx, my, filterLabelX - 2, fy - 2, panelX2 - 4, fy + 10);
		boolean active = !label.equals("Filter");

		Ui.text(g, this.font, label, filterLabelX, fy,
			overFilter ? 0xFFEEF0F3 : (active ? 0xFFF2C14E : 0xFF7FB2FF));

		// A quiet gesture hint, only when it fits between the two chips.
		String hint = chart.zoomed() ? "double-click to reset" : "drag \u00b7 scroll to zoom";
		int hx = linesX + linesW + 8;

		if (hx + this.font.width(hint) < filterLabelX - 8) {
			Ui.text(g, this.font, hint, hx, fy, 0xFF61656E);
		}

		drawStats(g, it);
	}

	private void drawStats(GuiGraphicsExtractor g, MarketItem it) {
		int col = (panelX2 - panelX1 - 14) / 3;
		// Key stats in display units, shown as per-unit prices.
		double dv = divisor(it);
		double flip = it.flip() / dv;
		double ch = it.change7d();

		// 24h range from the sparkline.
		double[] sp = it.spark();
		double lo = Double.MAX_VALUE;
		double hi = 0;

		// Zero points are gaps and are skipped. If all points are zero, hi stays 0 and the range
		// shows "-".
		for (double v : sp) {
			if (v > 0) {
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
			}
		}

		// AH Average: the leftover median, else the last charted average, else the cheapest AH.
		double ahMed = LeftoverAh.displayMedian(it);

		// Written as !(x > 0) so a NaN median also falls through to the next source.
		if (!(ahMed > 0) && lastM.length > 0) {
			// Rendered AH Average, already in display price per item.
			for (int i = lastM.length - 1; i >= 0; i--) {
				if (lastM[i] > 0) {
					// lastM is already in display units; multiplying by dv returns it to the raw
					// price that the stats row divides again.
					ahMed = lastM[i] * dv;
					break;
				}
			}
		}

		if (!(ahMed > 0) && it.ahLow() > 0) {
			ahMed = it.ahLow();
		}

		String[][] stats = {
			{"Best order", it.orders() > 0 ? Money.format(it.orders() / dv) : "-"},
			{"AH Average", ahMed > 0 ? Money.format(ahMed / dv) : "-"},
			{"Flip", flip == 0 ? "-" : Money.signed(flip)},
			{"Cheapest AH", it.ahLow() > 0 ? Money.format(it.ahLow() / dv) : "-"},
			{"7d change", Double.isNaN(ch) ? "-" : Money.percent(ch)},
			{"24h range", hi > 0 ? Money.format(lo / dv) + " - " + Money.format(hi / dv) : "-"},
		};

		int[] colors = {0xFF3DDC84, 0xFFF2C14E, Ui.flipColor(flip), 0xFFF2C14E, Ui.trend(ch), 0xFFEEF0F3};
		int shown = statRows * 3;

		for (int i = 0; i < shown; i++) {
			int sx = panelX1 + 7 + i % 3 * col;
			int sy = statsY + i / 3 * 22;

			Ui.text(g, this.font, Ui.clip(this.font, stats[i][0], col - 4), sx, sy, 0xFF8A8F97);
			Ui.text(g, this.font, Ui.clip(this.font, stats[i][1], col - 4), sx, sy + 10, colors[i]);
		}
	}

	/** "12s ago" / "3m ago" age label. */
	static String ago(long at) {
		// A time in the future shows as "0s ago"; minutes round down, so 119 s shows "1m ago".
		long sec = Math.max(0, (System.currentTimeMillis() - at) / 1000);

		return sec < 60 ? sec + "s ago" : sec / 60 + "m ago";
	}

	/** Compact order-size label: 12000 -> "12.0K", 3.4M -> "3.4M". */
	static String count(double n) {
		if (n >= 1_000_000) {
			return String.format(Locale.ROOT, "%.1fM", n / 1_000_000);
		}

		if (n >= 10_000) {
			return String.format(Locale.ROOT, "%.1fK", n / 1_000);
		}

		// Below 10,000 the full number is shown, rounded with comma grouping, so 9999 gives
		// "9,999".
		return String.format(Locale.ROOT, "%,d", Math.round(n));
	}

	/** Hidden-market items show only when the Hidden chip is toggled on. */
	private static boolean showHidden;
	/** Hit box of the Hidden chip, set each frame while listed. */
	private int hiddenChipX, hiddenChipW;

	/** Whether the user hid this item from the list. */
	static boolean marketHidden(String key) {
		return key != null && Settings.get().marketHidden != null && Settings.get().marketHidden.contains(key);
	}

	private static void toggleMarketHidden(String key, boolean group) {
		Set<String> off = Settings.get().marketHidden;

		if (off == null) {
			off = new HashSet<>();
			Settings.get().marketHidden = off;
		}

		if (group) {
			// Hide or unhide the whole material family in one click.
			String prefix = materialPrefix(key);
			// The clicked item's state decides the direction for the whole family: hide all or
			// show all.
			boolean hide = !off.contains(key);

			for (MarketItem item : MarketData.all()) {
				if (item.key().startsWith(prefix)) {
					if (hide) {
						off.add(item.key());
					} else {
						off.remove(item.key());
					}
				}
			}
		} else if (!off.remove(key)) {
			off.add(key);
		}

		Settings.save();
	}

	private static String materialPrefix(String key) {
		int cut = key.indexOf('_');

		// No underscore, or one at the start, means no family; the key is used as is.
		if (cut <= 0) {
			return key;
		}

		String head = key.substring(0, cut);

		// Only netherite, diamond and iron group by their first word. For other keys the prefix is
		// the full key, which matches that key and any key that starts with it.
		return head.equals("netherite") || head.equals("diamond") || head.equals("iron")
			? head + "_" : key;
	}
}
