/*
 * Shows a portfolio of market positions and closed sales as a list on the left and a detail panel
 * on the right, with a profit chart, stats, and forms to add, edit, sell or remove entries.
 * build() rebuilds the widgets for the current Mode, and drawContent() paints text at the same
 * offsets. Each tick() builds a key from the selected position, span and pricing mode, and reloads
 * chart points when that key changes or every 15 seconds. The load path runs loadPoints, then
 * publish, then redraw, and ends in the chart. Edits go out as JSON ops through send(), and the
 * reply is handled on the client thread. selectedId and selectedSaleId are static, so a selection
 * carries over to new instances of the screen.
 */
package com.talbetro.mod;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Investments: the player's own portfolio, or a read-only view of another trader's. */
public class InvestmentsScreen extends Dashboard {
	/**
	 * Pixel height of one list row. Click hit-testing, scroll limits and list drawing all divide
	 * or step by it, so they stay in line only while they share this value.
	 */
	private static final int ROW = 26;
	/**
	 * Vertical space build() reserves for the /orders sell-impact box. drawSellImpact caps its box
	 * at 34 pixels inside this space.
	 */
	private static final int IMPACT = 36;
	/**
	 * Milliseconds in a day. loadPoints aligns its per-day /orders requests to multiples of this.
	 */
	private static final long DAY = 86_400_000L;

	/**
	 * Static so the picked position survives a new instance. Empty, or an id no longer in the
	 * list, makes current() fall back to the first position and store that id here.
	 */
	private static String selectedId = "";
	/**
	 * When non-empty and matched by currentSale(), the panel shows sale buttons instead of the
	 * position buttons. Clicking a position row clears it.
	 */
	private static String selectedSaleId = "";

	/**
	 * VIEW shows the chart and stats, FORM adds or edits a position, SALE edits a closed sale, and
	 * SELL is the sell prompt.
	 */
	private enum Mode { VIEW, FORM, SALE, SELL }

	private final PriceChart chart = new PriceChart();
	private Mode mode = Mode.VIEW;
	/**
	 * Position open in the edit or sell form. It is null while adding, which is why build() shows
	 * the item picker only in that case.
	 */
	private Position editing;
	private Sale editingSale;
	/**
	 * Item key the picker selects the next time build() creates the form. It is cleared once
	 * applied, so a rebuild does not undo a later pick.
	 */
	private String pendingPick = "";
	/**
	 * Form text lives here rather than only in the boxes, because every rebuildWidgets() creates
	 * new EditBoxes and refills them from these fields.
	 */
	private String formPrice = "";
	private String formAmount = "";
	/**
	 * True when typed prices and amounts count single items rather than market units. syncUnit()
	 * forces it back to true for items whose basis is 1.
	 */
	private boolean perItem = true;
	private ItemPicker picker;
	private EditBox price;
	private EditBox amount;
	private EditBox username;
	private EditBox key;
	private EditBox customBox;
	private EditBox notifyBox;
	/**
	 * Y of the "Notify at" label. -1 means build() made no notify field, so drawView skips the
	 * label.
	 */
	private int notifyLabelY = -1;
	// Sell tab state, and a sell handed over from the item page with its
	// exit price and amount already filled in.
	private boolean sellTab;
	private boolean pendingSell;
	private String pendingSellId = "";
	private double pendingSellEach;
	/**
	 * Clamped to zero or more by selling().
	 */
	private int pendingSellCount;

	private Button unitButton;
	private Button removeButton;
	/**
	 * Id of the position or sale whose remove button has been pressed once. A second press with
	 * the same id sends the removal, and row clicks reset it.
	 */
	private String removeArmed = "";
	private String status = "";
	private boolean statusGood;
	/**
	 * Set while a save is in flight. save, saveSell, saveSale, remove and removeSale return early
	 * while it is set.
	 */
	private boolean busy;
	/**
	 * Pixel offset of the list, kept between zero and the overflow height by mouseScrolled.
	 */
	private double scroll;

	/**
	 * Whether the three summary cards above the list fit. build() shifts bodyTop by 62 pixels with
	 * cards and by 24 without.
	 */
	private boolean cards;
	private int bodyTop;
	private int listTop;
	private int mid;
	/** Right panel bounds, captured in build for where widgets draw. */
	private int panelX1;
	private int panelY1;
	private int panelX2;
	private int panelY2;
	private int chartTop;
	private int chartBottom;
	private int statsY;
	private int statRows;
	private int filterLabelX;
	/**
	 * Past-24h mode: the chart spans a fixed 24 hours, the stats describe a marked point, and the
	 * buttons become Best/Worst/Now/Done.
	 */
	private boolean past;
	// Held across past-points refreshes so marking a time keeps it marked.
	private int pastIndex = -1;
	/**
	 * Per-point profit in step with merged.times(). NaN marks a point hidden by the price filter,
	 * and jump and drawPastStats skip those points.
	 */
	private double[] shownProfit = new double[0];
	/**
	 * Raw per-unit prices for the same points, used for the past-mode sell price and return.
	 */
	private double[] shownPrice = new double[0];

	/**
	 * Incremented by each loadPoints call. Async callbacks compare their captured copy with it and
	 * drop replies from an older load.
	 */
	private int pointsRequest;
	/**
	 * Key of what the chart currently shows. Setting it to "" forces a full reload on the next
	 * tick.
	 */
	private String pointsFor = "";
	private boolean pointsLoading;
	/**
	 * Points merged by the latest publish. It is null while a fresh load has produced nothing yet.
	 */
	private Merged merged;

	/**
	 * Username of another trader shown read-only, or null for the player's own portfolio.
	 */
	private String viewing;
	private List<Position> other = List.of();
	private String otherName = "";
	private String otherError = "";
	/**
	 * When the other trader's portfolio last loaded. Zero means it has not loaded yet, and the
	 * title shows "loading".
	 */
	private long otherAt;
	/**
	 * When pollOther last sent a request, used for its 8-second throttle.
	 */
	private long otherAsked;
	private boolean otherBusy;

	/**
	 * at is when the merge was built, used by tick's 15-second refresh. The three arrays run in
	 * parallel, one entry per chart point.
	 */
	private record Merged(long at, long[] times, double[] prices, double[] filled) {}

	public InvestmentsScreen() {
		super("Investments");
	}

	/** Read-only view of another player's portfolio — opened from Traders. */
	public static InvestmentsScreen viewing(String username) {
		InvestmentsScreen screen = new InvestmentsScreen();
		// otherName is preset so the title shows the requested name before the first reply
		// replaces it with the server's.
		screen.viewing = username;
		screen.otherName = username;
		return screen;
	}

	/** Opens straight into the add form with this item picked. */
	public static InvestmentsScreen adding(String item) {
		InvestmentsScreen screen = new InvestmentsScreen();
		screen.mode = Mode.FORM;
		// build() hands this to the picker once it exists.
		screen.pendingPick = item;
		return screen;
	}

	/** The Sell tab (and the item-page button) — sells from your portfolio, nothing else. */
	public static InvestmentsScreen sellingTab() {
		InvestmentsScreen screen = new InvestmentsScreen();
		// With sellTab set, build() always takes the sell branch, and closeForm returns to SELL
		// instead of VIEW.
		screen.sellTab = true;
		screen.mode = Mode.SELL;
		return screen;
	}

	/** Same, with the item-page exit price/amount already filled in. */
	public static InvestmentsScreen selling(String positionId, double each, int count) {
		InvestmentsScreen screen = sellingTab();
		screen.pendingSell = true;
		// A null id becomes "", so applyPendingSell compares against a string and finds no match
		// unless a position has an empty id.
		screen.pendingSellId = positionId == null ? "" : positionId;
		screen.pendingSellEach = each;
		screen.pendingSellCount = Math.max(0, count);
		return screen;
	}

	@Override
	protected Page page() {
		// The other trader's view is filed under Traders, and the sell tab under Sell.
		return viewing != null ? Page.TRADERS : sellTab ? Page.SELL : Page.INVESTMENTS;
	}

	private boolean hasName() {
		// Viewing another trader needs no name. The own portfolio needs a saved name of at least
		// two characters after trimming.
		return viewing != null || Settings.get().portfolio.trim().length() >= 2;
	}

	private boolean canEdit() {
		// Edits need the own portfolio, a name, and a stored key of at least four characters.
		return viewing == null && hasName() && Settings.get().portfolioKey.length() >= 4;
	}

	/** The pricing switch: the cycling 3-mode picker (one mode active at a time). */
	private static Component valueModeButton() {
		// Each of the three pricing modes labels the button in its own color.
		int color = InvValue.customMode() ? 0xFF7FB2FF : InvValue.ahMode() ? 0xFFF2C14E : 0xFF3DDC84;
		return Component.literal(InvValue.modeLabel()).withColor(color);
	}

	/** Cycles through the three pricing modes; preferences follow in step. */
	private void toggleValueMode(Button b) {
		// Steps through modes 0, 1 and 2 and wraps around: mode 2 gives (2 + 1) % 3 = 0. The older
		// AH flag is kept true only for mode 1.
		int m = (InvValue.mode() + 1) % 3;
		Settings.get().investmentValueMode = m;
		Settings.get().investmentAhValue = m == 1;
		Settings.save();
		pointsFor = ""; // chart history is valued in the old mode
		b.setMessage(valueModeButton());
		// A rebuild is needed because the custom price box, the sell-impact space and the stats
		// layout all depend on the mode.
		rebuildWidgets();
	}

