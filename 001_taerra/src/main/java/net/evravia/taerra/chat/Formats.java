/*
 * Static helpers that turn version strings, durations and numeric measures into short display
 * text, plus the fill count for a progress bar. Every decimal format uses Locale.ROOT, so a point
 * is the decimal mark whatever the server locale is.
 */
package net.evravia.taerra.chat;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Kleine, geteilte Darstellungsformeln.
 */
public final class Formats {

	private Formats() {
	}

	/**
	 * Stellt Versionen der Form "29-d154678" als "Build 29 (d154678)" dar.
	 */
	@NotNull
	public static String build(@NotNull String version) {
		// Only a whole string of digits, a hyphen and hex digits is rewritten, so "29-d154678"
		// becomes "Build 29 (d154678)". Any other input, such as "29-beta", comes back unchanged.
		return version.replaceFirst("^(\\d+)-(\\p{XDigit}+)$", "Build $1 ($2)");
	}

	/**
	 * Menschenlesbare Dauer; negative Werte bedeuten unbekannt.
	 */
	@NotNull
	public static String duration(long millis) {
		if (millis < 0L) {
			return "unknown";
		}
		// Below one second the raw count is shown, so 250 gives "250ms".
		if (millis < 1_000L) {
			return millis + "ms";
		}
		long totalSeconds = millis / 1_000L;
		// Under a minute one decimal of seconds is kept, so 12345 gives "12.3s".
		if (totalSeconds < 60L) {
			return String.format(Locale.ROOT, "%.1fs", millis / 1_000.0D);
		}
		long hours = totalSeconds / 3_600L;
		long minutes = totalSeconds % 3_600L / 60L;
		long seconds = totalSeconds % 60L;
		// From one hour on, seconds are dropped: 3,725,000 ms is 3725 s, which gives "1h 2m".
		// Under an hour, 125,000 ms gives "2m 5s".
		return hours > 0L ? hours + "h " + minutes + "m" : minutes + "m " + seconds + "s";
	}

	@NotNull
	public static String millis(double millis) {
		return String.format(Locale.ROOT, "%.1fms", millis);
	}

	@NotNull
	public static String percent(double fraction) {
		return String.format(Locale.ROOT, "%.1f%%", fraction * 100.0D);
	}

	@NotNull
	public static String count(double count) {
		return String.format(Locale.ROOT, "%.1f", count);
	}

	@NotNull
	public static String megabytes(long bytes) {
		return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0D);
	}

	@NotNull
	public static String rate(double perSecond) {
		return String.format(Locale.ROOT, "%.2f/s", perSecond);
	}

	/**
	 * Anzahl gefüllter Zeichen einer Fortschrittsleiste mit {@code width} Feldern.
	 */
	public static int filled(double fraction, int width) {
		// The fraction is clamped to 0..1 before scaling, so the result stays within 0..width. For
		// example, 0.53 with width 20 gives 10.6, which rounds to 11.
		return (int) Math.round(Math.clamp(fraction, 0.0D, 1.0D) * width);
	}
}
