/*
 * Formats dollar amounts as short strings with an optional minus sign, a dollar symbol and K, M, B
 * or T suffixes from ten thousand up, plus signed and percent variants; Locale.ROOT keeps the
 * output the same in every locale.
 */
package com.talbetro.mod;

import java.util.Locale;

public final class Money {
    private Money() {}

    public static String format(double value) {
        double n = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        if (n >= 1_000_000_000_000D) return sign + "$" + trim(n / 1_000_000_000_000D) + "T";
        if (n >= 1_000_000_000D) return sign + "$" + trim(n / 1_000_000_000D) + "B";
        if (n >= 1_000_000D) return sign + "$" + trim(n / 1_000_000D) + "M";
        if (n >= 10_000D) return sign + "$" + trim(n / 1_000D) + "K";
        if (n >= 100D) return sign + "$" + String.format(Locale.ROOT, "%,.0f", n);
        return sign + "$" + String.format(Locale.ROOT, "%,.2f", n).replaceAll("\\.00$", "");
    }

    public static String signed(double value) {
        return (value > 0 ? "+" : "") + format(value);
    }

    public static String percent(double value) {
        return (value > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f%%", value);
    }

    private static String trim(double value) {
        // Values of 100 or more get one decimal and smaller ones get two, so format(1_500_000)
        // gives "1.50", trimmed to "1.5", giving "$1.5M".
        String s = String.format(Locale.ROOT, value >= 100 ? "%.1f" : "%.2f", value);
        // Zeros are stripped only when a dot exists, so a result like "100" keeps its digits.
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }
}