	@Override
	protected void build() {
		// Another trader's view gets a back button and, in VIEW only, the pricing switch. It gets
		// no add button.
		if (viewing != null) {
			addRenderableWidget(Button.builder(Component.literal("< Traders"), b -> minecraft.gui.setScreen(new TradersScreen()))
				.bounds(cr - 78, ct - 1, 78, 18).build());
			if (mode == Mode.VIEW) {
				addRenderableWidget(Button.builder(valueModeButton(), b -> toggleValueMode(b)).bounds(cr - 168, ct - 1, 86, 18).build());
			}
		} else {
			if (hasName() && mode == Mode.VIEW) {
				addRenderableWidget(Button.builder(valueModeButton(), b -> toggleValueMode(b)).bounds(cr - 168, ct - 1, 86, 18).build());
			}
			addRenderableWidget(Button.builder(Component.literal("+ Add item"), b -> openForm(null, "")).bounds(cr - 78, ct - 1, 78, 18).build());
		}
		// Summary cards only when there's room. When the chart gets too short
		// the stats lose a row first, then the sell-impact box is dropped.
		cards = cb - ct >= 290 && cr - cl >= 330;
		bodyTop = cards ? ct + 62 : ct + 24;
		listTop = bodyTop + 14;
		// The list takes 42% of the width, clamped to 140–218 pixels. For example, a width of 400
		// gives 168.
		int listW = Math.max(140, Math.min(218, (int) ((cr - cl) * 0.42)));
		mid = cl + listW;
		panelX1 = mid + 6;
		panelY1 = bodyTop;
		panelX2 = cr;
		panelY2 = cb;
		int buttonsY = panelY2 - 24;
		// A second stat row is kept only when the panel is at least 210 pixels tall.
		statRows = panelY2 - panelY1 >= 210 ? 2 : 1;
		// Rows above the buttons, each only when it will be shown: the
		// sell-impact box, the custom price field and the notify field.
		int impactH = !past && InvValue.ordersMode() ? IMPACT : 0;
		int customH = !past && InvValue.customMode() && viewing == null ? 22 : 0;
		// The notify field appears only in VIEW, outside past mode, for the own portfolio, with a
		// position selected and no sale selected.
		int notifyH = mode == Mode.VIEW && !past && viewing == null && current() != null
			&& (selectedSaleId.isEmpty() || currentSale() == null) ? 22 : 0;
		// Stacks upward from the buttons. For example, with buttonsY 276, impact 36, no custom
		// box, notify 22 and two stat rows: statsY = 276 - 4 - 36 - 0 - 22 - 44 = 170, and
		// chartBottom = 144.
		statsY = buttonsY - 4 - impactH - customH - notifyH - statRows * 22;
		chartTop = panelY1 + 30;
		chartBottom = statsY - 26;
		// A chart shorter than 50 pixels loses the second stat row first, which frees 22 pixels.
		if (chartBottom - chartTop < 50 && statRows == 2) {
			statRows = 1;
			statsY = buttonsY - 4 - impactH - customH - notifyH - 22;
			chartBottom = statsY - 26;
		}
		// If the chart is still under 40 pixels, the sell-impact space is given back.
		// drawSellImpact then finds no room and draws nothing.
		if (chartBottom - chartTop < 40 && impactH > 0) {
			impactH = 0;
			statsY = buttonsY - 4 - customH - notifyH - statRows * 22;
			chartBottom = statsY - 26;
		}
		chart.format(Money::format);
		// The previous widgets are gone after a rebuild. Clearing these refs lets syncUnit and the
		// notify handler see null instead of a stale box.
		removeButton = null;
		unitButton = null;
		picker = null;
		price = null;
		amount = null;
		username = null;
		key = null;

		customBox = null;
		notifyBox = null;
		notifyLabelY = -1;
		int fx = panelX1 + 8;
		int fw = panelX2 - 8 - fx;
		// The setup fields show when no name is saved, or when the add form is opened without a
		// usable key.
		if (!hasName() || mode == Mode.FORM && !canEdit()) {
			int y = panelY1 + 40;
			username = field(fx, y, Math.min(160, fw), "Website username", 24);
			username.setValue(Settings.get().portfolio);
			// Each keystroke is trimmed and saved at once, so hasName() reacts without a separate
			// confirm.
			username.setResponder(t -> { Settings.get().portfolio = t.trim(); Settings.save(); });
			key = field(fx, y + 34, Math.min(160, fw), "Portfolio key", 200);
			mask(key);
			key.setValue(Settings.get().portfolioKey);
			key.setResponder(t -> { Settings.get().portfolioKey = t; Settings.save(); });
			button(mode == Mode.FORM ? "Continue" : "Load", fx, y + 62, 70, b -> {
				// Reload the portfolio with the name and key just entered.
				MarketData.refreshPortfolio();
				if (hasName()) rebuildWidgets();
			});
			if (mode == Mode.FORM) button("Cancel", fx + 76, y + 62, 70, b -> closeForm());
			setInitialFocus(username);
			return;
		}

		// Add or edit form. The item picker appears only when adding, and it pushes the price and
		// amount row down by 32 pixels.
		if (mode == Mode.FORM) {
			int y = panelY1 + 34;
			if (editing == null) {
				// Picking an item re-runs syncUnit, because the per-item toggle depends on the
				// item's basis.
				picker = new ItemPicker(font, fx, y, fw, k -> syncUnit());
				addRenderableWidget(picker.box());
				if (!pendingPick.isEmpty()) {
					picker.pick(pendingPick);
					pendingPick = "";
				}
				y += 32;
			}
			// Price and amount split the width, with a 6-pixel gap between them.
			int half = (fw - 6) / 2;
			price = field(fx, y + 12, half, "Price paid", 16);
			price.setValue(formPrice);
			price.setResponder(t -> formPrice = t);
			amount = field(fx + half + 6, y + 12, fw - half - 6, "Amount", 16);
			amount.setValue(formAmount);
			amount.setResponder(t -> formAmount = t);
			// Switches between per-item and per-basis-stack entry. save() reads perItem to convert
			// to stored units.
			unitButton = button(unitLabel(), fx, y + 38, Math.min(110, fw), b -> {
				perItem = !perItem;
				b.setMessage(Component.literal(unitLabel()));
			});
			button(editing == null ? "Add investment" : "Save changes", fx, panelY2 - 24, Math.min(110, half + 20), b -> save());
			button("Cancel", fx + Math.min(110, half + 20) + 4, panelY2 - 24, 70, b -> closeForm());
			// Hides the unit toggle for unstacked items and resets perItem, now that unitButton
			// exists.
			syncUnit();
			setInitialFocus(editing == null ? picker.box() : price);
			return;
		}

		// Sale edit takes the exit price and amount as typed, with no unit toggle.
		if (mode == Mode.SALE) {
			int y = panelY1 + 34;
			int half = (fw - 6) / 2;
			price = field(fx, y + 12, half, "Exit price", 16);
			price.setValue(formPrice);
			price.setResponder(t -> formPrice = t);
			amount = field(fx + half + 6, y + 12, fw - half - 6, "Amount", 16);
			amount.setValue(formAmount);
			amount.setResponder(t -> formAmount = t);
			button("Save sale", fx, panelY2 - 24, Math.min(110, half + 20), b -> saveSale());
			button("Cancel", fx + Math.min(110, half + 20) + 4, panelY2 - 24, 70, b -> {
				mode = Mode.VIEW;
				editingSale = null;
				rebuildWidgets();
			});
			setInitialFocus(price);
			return;
		}

		// The Sell tab, or a jump from the item page, lands here: the prompt
		// is open and editable the moment it appears.
		if (mode == Mode.SELL || sellTab) {
			// A hand-off from the item page is applied once here, and applyPendingSell clears the
			// flag.
			if (pendingSell) applyPendingSell();
			// Without a sell hand-off, the Sell tab opens the prompt for whichever position
			// current() returns.
			if (editing == null && sellTab) {
				// Bare Sell tab: nothing was clicked yet, so open its own
				// selected row instead of leaving an empty panel.
				Position held = current();
				if (held != null) prepareSell(held);
			}
			if (editing != null) {
				int y = panelY1 + 34;
				int half = (fw - 6) / 2;
				price = field(fx, y + 12, half, "Exit price", 16);
				price.setValue(formPrice);
				price.setResponder(t -> formPrice = t);
				amount = field(fx + half + 6, y + 12, fw - half - 6, "Amount", 16);
				amount.setValue(formAmount);
				amount.setResponder(t -> formAmount = t);
				unitButton = button(unitLabel(), fx, y + 38, Math.min(110, fw), b -> {
					perItem = !perItem;
					b.setMessage(Component.literal(unitLabel()));
				});
				button("Sell", fx, panelY2 - 24, Math.min(110, half + 20), b -> saveSell());
				// The bare Sell tab has no Cancel. closeForm would return to SELL, and build()
				// would reopen the prompt for the same row.
				if (!sellTab) button("Cancel", fx + Math.min(110, half + 20) + 4, panelY2 - 24, 70, b -> closeForm());
				syncUnit();
				setInitialFocus(price);
				return;
			}
			// Nothing to sell: fall through to the view.
			if (!sellTab) mode = Mode.VIEW;
		}

		Position cur = current();
		if (past) {
			// Four equal buttons in the row, with 3-pixel gaps and 7 pixels of padding on each
			// side.
			int bw = (panelX2 - panelX1 - 14 - 9) / 4;
			int bx = panelX1 + 7;
			button("Best", bx, buttonsY, bw, b -> jump(1));
			button("Worst", bx + bw + 3, buttonsY, bw, b -> jump(-1));
			button("Now", bx + (bw + 3) * 2, buttonsY, bw, b -> jump(0));
			button("Done", bx + (bw + 3) * 3, buttonsY, bw, b -> {
				past = false;
				pastIndex = -1;
				chart.mark(-1);
				rebuildWidgets();
			});
		} else if (viewing != null) {
			// The read-only view offers only the past-24h chart.
			button("Past 24h", panelX1 + 7, buttonsY, 80, b -> {
				past = true;
				pastIndex = -1;
				rebuildWidgets();
			});
		} else if (!selectedSaleId.isEmpty() && currentSale() != null) {
			// Sale buttons are half the inner width, capped at 80 pixels. Delete gets 16 pixels
			// more for its confirm text.
			int bw = Math.min(80, (panelX2 - panelX1 - 20) / 2);
			button("Edit sale", panelX1 + 7, buttonsY, bw, b -> openSaleForm(currentSale()))
				.active = canEdit();
			removeButton = button("Delete sale", panelX1 + 10 + bw, buttonsY, bw + 16, b -> removeSale());
			removeButton.active = canEdit();
		} else {
			// Sell / Edit / Remove / Notify / Past 24h. The row has to fit the
			// panel however narrow the window gets: a fixed width shoves the
			// last buttons past the panel's right edge.
			int gap = 3;
			int inner = panelX2 - panelX1 - 14;
			// Five buttons with four gaps, at least 32 pixels each. For example, an inner width of
			// 300 gives (300 - 12) / 5 = 57, with extra = 300 - 297 = 3.
			int bw = Math.max(32, (inner - gap * 4) / 5);
			// Whatever the integer division drops goes to Past 24h, so the row
			// still runs edge to edge instead of leaving a dark hole at the end.
			int extra = inner - (bw * 5 + gap * 4);
			int x = panelX1 + 7;
			button("Sell", x, buttonsY, bw, b -> {
				Position p = current();
				if (p != null) openSell(p);
			}).active = canEdit();
			button("Edit", x + bw + gap, buttonsY, bw, b -> {
				Position p = current();
				if (p != null) openForm(p, "");
			}).active = canEdit();
			removeButton = button("Remove", x + (bw + gap) * 2, buttonsY, bw, b -> remove());
			removeButton.active = canEdit();
			// Sets a profit alert from the typed amount, or turns it off.
			button(InvAlerts.buttonLabel(cur), x + (bw + gap) * 3, buttonsY, bw, b -> {
				Position p = current();
				if (p == null || notifyBox == null) return;
				// Reads the typed amount at the time of the press, not at the time of the build.
				double v = parseAmount(notifyBox.getValue());
				InvAlert open = InvAlerts.openFor(p.id());
				// An empty or unchanged amount makes the press a toggle off.
				if (open != null && (v <= 0 || Math.abs(open.value - v) < 1)) {
					InvAlerts.clear(p);
					show("Notification off", true);
					rebuildWidgets();
					return;
				}
				if (v <= 0) {
					show("Type a profit like 5m", false);
					return;
				}
				InvAlerts.setProfit(p, v);
				show("Notifies when profit reaches " + Money.format(v), true);
				rebuildWidgets();
			});
			button("Past 24h", x + (bw + gap) * 4, buttonsY, bw + extra, b -> {
				past = true;
				pastIndex = -1;
				rebuildWidgets();
			});

			// The profit that will trigger the alert, typed in its own box
			// just above the buttons.
			if (cur != null) {
				// In custom mode the notify field moves up 22 pixels, so the custom price box can
				// sit at buttonsY - 20 below it.
				int fieldY = buttonsY - 20 - (InvValue.customMode() ? 22 : 0);
				notifyBox = field(panelX1 + 68, fieldY, Math.min(120, panelX2 - panelX1 - 80), "5m", 16);
				notifyLabelY = fieldY + 5;
				InvAlert open = InvAlerts.openFor(cur.id());
				// An existing alert is written back in compact form, so pressing again with the
				// same text turns it off.
				if (open != null && open.value > 0) notifyBox.setValue(typed(open.value));
			}

			// Custom mode: one editable price per position, sitting just above
			// the stats it drives.
			if (InvValue.customMode() && cur != null) {
				// The id is captured so the responder writes to the position that was selected
				// when this box was built.
				String id = cur.id();
				customBox = field(panelX1 + 72, buttonsY - 20, Math.min(140, panelX2 - panelX1 - 84), "Sell price", 16);
				Double saved = Settings.get().investmentCustomPx.get(id);
				if (saved != null && saved > 0) customBox.setValue(plain(saved));
				customBox.setResponder(t -> {
					double v = parseAmount(t);
					// A non-positive or unreadable price removes the stored entry rather than
					// saving zero.
					if (v > 0) Settings.get().investmentCustomPx.put(id, v);
					else Settings.get().investmentCustomPx.remove(id);
					Settings.save();
					pointsFor = ""; // force the chart to re-plot at the new price
				});
			}
		}
		// The filter row sits 13 pixels under the chart. Changing the filter redraws the current
		// position with its view kept.
		buildFilter(cur == null ? "" : cur.item(), panelX1 + 6, chartBottom + 13, panelX2 - 6,
			() -> { Position p = current(); if (p != null) redraw(p, true); });
	}

