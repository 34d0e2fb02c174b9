package com.talbetro.mod;

/**
 * One open position from the portfolio.
 */
public record Position(
		String id,
		String item,
		double entry,
		double qty,
		String mode,
		long createdAt,
		double price,
		double filled,
		double profit,
		boolean priced,
		double top,
		double floor,
		double crashPct,
		boolean hasDepth) {

	/** True when the position is priced per single item ({@code x1} mode). */
	public boolean perItem() {
		// The constant comes first, so a null mode gives false.
		return "x1".equals(mode);
	}
}
