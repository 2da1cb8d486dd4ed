package net.evravia.taerra.mod.util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class Distances {
    private Distances() {
    }

    /**
     * Meters, scaled like a map ruler: whole meters below 1 km, one decimal up to 10 km, whole km beyond.
     */
    @NotNull
    public static String format(final double blocks) {
        // Rounding happens before the thresholds, so 999.6 becomes 1000 and prints "1.0km". 12,345
        // prints "12km".
        final long meters = Math.round(blocks);
        if (meters < 1_000L) {
            return meters + "m";
        }
        // Locale.ROOT keeps the decimal point regardless of the user's locale.
        return meters < 10_000L ? String.format(Locale.ROOT, "%.1fkm", meters / 1000.0) : Math.round(meters / 1000.0) + "km";
    }
}