	/**
	 * which > 0 picks the highest profit, which < 0 the lowest, and 0 the newest point. For
	 * example, with profits [NaN, 5, -2, 8]: Best marks index 3, Worst marks index 2, and Now
	 * stores -1, which pastPick resolves to 3.
	 */
	private void jump(int which) {
		if (shownProfit.length == 0) return;
		int pick = -1;
		for (int i = 0; i < shownProfit.length; i++) {
			if (Double.isNaN(shownProfit[i])) continue;
			if (pick < 0 || which > 0 && shownProfit[i] > shownProfit[pick] || which < 0 && shownProfit[i] < shownProfit[pick] || which == 0) pick = i;
		}
		pastIndex = which == 0 ? -1 : pick;
		markPast();
	}

	/** Resolves -1 to the newest real point — Now lands on a marker, not -1. */
	private int pastPick() {
		if (shownProfit.length == 0) return -1;
		if (pastIndex >= 0 && pastIndex < shownProfit.length && !Double.isNaN(shownProfit[pastIndex])) return pastIndex;
		for (int i = shownProfit.length - 1; i >= 0; i--) if (!Double.isNaN(shownProfit[i])) return i;
		return -1;
	}

	/**
	 * Outside past mode, -1L clears the marker. Otherwise the marker goes at the chosen point's
	 * timestamp.
	 */
	private void markPast() {
		int i = past ? pastPick() : -1;
		chart.mark(i >= 0 && merged != null ? merged.times()[i] : -1L);
	}

	private String unitLabel() {
		// Editing uses the position's item, adding uses the picker's pick, and "" applies when
		// neither exists.
		String k = editing != null ? editing.item() : picker == null ? "" : picker.picked();
		MarketItem item = MarketData.item(k);
		if (item == null || item.basis() <= 1) return "Price per item";
		return perItem ? "Price per item" : "Price per x" + item.basis();
	}

	private void syncUnit() {
		if (unitButton == null) return;
		String k = editing != null ? editing.item() : picker == null ? "" : picker.picked();
		MarketItem item = MarketData.item(k);
		// Only items whose basis is above 1 can be priced per stack.
		boolean stacked = item != null && item.basis() > 1;
		unitButton.visible = stacked;
		if (!stacked) perItem = true;
		unitButton.setMessage(Component.literal(unitLabel()));
	}

	/** Opens the add/edit form; an existing position is shown per item. */
	private void openForm(Position p, String item) {
		mode = Mode.FORM;
		editing = p;
		pendingPick = item;
		status = "";
		if (p != null) {
			MarketItem mi = MarketData.item(p.item());
			int basis = mi == null ? 1 : mi.basis();
			boolean x1 = basis > 1;
			perItem = true;
			formPrice = plain(x1 ? p.entry() / basis : p.entry());
			formAmount = plain(x1 ? p.qty() * basis : p.qty());
		} else {
			perItem = true;
			formPrice = "";
			formAmount = "";
		}
		rebuildWidgets();
	}

	private void closeForm() {
		// The Sell tab's form always ends back on its own view.
		mode = sellTab ? Mode.SELL : Mode.VIEW;
		editing = null;
		pendingSell = false;
		rebuildWidgets();
	}

	/** Opens the sell prompt with the exit price/amount already entered. */
	private void applyPendingSell() {
		pendingSell = false;
		Position match = null;
		for (Position p : MarketData.positions()) {
			if (p.id().equals(pendingSellId)) {
				match = p;
				break;
			}
		}
		if (match == null) {
			editing = null;
			return;
		}
		editing = match;
		// Selects the sold row and deselects any sale, so the list highlights it.
		selectedId = match.id();
		selectedSaleId = "";
		MarketItem mi = MarketData.item(match.item());
		int basis = mi == null ? 1 : Math.max(1, mi.basis());
		boolean x1 = basis > 1;
		perItem = true;
		formPrice = plain(x1 ? pendingSellEach : pendingSellEach * basis);
		double shown = x1 ? pendingSellCount : (double) pendingSellCount / basis;
		formAmount = plain(shown);
		status = "";
	}

	/** Opens the sell prompt for a row: exit price/amount pre-filled. */
	private void prepareSell(Position p) {
		mode = Mode.SELL;
		editing = p;
		pendingSell = false;
		selectedId = p.id();
		selectedSaleId = "";
		MarketItem mi = MarketData.item(p.item());
		int basis = mi == null ? 1 : Math.max(1, mi.basis());
		boolean x1 = basis > 1;
		perItem = true;
		double mark = InvValue.price(p);
		double each = mark > 0 ? mark : p.entry();
		formPrice = plain(x1 ? each / basis : each);
		formAmount = plain(x1 ? p.qty() * basis : p.qty());
		status = "";
	}

	/** Sets up the prompt and repaints; the picked row stays selected when backed out. */
	private void openSell(Position p) {
		prepareSell(p);
		rebuildWidgets();
	}

