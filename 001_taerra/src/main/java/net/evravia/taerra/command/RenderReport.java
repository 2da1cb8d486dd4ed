/*
 * All helpers are stateless statics. Every decimal figure is formatted with Locale.ROOT, so it
 * always uses a dot separator whatever the server's default locale. Messages.bar uses filled to
 * split its segments.
 */
package net.evravia.taerra.command;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Formats render figures — durations, percentages, sizes and rates — as short text, and sizes the
 * filled part of a progress bar.
 */
public final class RenderReport {

    private RenderReport() {
    }

    /** {@code 47ms}, {@code 3.2s}, {@code 4m 12s}, {@code 2h 5m}. */
    public static @NotNull String duration(final long millis) {
        if (millis < 0) {
            return "unknown";
        }
        if (millis < 1000) {
            return millis + "ms";
        }
        long totalSeconds = millis / 1000;
        if (totalSeconds < 60) {
            // Under a minute, the exact millis keep one decimal: 47500 gives "47.5s".
            return String.format(Locale.ROOT, "%.1fs", millis / 1000.0);
        }
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Seconds are dropped once hours appear: 7512000 ms is 7512 s, which gives hours 2,
        // minutes 312/60 = 5, and so "2h 5m".
        return hours > 0 ? hours + "h " + minutes + "m" : minutes + "m " + seconds + "s";
    }

    public static @NotNull String millis(final double millis) {
        return String.format(Locale.ROOT, "%.1fms", millis);
    }

    public static @NotNull String percent(final double fraction) {
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100.0);
    }

    public static @NotNull String count(final double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    public static @NotNull String megabytes(final long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public static @NotNull String rate(final double perSecond) {
        return String.format(Locale.ROOT, "%.2f/s", perSecond);
    }

    public static int filled(final double fraction, final int width) {
        // The fraction is clamped before rounding, so an overshoot like 1.5 still fills exactly
        // width segments. For example, 0.47 of 20 is 9.4, which gives 9.
        return (int) Math.round(Math.clamp(fraction, 0.0, 1.0) * width);
    }

}
