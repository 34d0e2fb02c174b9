/*
 * Draws a HUD panel each frame that sums profit and cost over the priced positions from
 * MarketData. It keeps the four lines with the largest absolute profit. The summary is the
 * portfolio error, a loading or empty note, or the signed profit with its percent. The panel is
 * sized from its text widths, capped at 220, then placed and scaled through Hud, and its scaled
 * bottom edge is stored in bottom.
 */
package com.talbetro.mod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Small HUD panel (placed as {@code portfolio}): the portfolio's total profit and its top
 * holdings by absolute profit, at most 4.
 */
public final class PortfolioHud {
	private PortfolioHud() {}

	private static final int GREEN = 0xFF4CE5B1;
	private static final int RED = 0xFFFF6B81;
	private static final int MUTED = 0xFFA6AAB1;
	private static final int WHITE = 0xFFEEF0F3;
	private static final int MAX_ROWS = 4;

	/** Bottom edge of the panel this frame; 0 when it is hidden. */
	static int bottom;

	private record Line(String name, double pnl) {}

	public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		bottom = 0;
		final Minecraft mc = Minecraft.getInstance();
		final Settings.Values s = Settings.get();
		boolean edit = Hud.editing();

		// In Hud edit mode the panel still draws when no portfolio is configured, so it stays
		// visible there.
		if (!s.hud || (s.portfolio.isBlank() && !edit) || Hud.hidden()) {
			Hud.clear("portfolio");
			return;
		}

		// Build lines; largest absolute profit first.
		List<Line> lines = new ArrayList<>();
		double pnl = 0;
		double cost = 0;
		for (Position pos : MarketData.positions()) {
			if (!InvValue.priced(pos)) continue;
			double p = InvValue.profit(pos);
			pnl += p;
			// Cost is entry times filled and serves only as the percent denominator.
			cost += pos.entry() * pos.filled();
			lines.add(new Line(ItemKeys.name(pos.item()), p));
		}
		// Negating the absolute value ranks big losses alongside big gains, e.g. -300 sorts before
		// +100.
		lines.sort(Comparator.comparingDouble(l -> -Math.abs(l.pnl())));
		if (lines.size() > MAX_ROWS) lines = lines.subList(0, MAX_ROWS);

		String title = MarketData.portfolioName().isEmpty()
				? (s.portfolio.isBlank() ? "Portfolio" : s.portfolio) : MarketData.portfolioName();
		String summary;
		int accent;
		if (!MarketData.portfolioError().isEmpty()) {
			summary = MarketData.portfolioError();
			accent = MUTED;
			// On error the rows are dropped, so the message shows alone and the height stays 26.
			lines.clear();
		} else if (lines.isEmpty()) {
			summary = MarketData.portfolioLoadedAt() == 0 ? "Loading..." : "Nothing to price yet";
			accent = MUTED;
		} else {
			// For example, pnl 50 on cost 200 gives 25%, and zero cost shows 0% rather than
			// dividing by zero.
			final double pct = cost > 0 ? pnl / cost * 100.0 : 0;
			summary = Money.signed(pnl) + "  " + Money.percent(pct);
			accent = pnl >= 0 ? GREEN : RED;
		}

		final Font font = mc.font;
		int width = Math.max(font.width(title), font.width(summary)) + 14;
		for (Line line : lines) {
			// The extra 22 covers the 7 px left pad, 5 px right pad and a 10 px gap between name
			// and value.
			width = Math.max(width, font.width(line.name()) + font.width(Money.signed(line.pnl())) + 22);
		}
		width = Math.min(width, 220);
		// The 26 px fits the title and summary; the rows start at 29 and take 10 px each, plus 3
		// px of padding.
		final int height = 26 + (lines.isEmpty() ? 0 : lines.size() * 10 + 3);
		final float sc = Hud.scale("portfolio", 1f);
		final int[] at = Hud.place("portfolio", 4, 4, Math.round(width * sc), Math.round(height * sc));
		bottom = at[1] + Math.round(height * sc);
		Hud.begin(graphics, at[0], at[1], sc);
		final int x = 0;
		final int y = 0;

		graphics.fill(x, y, x + width, y + height, 0xB0161718);
		graphics.fill(x, y, x + 2, y + height, accent);

		graphics.text(font, title, x + 7, y + 4, WHITE, false);
		graphics.text(font, summary, x + 7, y + 15, accent, false);

		int row = y + 29;
		for (Line line : lines) {
			final String value = Money.signed(line.pnl());
			final String name = fit(font, line.name(), width - font.width(value) - 20);
			graphics.text(font, name, x + 7, row, MUTED, false);
			graphics.text(font, value, x + width - 5 - font.width(value), row,
					line.pnl() >= 0 ? GREEN : RED, false);
			row += 10;
		}
		Hud.end(graphics);
	}

	/**
	 * Trims one character at a time until the text plus "..." fits, but keeps at least one
	 * character, so a very narrow max can still overflow.
	 */
	private static String fit(Font font, String text, int max) {
		if (font.width(text) <= max) return text;
		String cut = text;
		while (cut.length() > 1 && font.width(cut + "...") > max) {
			cut = cut.substring(0, cut.length() - 1);
		}
		return cut + "...";
	}
}