	/** Sells from inside your portfolio — inert anywhere but your own position. */
	private void saveSell() {
		// Needs an open sell prompt, and runs only when no save is in flight.
		if (busy || editing == null) return;
		if (!canEdit()) {
			show("Add your portfolio key first", false);
			return;
		}
		double paid = parseAmount(price.getValue());
		double qty = parseAmount(amount.getValue());
		if (paid <= 0 || qty <= 0) {
			show("Enter an exit price and an amount", false);
			return;
		}
		// Exit prices enter the same way as everywhere else: per item on
		// stacked items, unless "per x" is picked. Stored per unit.
		MarketItem item = MarketData.item(editing.item());
		int basis = item == null ? 1 : Math.max(1, item.basis());
		boolean x1 = basis > 1 && perItem;
		// Converts back to stored units. For example, basis 64 with per-item entry, price 10 and
		// qty 128 give exit 640 and units 2.
		double exit = x1 ? paid * basis : paid;
		double units = x1 ? qty / basis : qty;
		// The 0.01% slack lets a full sale of a fractional quantity through after rounding.
		if (units > editing.qty() * 1.0001) {
			show("Quantity is larger than this position", false);
			return;
		}

		JsonObject change = new JsonObject();
		change.addProperty("op", "sell");
		change.addProperty("id", editing.id());
		change.addProperty("item", editing.item());
		change.addProperty("entry", editing.entry());
		change.addProperty("exit", exit);
		change.addProperty("qty", units);
		pointsFor = "";
		// Selling 99.9% or more clears the selection, since the position is expected to go away. A
		// partial sale keeps it.
		selectedId = units >= editing.qty() * 0.999 ? "" : editing.id();
		send(change, "Sold " + ItemKeys.name(editing.item()) + ". Closed profit is on the leaderboard.", true);
	}

	/**
	 * Whole values print with no decimals, and others with two. Locale.ROOT keeps a dot as the
	 * decimal mark. For example, 128.0 becomes "128" and 1.5 becomes "1.50".
	 */
	private static String plain(double v) {
		if (Math.abs(v - Math.rint(v)) < 1.0e-9) return String.valueOf((long) Math.rint(v));
		return String.format(Locale.ROOT, "%.2f", v);
	}

	/**
	 * A dollar figure in the compact form the field takes back in:
	 * 5m, 1.5b, 250k — whatever the value reads as.
	 */
	private static String typed(double v) {
		double abs = Math.abs(v);
		// For example, 5,000,000 gives "5m" and 1,500,000,000 gives "1.5b". Values below a
		// thousand use plain().
		if (abs >= 1_000_000_000) return trimUnit(abs / 1_000_000_000) + "b";
		if (abs >= 1_000_000) return trimUnit(abs / 1_000_000) + "m";
		if (abs >= 1_000) return trimUnit(abs / 1_000) + "k";
		return plain(v);
	}

