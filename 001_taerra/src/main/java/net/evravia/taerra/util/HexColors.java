package net.evravia.taerra.util;

import java.util.Locale;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parsing and formatting of hex colors.
 */
public final class HexColors {

    /**
     * The pattern matches the whole string: exactly six hex digits with an optional leading '#'.
     */
    private static final @NotNull Pattern HEX_RGB = Pattern.compile("#?[0-9A-Fa-f]{6}");

    private HexColors() {
    }

    /**
     * Parses an input such as {@code #3b9ab2} or {@code 3b9ab2} into an RGB value without alpha.
     */
    public static @NotNull OptionalInt parseRgb(final @Nullable String value) {
        if (value == null) {
            return OptionalInt.empty();
        }
        String trimmed = value.trim();
        if (!HEX_RGB.matcher(trimmed).matches()) {
            return OptionalInt.empty();
        }
        // The largest value is 0xFFFFFF, so the result always fits in an int and has zero alpha.
        return OptionalInt.of(Integer.parseInt(trimmed.startsWith("#") ? trimmed.substring(1) : trimmed, 16));
    }

    /**
     * Formats an RGB value as {@code #rrggbb}. Any upper bytes are ignored.
     */
    public static @NotNull String format(final int rgb) {
        // For example, 0xFF00A0B0 becomes "#00a0b0", with lowercase digits and zero padding.
        return String.format(Locale.ROOT, "#%06x", rgb & 0x00FFFFFF);
    }
}