	/** Two decimals at most, with trailing zeros and a bare point dropped. */
	private static String trimUnit(double v) {
		if (Math.abs(v - Math.rint(v)) < 1.0e-6) return String.valueOf((long) Math.rint(v));
		String s = String.format(Locale.ROOT, "%.2f", v);
		while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Handles both adding and editing. Prices and amounts are converted from per item to stored
	 * units before the JSON op is built.
	 */
	private void save() {
		if (busy) return;
		if (!canEdit()) {
			show("Add your portfolio key first", false);
			return;
		}
		// When adding, the picked item key is used. An empty pick means nothing is chosen.
		String k = editing != null ? editing.item() : picker.picked();
		if (k.isEmpty()) {
			show("Pick an item from the list", false);
			return;
		}
		double paid = parseAmount(price.getValue());
		double qty = parseAmount(amount.getValue());
		if (paid <= 0 || qty <= 0) {
			show("Enter a price and an amount", false);
			return;
		}

		MarketItem item = MarketData.item(k);
		int basis = item == null ? 1 : item.basis();
		// A stacked item prices per item by default; stored per unit.
		boolean x1 = basis > 1 && perItem;
		double entry = x1 ? paid * basis : paid;
		// For example, basis 64 with per item, price 10 and amount 128 store entry 640 and qty 2.
		double units = x1 ? qty / basis : qty;

		JsonObject change = new JsonObject();
		if (editing == null) {
			JsonObject inv = new JsonObject();
			inv.addProperty("item", k);
			inv.addProperty("entry", entry);
			inv.addProperty("qty", units);
			// Records whether the amounts were entered per item ("x1") or per market unit.
			inv.addProperty("mode", x1 ? "x1" : "market");
			change.addProperty("op", "add");
			change.add("investment", inv);
		} else {
			change.addProperty("op", "edit");
			change.addProperty("id", editing.id());
			change.addProperty("entry", entry);
			change.addProperty("qty", units);
			// Edits change entry and qty, which are part of tick's key, and this also forces the
			// chart to reload.
			pointsFor = "";
		}
		String done = (editing == null ? "Added " : "Saved ") + ItemKeys.name(k);
		send(change, done, true);
	}

	/**
	 * The first press arms the button and relabels it. A second press on the same position sends
	 * the removal.
	 */
	private void remove() {
		Position p = current();
		if (p == null || busy) return;
		if (!removeArmed.equals(p.id())) {
			removeArmed = p.id();
			removeButton.setMessage(Component.literal("Click to confirm").withColor(0xFFFF3B4E));
			return;
		}
		removeArmed = "";
		JsonObject change = new JsonObject();
		change.addProperty("op", "remove");
		change.addProperty("id", p.id());
		selectedId = "";
		send(change, "Removed " + ItemKeys.name(p.item()), false);
	}

	/**
	 * Resolves the stored sale id against the current sales list. It returns null when the id is
	 * empty or no longer listed.
	 */
	private Sale currentSale() {
		if (selectedSaleId.isEmpty()) return null;
		for (Sale s : salesList()) {
			if (selectedSaleId.equals(s.id())) return s;
		}
		return null;
	}

	/**
	 * Sales are shown only for the own portfolio.
	 */
	private List<Sale> salesList() {
		return viewing != null ? List.of() : MarketData.sales();
	}

	private void openSaleForm(Sale sale) {
		if (sale == null || !canEdit()) return;
		mode = Mode.SALE;
		editingSale = sale;
		selectedSaleId = sale.id();
		selectedId = "";
		// Sale values are shown exactly as stored, with no unit conversion.
		formPrice = plain(sale.exit());
		formAmount = plain(sale.qty());
		rebuildWidgets();
	}

	/**
	 * Sends the edited sale. The mode returns to VIEW right after sending, and a successful reply
	 * then runs closeForm.
	 */
	private void saveSale() {
		if (busy || editingSale == null) return;
		if (!canEdit()) {
			show("Add your portfolio key first", false);
			return;
		}
		double exit = parseAmount(price.getValue());
		double qty = parseAmount(amount.getValue());
		if (exit <= 0 || qty <= 0) {
			show("Enter an exit price and amount", false);
			return;
		}
		JsonObject change = new JsonObject();
		change.addProperty("op", "sale_edit");
		change.addProperty("id", editingSale.id());
		change.addProperty("entry", editingSale.entry());
		change.addProperty("exit", exit);
		change.addProperty("qty", qty);
		send(change, "Updated sale of " + ItemKeys.name(editingSale.item()), true);
		mode = Mode.VIEW;
		editingSale = null;
	}

	/**
	 * Uses the same two-press confirmation as remove(), keyed on the sale id.
	 */
	private void removeSale() {
		Sale sale = currentSale();
		if (sale == null || busy) return;
		if (!removeArmed.equals(sale.id())) {
			removeArmed = sale.id();
			if (removeButton != null) removeButton.setMessage(Component.literal("Click to confirm").withColor(0xFFFF3B4E));
			return;
		}
		removeArmed = "";
		JsonObject change = new JsonObject();
		change.addProperty("op", "sale_remove");
		change.addProperty("id", sale.id());
		selectedSaleId = "";
		send(change, "Deleted sale of " + ItemKeys.name(sale.item()), false);
	}

	/**
	 * Marks busy and shows "Saving...". The future's reply is handed to the client thread by
	 * minecraft.execute. An empty error string means success, which closes the form or only
	 * rebuilds.
	 */
	private void send(JsonObject change, String done, boolean closeAfter) {
		busy = true;
		show("Saving...", true);
		MarketData.savePortfolio(change).thenAccept(error -> minecraft.execute(() -> {
			busy = false;
			// Nothing to update if the player has left this screen.
			if (minecraft.gui.screen() != this) return;
			if (error.isEmpty()) {
				show(done, true);
				if (closeAfter) closeForm();
				else rebuildWidgets();
			} else {
				show(error, false);
			}
		}));
	}

	private void show(String text, boolean good) {
		status = text;
		statusGood = good;
	}

	private List<Position> positions() {
		// Another trader's list comes from polling, and the own list comes from MarketData.
		return viewing != null ? other : MarketData.positions();
	}

	private void pollOther() {
		// At most one request at a time, and at most one every 8 seconds.
		long now = System.currentTimeMillis();
		if (otherBusy || now - otherAsked < 8_000) return;
		otherBusy = true;
		otherAsked = now;
		// The name is captured so a reply for a different username is ignored. On error the
		// previous positions stay on screen.
		String name = viewing;
		MarketData.portfolioOf(name, true).thenAccept(o -> minecraft.execute(() -> {
			otherBusy = false;
			if (!name.equals(viewing)) return;
			otherError = o.error();
			if (o.error().isEmpty()) {
				other = o.positions();
				otherName = o.name();
				otherAt = System.currentTimeMillis();
			}
		}));
	}

	/**
	 * Returns the selected position. If it is missing, it picks the first and stores its id, which
	 * is how a selection is made implicitly.
	 */
	private Position current() {
		List<Position> list = positions();
		for (Position p : list) if (p.id().equals(selectedId)) return p;
		if (!list.isEmpty()) {
			selectedId = list.get(0).id();
			return list.get(0);
		}
		return null;
	}

	// The chosen span, clamped to the market chart's list of spans.
	private static int range() {
		return Math.max(0, Math.min(MarketScreen.RANGE_HOURS.length - 1, Settings.get().investmentRange));
	}

	/**
	 * Keeps data fresh: it polls the other trader, or watches the own portfolio. Chart reloads
	 * happen only in VIEW.
	 */
	public void tick() {
		if (viewing != null) pollOther();
		else MarketData.watchPortfolio();
		if (mode != Mode.VIEW) return;
		Position p = current();
		// The key covers the id, entry, qty, span (or "past"), and the pricing mode with the
		// custom price. Any change clears the chart and starts a fresh load.
		String want = p == null ? "" : p.id() + "|" + p.entry() + "|" + p.qty() + "|" + (past ? "past" : range())
			+ "|" + (InvValue.customMode() ? "cus:" + InvValue.customMarket(p) : InvValue.ahMode() ? "ah" : "ord");
		if (!want.equals(pointsFor)) {
			pointsFor = want;
			chart.clear();
			merged = null;
			if (p != null) loadPoints(p, false);
		} else if (p != null && merged != null && !pointsLoading && System.currentTimeMillis() - merged.at() > 15_000) {
			loadPoints(p, true);
		}
	}

	/**
	 * Loads the chart points for the chosen span: a flat line at the custom
	 * price, the AH history, or /orders points fetched one day at a time.
	 */
	private void loadPoints(Position p, boolean keepView) {
		// Callbacks capture this id. A newer load bumps pointsRequest, so replies from older loads
		// are dropped.
		int id = ++pointsRequest;
		pointsLoading = true;
		long now = System.currentTimeMillis();
		// Past mode always spans 24 hours. Otherwise the span is the selected range in hours: for
		// example, 24 hours gives now - 86,400,000 ms.
		long since = now - (past ? 24 : MarketScreen.RANGE_HOURS[range()]) * 3_600_000L;
		// Custom: a straight line at YOUR price across the whole span — no
		// history to fetch.
		if (InvValue.customMode()) {
			pointsLoading = false;
			double px = InvValue.customMarket(p);
			// Without a positive custom price, an empty set is published so the chart shows its
			// prompt.
			if (!(px > 0)) {
				publish(p, new MarketData.Points[0], since, keepView || merged != null, true);
				return;
			}
			// The line starts at the position's creation time when that is valid, otherwise one
			// minute ago.
			long start = p.createdAt() > 0 && p.createdAt() < now ? p.createdAt() : now - 60_000;
			MarketData.Points one = new MarketData.Points(new long[] {start, now},
				new double[] {px, px}, new double[] {p.qty(), p.qty()});
			publish(p, new MarketData.Points[] {one}, start, keepView || merged != null, true);
			return;
		}
		// AH mode reads the hourly history covering the span.
		if (InvValue.ahMode()) {
			// The span rounds up to whole hours, with at least 1. For example, 90 minutes asks for
			// 2 hours.
			int hours = Math.max(1, (int) Math.ceil((now - since) / 3_600_000.0));
			MarketData.history(p.item(), hours).whenComplete((h, err) -> minecraft.execute(() -> {
				if (id != pointsRequest) return;
				pointsLoading = false;
				if (h == null || h.times().length == 0) {
					publish(p, new MarketData.Points[0], since, keepView || merged != null, true);
					return;
				}
				// The hourly median, or the AH price where there is none.
				int n = h.times().length;
				long[] t = new long[n];
				double[] price = new double[n];
				double[] fill = new double[n];
				int w = 0;
				// The value uses the filled amount, or the full quantity when nothing is filled.
				double filled = p.filled() > 0 ? p.filled() : p.qty();
				for (int i = 0; i < n; i++) {
					if (h.times()[i] < since) continue;
					// The hourly median is used when positive, otherwise the AH price. Hours
					// before the span and hours without a price are skipped.
					double med = h.median()[i] > 0 ? h.median()[i] : h.ah()[i];
					if (!(med > 0) || !(filled > 0)) continue;
					t[w] = h.times()[i];
					price[w] = med;
					fill[w] = filled;
					w++;
				}
				MarketData.Points one = new MarketData.Points(
					java.util.Arrays.copyOf(t, w), java.util.Arrays.copyOf(price, w), java.util.Arrays.copyOf(fill, w));
				publish(p, new MarketData.Points[] {one}, since, keepView || merged != null, true);
			}));
			return;
		}
		// Rounds since down to a day boundary, so each request covers one whole epoch day. For
		// example, a since 1.5 days into day 3 starts at day 3.
		long first = Math.floorDiv(since, DAY) * DAY;
		List<Long> days = new java.util.ArrayList<>();
		for (long d = first; d <= now; d += DAY) days.add(d);
		MarketData.Points[] parts = new MarketData.Points[days.size()];
		// Counts down from the newest day, so the curve fills in from now backwards.
		java.util.concurrent.atomic.AtomicInteger next = new java.util.concurrent.atomic.AtomicInteger(days.size() - 1);
		java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(days.size());
		// Newest day first, two requests in flight at a time.
		Runnable[] worker = new Runnable[1];
		long from = since;
		// Each run claims the next index. Its completion starts another run, which keeps the
		// number of requests in flight at the number started below.
		worker[0] = () -> {
			int i = next.getAndDecrement();
			if (i < 0) return;
			MarketData.points(p.item(), p.qty(), days.get(i)).whenComplete((pts, err) -> minecraft.execute(() -> {
				if (id != pointsRequest) return;
				// Parts are stored by day index, so publish merges them in day order whatever
				// order they arrive in.
				parts[i] = pts;
				boolean doneAll = left.decrementAndGet() == 0;
				// Paint after every piece, not just the last: the curve builds
				// toward now instead of sitting blank for the whole fetch.
				publish(p, parts, from, keepView || merged != null, doneAll);
				if (doneAll) pointsLoading = false;
				worker[0].run();
			}));
		};
		// Starts two chains, or one when there is only a single day.
		for (int k = 0; k < Math.min(2, days.size()); k++) worker[0].run();
		if (days.isEmpty()) pointsLoading = false;
	}

	/** Merges the fetched parts from since on, ending with the live price once all are in. */
	private void publish(Position p, MarketData.Points[] parts, long since, boolean keepView, boolean done) {
		int total = 0;
		for (MarketData.Points pt : parts) if (pt != null) total += pt.times().length;
		long[] t = new long[total + 1];
		double[] price = new double[total + 1];
		double[] fill = new double[total + 1];
		int n = 0;
		for (MarketData.Points pt : parts) {
			if (pt == null) continue;
			for (int i = 0; i < pt.times().length; i++) {
				// Points before since and points with a non-positive or NaN price or fill are
				// dropped.
				if (pt.times()[i] < since || !(pt.prices()[i] > 0) || !(pt.filled()[i] > 0)) continue;
				t[n] = pt.times()[i];
				price[n] = pt.prices()[i];
				fill[n] = pt.filled()[i];
				n++;
			}
		}
		double live = InvValue.price(p);
		// The live point is added only after every part has arrived, and only when no point lies
		// within the last second.
		if (done && InvValue.priced(p) && live > 0 && p.filled() > 0
			&& (n == 0 || t[n - 1] < System.currentTimeMillis() - 1000)) {
			t[n] = System.currentTimeMillis();
			price[n] = live;
			fill[n] = p.filled();
			n++;
		}
		// Stamped now, so tick's 15-second refresh counts from this publish.
		merged = new Merged(System.currentTimeMillis(), java.util.Arrays.copyOf(t, n),
			java.util.Arrays.copyOf(price, n), java.util.Arrays.copyOf(fill, n));
		redraw(p, keepView);
	}

	/**
	 * Recomputes profit from merged without fetching again, so filter changes apply at once.
	 * Profit is (price - entry) × filled: for example, entry 100, price 120 and filled 3 give 60.
	 */
	private void redraw(Position p, boolean keepView) {
		if (merged == null) return;
		MarketItem item = MarketData.item(p.item());
		int basis = item == null ? 1 : Math.max(1, item.basis());
		double[] f = filterFor(p.item());
		double[] prices = merged.prices();
		// A price outside the filter becomes a gap, not a zero profit.
		double[] profit = new double[prices.length];
		for (int i = 0; i < prices.length; i++) {
			double each = prices[i] / basis;
			// The filter bounds are per item, and a zero bound is treated as unset.
			boolean out = (f[0] > 0 && each < f[0]) || (f[1] > 0 && each > f[1]);
			profit[i] = out ? Double.NaN : (prices[i] - p.entry()) * merged.filled()[i];
		}
		shownProfit = profit;
		shownPrice = prices;
		// One green "Profit" series. keepView tells the chart to keep its current view rather than
		// reset it.
		chart.set(merged.times(), new double[][] {profit}, new String[] {"Profit"}, new int[] {0xFF3DDC84}, new boolean[] {true}, true, keepView);
		markPast();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();
		// The picker first: when its suggestion box is open it draws over the list below it.
		if (picker != null && (picker.click(mx, my) || picker.covers(mx, my))) return true;
		if (Ui.inside(mx, my, cl, listTop, mid, cb)) {
			// Converts the click to a row. For example, with listTop 100, a click at y 160 and no
			// scroll gives 60 / 26 = 2.
			int index = (int) ((my - listTop + scroll) / ROW);
			List<Position> list = positions();
			List<Sale> sold = salesList();
			if (index >= 0 && index < list.size()) {
				selectedId = list.get(index).id();
				selectedSaleId = "";
				removeArmed = "";
				pastIndex = -1;
				filterOpen = false;
				// A row click in the Sell tab keeps SELL but clears editing, so build() opens the
				// prompt for the newly picked row.
				if (sellTab) {
					mode = Mode.SELL;
					editing = null;
					editingSale = null;
				} else if (mode != Mode.VIEW) {
					mode = Mode.VIEW;
					editing = null;
					editingSale = null;
				}
				rebuildWidgets();
				return true;
			}
			// Rows after the positions include one "Sold" header when there are sales. For
			// example, with 3 positions, index 4 is the first sale.
			int saleIndex = index - list.size() - (sold.isEmpty() ? 0 : 1);
			if (!sold.isEmpty() && saleIndex >= 0 && saleIndex < sold.size()) {
				selectedSaleId = sold.get(saleIndex).id();
				selectedId = "";
				removeArmed = "";
				pastIndex = -1;
				filterOpen = false;
				mode = Mode.VIEW;
				editing = null;
				editingSale = null;
				rebuildWidgets();
				return true;
			}
		}
		// Span pills: draw-time pixels, so hit-test the same geometry here.
		if (mode == Mode.VIEW && hasName()) {
			// The pills are hit-tested with the same anchor drawView uses. The saved range changes
			// tick's key, which reloads the chart.
			int r = past ? -1 : rangeAt(MarketScreen.RANGE_LABELS, panelX2 - 6, panelY1 + 7, mx, my);
			if (r >= 0) {
				if (r != range()) {
					Settings.get().investmentRange = r;
					Settings.save();
				}
				return true;
			}
			int fc = filterClick(mx, my, filterLabelX);
			// 1 opens the filter and 2 closes it. 3 clears it and redraws the chart.
			if (fc == 1 || fc == 2) {
				filterOpen = fc == 1;
				rebuildWidgets();
				return true;
			}
			if (fc == 3) {
				clearFilter();
				Position p = current();
				if (p != null) redraw(p, true);
				rebuildWidgets();
				return true;
			}
			if (chart.click(mx, my, event.button(), doubleClick)) return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		// Dragging is offered to the chart first.
		if (chart.drag(event.x())) return true;
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// In past mode, releasing on the chart marks the nearest time.
		if (chart.release() && past) {
			int i = chart.nearest(event.x());
			if (i >= 0) {
				pastIndex = i;
				markPast();
			}
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
		// The chart gets the wheel in VIEW. Over the list, the wheel scrolls two rows per notch.
		if (mode == Mode.VIEW && chart.scroll(mx, my, vertical)) return true;
		if (Ui.inside(mx, my, cl, listTop, mid, cb)) {
			// The row count includes the "Sold" header row when there are sales. For example, 10
			// rows at 26 pixels in a 200-pixel list allow 60 pixels of scroll.
			int rows = positions().size() + salesList().size() + (salesList().isEmpty() ? 0 : 1);
			double max = Math.max(0, rows * ROW - (cb - listTop));
			scroll = Math.max(0, Math.min(max, scroll - vertical * ROW * 2));
			return true;
		}
		return super.mouseScrolled(mx, my, horizontal, vertical);
	}

	/**
	 * How many market-basis units one amount unit is — the panel speaks this,
	 * so Bought/Now/Value never disagree with the quantity line.
	 */
	private static double unitScale(Position p) {
		MarketItem item = MarketData.item(p.item());
		int basis = item == null ? 1 : item.basis();
		return Math.max(1, basis);
	}

	/** In the same unit as Bought/Now/Value, or the panel multiplies them apart. */
	private static double shownQty(Position p) {
		return p.qty() * unitScale(p);
	}

	/**
	 * Whole counts get thousands separators. For example, 1500 shows "x1,500 · per item".
	 */
	private static String qtyText(Position p) {
		MarketItem item = MarketData.item(p.item());
		int basis = item == null ? 1 : item.basis();
		double q = shownQty(p);
		String n = Math.abs(q - Math.rint(q)) < 1.0e-9
			? String.format(Locale.ROOT, "%,d", Math.round(q))
			: String.format(Locale.ROOT, "%,.2f", q);
		return "x" + n + " \u00b7 per item";
	}

	@Override
	protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float delta) {
		if (viewing != null) {
			String title = otherName + "'s portfolio";
			Ui.text(g, font, Ui.clip(font, title, cr - 130 - cl), cl, ct + 4, 0xFFF2C14E);
			int lx = cl + Math.min(font.width(title), cr - 130 - cl) + 8;
			// The view counts as live while the last load is under 30 seconds old.
			boolean live = otherAt > 0 && System.currentTimeMillis() - otherAt < 30_000;
			g.fill(lx, ct + 6, lx + 4, ct + 10, live ? 0xFF3DDC84 : 0xFF8A8F97);
			Ui.text(g, font, live ? "live" : otherAt == 0 ? "loading" : "reconnecting", lx + 7, ct + 4, 0xFF8A8F97);
		} else {
			String name = MarketData.portfolioName().isEmpty() ? Settings.get().portfolio : MarketData.portfolioName();
			Ui.text(g, font, "Your investments", cl, ct + 4, 0xFFEEF0F3);
			if (!name.isBlank()) {
				Ui.text(g, font, Ui.clip(font, name, cr - 90 - (cl + font.width("Your investments  "))), cl + font.width("Your investments  "), ct + 4, 0xFF8A8F97);
			}
		}

		List<Position> list = positions();
		if (cards) drawCards(g, ct + 24, list);
		drawList(g, mx, my, list);
		Ui.card(g, panelX1, panelY1, panelX2, panelY2, 0x40111112, 0xFF26282B);

		if (!hasName() || mode == Mode.FORM && !canEdit()) {
			drawSetup(g);
		} else if (mode == Mode.FORM || mode == Mode.SELL && editing != null) {
			drawForm(g);
		} else {
			drawView(g, mx, my);
		}
	}

	/**
	 * Sums value, profit and cost over priced positions only. Best 24h is the largest percent
	 * change from the first positive spark value to the current mode's price.
	 */
	private void drawCards(GuiGraphicsExtractor g, int y, List<Position> list) {
		double value = 0;
		double profit = 0;
		double cost = 0;
		Position best = null;
		double bestChange = -Double.MAX_VALUE;
		boolean any = false;
		for (Position p : list) {
			if (!InvValue.priced(p)) continue;
			any = true;
			double mark = InvValue.price(p);
			value += mark * p.filled();
			profit += InvValue.profit(p);
			cost += p.entry() * p.filled();
			MarketItem item = MarketData.item(p.item());
			if (item != null) {
				// The pricing mode picks which prices the change is measured on.
				double[] spark = InvValue.ahMode() ? item.sparkAh() : item.spark();
				// AH mode prefers the displayed median and falls back to the AH low. Otherwise it
				// uses the orders price.
				double cur = InvValue.ahMode() ? (LeftoverAh.displayMedian(item) > 0 ? LeftoverAh.displayMedian(item) : item.ahLow()) : item.orders();
				double start = 0;
				for (double v : spark) if (v > 0) {
					start = v;
					break;
				}
				if (start > 0 && cur > 0) {
					double c = (cur - start) / start * 100.0;
					if (c > bestChange) {
						bestChange = c;
						best = p;
					}
				}
			}
		}
		// Three cards share the width, with 4-pixel gaps.
		int w = (cr - cl - 8) / 3;
		statCard(g, cl, y, cl + w, y + 30, "Total value", null, any ? Money.format(value) : "-", 0xFFEEF0F3);
		String pl = any ? Money.signed(profit) + (cost > 0 ? "  " + Money.percent(profit / cost * 100.0) : "") : "-";
		statCard(g, cl + w + 4, y, cl + w * 2 + 4, y + 30, "Total profit", null, pl,
			profit >= 0 ? 0xFF3DDC84 : 0xFFFF3B4E);
		statCard(g, cl + w * 2 + 8, y, cr, y + 30, "Best 24h", best == null ? "-" : ItemKeys.name(best.item()),
			best == null ? "" : Money.percent(bestChange), Ui.trend(bestChange));
	}

	/**
	 * Draws a scissored list: positions first, then a "Sold" header and the sales, all stepping by
	 * ROW.
	 */
	private void drawList(GuiGraphicsExtractor g, int mx, int my, List<Position> list) {
		Ui.text(g, font, "Item", cl + 24, bodyTop + 1, 0xFF8A8F97);
		Ui.right(g, font, "Profit", mid - 6, bodyTop + 1, 0xFF8A8F97);
		g.fill(cl, bodyTop + 11, mid, bodyTop + 12, 0xFF26282B);

		// Sold sits below the live positions, under its own header.
		Position sel = mode == Mode.VIEW ? current() : editing;
		g.enableScissor(cl, listTop, mid + 1, cb);
		int y = listTop - (int) scroll;
		for (int i = 0; i < list.size(); i++, y += ROW) {
			// Off-screen rows are skipped, but y still advances, so the rows below keep their
			// places.
			if (y + ROW < listTop || y > cb) continue;
			Position p = list.get(i);
			boolean on = sel != null && sel.id().equals(p.id());
			boolean hover = Ui.inside(mx, my, cl, Math.max(y, listTop), mid, Math.min(y + ROW, cb));
			if (on) {
				Ui.card(g, cl, y, mid, y + ROW - 2, 0xFF1C1D20, 0xFF3B6FD0);
				g.fill(cl, y, cl + 2, y + ROW - 2, 0xFF3DDC84);
			} else if (hover) {
				g.fill(cl, y, mid, y + ROW - 2, 0x16FFFFFF);
			} else if (i % 2 == 0) {
				g.fill(cl, y, mid, y + ROW - 2, 0x0CFFFFFF);
			}

			Ui.item(g, ItemKeys.stackFor(p.item()), cl + 4, y + 4, 1.0F);
			// Profit at the price of the current pricing mode.
			boolean priced = InvValue.priced(p);
			double mark = InvValue.price(p);
			double gain = InvValue.profit(p);
			String pl = priced ? Money.signed(gain)
				: InvValue.customMode() ? "type price" : InvValue.ahMode() ? "no AH" : "no orders";
			int color = !priced ? 0xFF8A8F97 : gain > 0 ? 0xFF3DDC84 : gain < 0 ? 0xFFFF3B4E : 0xFF8A8F97;
			int plX = mid - 6 - font.width(pl);
			Ui.text(g, font, pl, plX, y + 3, color);
			if (priced && p.entry() > 0) {
				Ui.right(g, font, Money.percent((mark - p.entry()) / p.entry() * 100.0), mid - 6, y + 14, color);
			}
			Ui.text(g, font, Ui.clip(font, ItemKeys.name(p.item()), plX - 6 - (cl + 24)), cl + 24, y + 3, 0xFFEEF0F3);
			Ui.text(g, font, Ui.clip(font, qtyText(p), mid - 50 - (cl + 24)), cl + 24, y + 14, 0xFF8A8F97);
		}
		List<Sale> sold = salesList();
		if (!sold.isEmpty()) {
			// The header takes one row, matching the extra row in mouseClicked and mouseScrolled.
			if (y + ROW >= listTop && y <= cb) {
				g.fill(cl, y, mid, y + ROW - 2, 0x0CFFFFFF);
				Ui.text(g, font, "Sold", cl + 8, y + 8, 0xFFF2C14E);
			}
			y += ROW;
			for (int i = 0; i < sold.size(); i++, y += ROW) {
				if (y + ROW < listTop || y > cb) continue;
				Sale s = sold.get(i);
				boolean on = selectedSaleId.equals(s.id());
				boolean hover = Ui.inside(mx, my, cl, Math.max(y, listTop), mid, Math.min(y + ROW, cb));
				if (on) {
					Ui.card(g, cl, y, mid, y + ROW - 2, 0xFF1C1D20, 0xFF3B6FD0);
					g.fill(cl, y, cl + 2, y + ROW - 2, 0xFFF2C14E);
				} else if (hover) {
					g.fill(cl, y, mid, y + ROW - 2, 0x16FFFFFF);
				} else if (i % 2 == 0) {
					g.fill(cl, y, mid, y + ROW - 2, 0x0CFFFFFF);
				}
				Ui.item(g, ItemKeys.stackFor(s.item()), cl + 4, y + 4, 1.0F);
				String pl = Money.signed(s.profit());
				int color = s.profit() > 0 ? 0xFF3DDC84 : s.profit() < 0 ? 0xFFFF3B4E : 0xFF8A8F97;
				int plX = mid - 6 - font.width(pl);
				Ui.text(g, font, pl, plX, y + 3, color);
				Ui.text(g, font, Ui.clip(font, ItemKeys.name(s.item()), plX - 6 - (cl + 24)), cl + 24, y + 3, 0xFFEEF0F3);
				Ui.text(g, font, Ui.clip(font, Money.format(s.entry()) + " \u2192 " + Money.format(s.exit()), mid - 50 - (cl + 24)), cl + 24, y + 14, 0xFF8A8F97);
			}
		}
		g.disableScissor();
		// The empty-list message shows an error first, then a loading or empty message depending
		// on whose portfolio it is. It is red only when an error is present.
		if (list.isEmpty() && sold.isEmpty()) {
			String msg = viewing != null ? !otherError.isEmpty() ? otherError : otherAt == 0 ? "Loading..." : "No investments"
				: !hasName() ? "Link your website portfolio"
				: !MarketData.portfolioError().isEmpty() ? MarketData.portfolioError()
				: MarketData.portfolioLoadedAt() == 0 ? "Loading..." : "No investments yet";
			Ui.text(g, font, Ui.clip(font, msg, mid - cl - 8), cl + 6, listTop + 8,
				(viewing != null ? otherError : MarketData.portfolioError()).isEmpty() ? 0xFF8A8F97 : 0xFFFF3B4E);
		}
	}

	/**
	 * Labels sit just above build()'s setup fields at panelY1 + 40 and + 74, and status goes below
	 * the button.
	 */
	private void drawSetup(GuiGraphicsExtractor g) {
		int x = panelX1 + 8;
		Ui.text(g, font, mode == Mode.FORM ? "Add your key to make changes" : "Link your portfolio", x, panelY1 + 8, 0xFFF2C14E);
		Ui.text(g, font, Ui.clip(font, "Use the same name and key as tradeboard.example", panelX2 - x - 8), x, panelY1 + 20, 0xFF8A8F97);
		Ui.text(g, font, "Username", x, panelY1 + 30, 0xFFC4C8CE);
		Ui.text(g, font, "Key (only needed to make changes)", x, panelY1 + 64, 0xFFC4C8CE);
		drawStatus(g, x, panelY1 + 130);
	}

	/**
	 * y follows build()'s form layout: a 32-pixel step when the item picker is present.
	 */
	private void drawForm(GuiGraphicsExtractor g) {
		int x = panelX1 + 8;
		String heading = mode == Mode.SELL && editing != null ? "Sell " + ItemKeys.name(editing.item())
			: editing == null ? "Add investment" : "Edit " + ItemKeys.name(editing.item());
		Ui.text(g, font, heading, x, panelY1 + 8, 0xFFF2C14E);
		int y = panelY1 + 34;
		if (editing == null) {
			Ui.text(g, font, "Item", x, panelY1 + 24, 0xFFC4C8CE);
			y += 32;
		}
		Ui.text(g, font, mode == Mode.SELL ? "Exit price" : "Price paid", x, y + 2, 0xFFC4C8CE);
		int half = (panelX2 - 8 - x - 6) / 2;
		Ui.text(g, font, mode == Mode.SELL ? "How many to sell" : "How many", x + half + 6, y + 2, 0xFFC4C8CE);
		String hint = mode == Mode.SELL
			? "Confirming sells it from your portfolio and counts the profit on the leaderboard."
			: "Use 1.5m, 250k or 2b. Same as the website.";
		Ui.text(g, font, Ui.clip(font, hint, panelX2 - x - 8), x, y + 62, 0xFF8A8F97);
		drawStatus(g, x, y + 76);
	}

	private void drawStatus(GuiGraphicsExtractor g, int x, int y) {
		if (!status.isEmpty()) Ui.text(g, font, Ui.clip(font, status, panelX2 - x - 8), x, y, statusGood ? 0xFF3DDC84 : 0xFFFF3B4E);
	}

	/**
	 * With no position selected, it shows a loading or hint message and stops.
	 */
	private void drawView(GuiGraphicsExtractor g, int mx, int my) {
		Position p = current();
		int x = panelX1 + 6;
		if (p == null) {
			String empty = viewing != null ? otherAt == 0 ? "Loading..." : "Nothing to show"
				: MarketData.portfolioLoadedAt() == 0 ? "Loading your investments..." : "Click + Add item to start";
			Ui.text(g, font, empty, x + 2, panelY1 + 8, 0xFF8A8F97);
			drawStatus(g, x + 2, panelY1 + 22);
			return;
		}
		MarketItem item = MarketData.item(p.item());
		Ui.item(g, ItemKeys.stackFor(p.item()), x, panelY1 + 6, 1.0F);

		// Past mode replaces the span pills with a tag, and the subtitle
		// with what the chart means.
		int chipsLeft;
		// Past mode shows a fixed tag where the span pills go. chipsLeft bounds the title and
		// subtitle on the right.
		if (past) {
			String tag = "Past 24h";
			chipsLeft = panelX2 - 6 - font.width(tag) - 8;
			g.fill(chipsLeft, panelY1 + 7, panelX2 - 6, panelY1 + 19, 0xFF2F7BFF);
			Ui.text(g, font, tag, chipsLeft + 4, panelY1 + 9, 0xFFEEF0F3);
			chipsLeft -= 3;
		} else {
			chipsLeft = ranges(g, MarketScreen.RANGE_LABELS, range(), panelX2 - 6, panelY1 + 7);
		}
		double q = shownQty(p);
		String qty = Math.abs(q - Math.rint(q)) < 1.0e-9 ? String.valueOf(Math.round(q)) : String.format(Locale.ROOT, "%.2f", q);
		Ui.text(g, font, Ui.clip(font, ItemKeys.name(p.item()) + " x" + qty, chipsLeft - 4 - (x + 20)), x + 20, panelY1 + 6, 0xFFEEF0F3);
		String note = InvAlerts.describe(p);
		// Past mode explains the chart. Otherwise an active alert note takes the place of the
		// "bought" age.
		String sub = past ? InvValue.customMode() ? "if you sold at your price..."
			: InvValue.ahMode() ? "if you sold at AH Average..." : "if you sold to /orders at..."
			: note.isEmpty() ? bought(p.createdAt()) : note;
		Ui.text(g, font, Ui.clip(font, sub, chipsLeft - 4 - (x + 20)), x + 20, panelY1 + 16, 0xFF8A8F97);

		int cw = panelX2 - 6 - x;
		int chH = chartBottom - chartTop;
		if (chart.empty()) {
			g.fill(x, chartTop, x + cw, chartBottom, 0x30000000);
			// An empty chart shows why: no custom price, no history once loading ends, or still
			// loading.
			String msg = InvValue.customMode() && !InvValue.priced(p) ? "Type a sell price"
				: !pointsLoading && merged != null ? "No history for this range yet" : "Loading history...";
			Ui.text(g, font, msg, x + (cw - font.width(msg)) / 2, chartTop + chH / 2 - 4, 0xFF8A8F97);
		} else {
			chart.render(g, font, x, chartTop, cw, chartBottom - chartTop, mx, my);
		}
		// The filter line sits under the chart, with a hint on its left.
		int fy = chartBottom + 13;
		// When drawFilter draws nothing, the hint and the filter label are drawn, and filterLabelX
		// is stored for mouseClicked's hit test.
		if (!drawFilter(g, mx, my)) {
			String hint = pointsLoading && merged != null ? "loading more..."
				: past ? "click the chart to pick a time" : "profit over time";
			String label = filterLabel(p.item());
			filterLabelX = panelX2 - 6 - font.width(label);
			boolean over = Ui.inside(mx, my, filterLabelX - 2, fy - 2, panelX2 - 4, fy + 10);
			Ui.text(g, font, Ui.clip(font, hint, filterLabelX - 8 - x), x, fy, 0xFF8A8F97);
			Ui.text(g, font, label, filterLabelX, fy, over ? 0xFFEEF0F3 : label.equals("Filter") ? 0xFF7FB2FF : 0xFFF2C14E);
		}

		if (past) {
			drawPastStats(g, p, item);
			return;
		}

		// Prices are shown in the same unit as the quantity line above.
		double scale = unitScale(p);
		int basis = item == null ? 1 : item.basis();
		String unit = !(scale > 1) && basis > 1 ? " /x" + basis : " ea";
		boolean priced = InvValue.priced(p);
		double mark = InvValue.price(p);
		double gain = InvValue.profit(p);
		// Custom values the whole position at your one price, not just what's filled.
		double valued = InvValue.customMode() ? p.qty() : p.filled();
		double change = priced && p.entry() > 0 ? (mark - p.entry()) / p.entry() * 100.0 : Double.NaN;
		String[][] stats = {
			{"Bought at", Money.format(p.entry() / scale) + unit},
			{"Now worth", priced ? Money.format(mark / scale) + unit : "-"},
			{"Profit", priced ? Money.signed(gain) : "-"},
			{"Value", priced ? Money.format(mark * valued) : "-"},
			{"Change", Double.isNaN(change) ? "-" : Money.percent(change)},
			{"Priced by", InvValue.modeLabel()}
		};
		int[] colors = {0xFFEEF0F3, Ui.trend(change), Ui.trend(gain), 0xFFEEF0F3, Ui.trend(change), 0xFF8A8F97};
		int col = (panelX2 - panelX1 - 14) / 3;
		// statRows of 1 shows only the first three stats.
		for (int i = 0; i < statRows * 3; i++) {
			int sx = panelX1 + 7 + i % 3 * col;
			int sy = statsY + i / 3 * 22;
			Ui.text(g, font, Ui.clip(font, stats[i][0], col - 4), sx, sy, 0xFF8A8F97);
			Ui.text(g, font, Ui.clip(font, stats[i][1], col - 4), sx, sy + 10, colors[i]);
		}
		if (notifyLabelY >= 0) Ui.text(g, font, "Notify at", panelX1 + 7, notifyLabelY, 0xFFC4C8CE);
		if (InvValue.customMode() && viewing == null) {
			Ui.text(g, font, "Your price", panelX1 + 7, panelY2 - 37, 0xFFC4C8CE);
		}

		// drawSellImpact returns on its own when it does not apply.
		drawSellImpact(g, p, scale, unit);

		if (viewing != null) {
			Ui.right(g, font, "updates live", panelX2 - 7, panelY2 - 19, 0xFF61656E);
		} else if (!canEdit()) {
			Ui.right(g, font, "Key needed to edit", panelX2 - 7, panelY2 - 19, 0xFF8A8F97);
		} else if (!status.isEmpty()) {
			Ui.right(g, font, Ui.clip(font, status, panelX2 - panelX1 - 200), panelX2 - 7, panelY2 - 19, statusGood ? 0xFF3DDC84 : 0xFFFF3B4E);
		}
	}

	// In /orders mode: what selling the whole position into the orders would do.
	private void drawSellImpact(GuiGraphicsExtractor g, Position p, double scale, String unit) {
		if (past || !InvValue.ordersMode()) return;
		// The box goes just below the stats and is skipped when fewer than 28 pixels are left
		// above the buttons.
		int y = statsY + statRows * 22 + 2;
		// Skipped when there is no room left above the buttons.
		if (y + 28 > panelY2 - 24) return;
		int x1 = panelX1 + 6;
		int x2 = panelX2 - 6;
		int h = Math.min(34, panelY2 - 26 - y);
		g.fill(x1, y, x2, y + h, 0x22FF5F6D);
		g.fill(x1, y, x1 + 2, y + h, 0xFFFF3B4E);

		Ui.text(g, font, "If you sold all to /orders", x1 + 6, y + 3, 0xFFEEF0F3);
		if (!p.hasDepth() || !(p.top() > 0)) {
			Ui.text(g, font, Ui.clip(font, "Not enough scanned depth to walk this size yet", x2 - x1 - 12), x1 + 6, y + 15, 0xFF8A8F97);
			return;
		}
		// The price after selling is the floor when it is positive, otherwise the average price.
		double after = p.floor() > 0 ? p.floor() : p.price();
		int crashColor = p.crashPct() < -1 ? 0xFFFF3B4E : p.crashPct() > 1 ? 0xFF3DDC84 : 0xFF8A8F97;
		String line = "Top " + Money.format(p.top() / scale) + unit + " \u2192 after " + Money.format(after / scale)
			+ unit + " " + Money.percent(p.crashPct());
		Ui.text(g, font, Ui.clip(font, line, x2 - x1 - 12), x1 + 6, y + 14, crashColor);
		// Third line only when the box is tall enough for it.
		if (h >= 30) {
			String avg = "Avg " + Money.format(p.price() / scale) + unit + " \u00b7 " + Money.format(p.price() * p.filled())
				+ (p.filled() + 1.0e-9 < p.qty() ? " \u00b7 partial fill" : "");
			Ui.text(g, font, Ui.clip(font, avg, x2 - x1 - 12), x1 + 6, y + 23, 0xFF8A8F97);
		}
	}

	/**
	 * Describes the marked point: time, sell price, profit, return, and the best and worst visible
	 * points.
	 */
	private void drawPastStats(GuiGraphicsExtractor g, Position p, MarketItem item) {
		double scale = unitScale(p);
		int basis = item == null ? 1 : item.basis();
		String unit = !(scale > 1) && basis > 1 ? " /x" + basis : " ea";
		int i = pastPick();
		int best = -1;
		int worst = -1;
		for (int k = 0; k < shownProfit.length; k++) {
			if (Double.isNaN(shownProfit[k])) continue;
			if (best < 0 || shownProfit[k] > shownProfit[best]) best = k;
			if (worst < 0 || shownProfit[k] < shownProfit[worst]) worst = k;
		}
		var clock = java.time.format.DateTimeFormatter.ofPattern("h:mm a").withZone(java.time.ZoneId.systemDefault());
		String[][] stats;
		int[] colors;
		// With no visible point or no merged data, every stat shows "-".
		if (i < 0 || merged == null) {
			stats = new String[][] {{"Time", "-"}, {"Sell price", "-"}, {"Profit/loss", "-"}, {"Return", "-"}, {"Best", "-"}, {"Worst", "-"}};
			colors = new int[] {0xFF8A8F97, 0xFF8A8F97, 0xFF8A8F97, 0xFF8A8F97, 0xFF8A8F97, 0xFF8A8F97};
		} else {
			long t = merged.times()[i];
			double pl = shownProfit[i];
			// Return is measured on the raw price, not the filtered profit. For example, entry 100
			// and price 110 give 10%.
			double ret = p.entry() > 0 ? (shownPrice[i] - p.entry()) / p.entry() * 100.0 : 0.0;
			// The profit label notes when only part of the quantity was filled at that time.
			boolean partial = merged.filled()[i] < p.qty() - 1.0e-9;
			stats = new String[][] {
				{"Time", clock.format(Instant.ofEpochMilli(t)) + " \u00b7 " + ago(t)},
				{"Sell price", Money.format(shownPrice[i] / scale) + unit},
				{partial ? "Profit (part)" : "Profit/loss", Money.signed(pl)},
				{"Return", Money.percent(ret)},
				{"Best", best < 0 ? "-" : Money.signed(shownProfit[best]) + " " + clock.format(Instant.ofEpochMilli(merged.times()[best]))},
				{"Worst", worst < 0 ? "-" : Money.signed(shownProfit[worst]) + " " + clock.format(Instant.ofEpochMilli(merged.times()[worst]))}
			};
			colors = new int[] {0xFFEEF0F3, 0xFFEEF0F3, Ui.trend(pl), Ui.trend(ret), 0xFF3DDC84, 0xFFFF3B4E};
		}
		int col = (panelX2 - panelX1 - 14) / 3;
		for (int k = 0; k < statRows * 3; k++) {
			int sx = panelX1 + 7 + k % 3 * col;
			int sy = statsY + k / 3 * 22;
			Ui.text(g, font, Ui.clip(font, stats[k][0], col - 4), sx, sy, 0xFF8A8F97);
			Ui.text(g, font, Ui.clip(font, stats[k][1], col - 4), sx, sy + 10, colors[k]);
		}
	}

	/**
	 * For example, 135 minutes gives "2h 15m ago", and 45 minutes gives "45m ago".
	 */
	private static String ago(long t) {
		long m = Math.max(0, (System.currentTimeMillis() - t) / 60_000L);
		if (m < 1) return "now";
		if (m < 60) return m + "m ago";
		return m / 60 + "h" + (m % 60 > 0 ? " " + m % 60 + "m" : "") + " ago";
	}

	/**
	 * Hours up to 47 are counted, and longer times show whole days. For example, 50 hours gives
	 * "bought 2 days ago".
	 */
	private static String bought(long at) {
		if (at <= 0) return "";
		long hours = Math.max(0, (System.currentTimeMillis() - at) / 3_600_000L);
		if (hours < 1) return "bought just now";
		if (hours < 48) return "bought " + hours + (hours == 1 ? " hour ago" : " hours ago");
		return "bought " + hours / 24 + " days ago";
	}

	@Override
	protected void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Drawn in the overlay so the picker's suggestions sit above the list.
		if (picker != null) picker.render(g, font, mouseX, mouseY);
	}
}
