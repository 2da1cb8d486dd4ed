package net.evravia.taerra.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validation of user chosen names and descriptions.
 *
 * <p>A name consists of letters, digits and a small set of punctuation, and must contain at least one letter or
 * digit.</p>
 */
public final class Names {

    public static final int MAX_LENGTH = 32;
    public static final int MAX_DESCRIPTION = 280;
    /**
     * This is the body of a regex character class, not a literal list. \p{L} covers letters and
     * \p{N} covers digits. '-' comes last so it is read literally.
     */
    public static final @NotNull String CHARACTERS = "\\p{L}\\p{N} _.,:'&()#!?+-";

    /**
     * The lookahead requires at least one letter or digit. The length of 1 to 32 is checked on the
     * normalized form.
     */
    private static final @NotNull Pattern NAME = Pattern.compile("(?=.*[\\p{L}\\p{N}])[" + CHARACTERS + "]{1," + MAX_LENGTH + "}");

    private Names() {
    }

    /**
     * Validates and normalizes a name.
     *
     * @return the NFC normalized name, or {@code null} when invalid
     */
    public static @Nullable String of(final @Nullable String input) {
        if (input == null) {
            return null;
        }
        // Stripping and NFC normalization come first, so validation applies to exactly the string
        // that is returned.
        String name = Normalizer.normalize(input.strip(), Normalizer.Form.NFC);
        return NAME.matcher(name).matches() ? name : null;
    }

    /**
     * Cleans a free text description. Control characters except line breaks and excess blank lines are removed.
     *
     * @return the description, or {@code null} when nothing remains
     */
    public static @Nullable String description(final @Nullable String input) {
        if (input == null) {
            return null;
        }
        // '\r' is a control character and is removed, so CRLF becomes LF. Runs of three or more
        // newlines shrink to one blank line.
        String text = Normalizer.normalize(input, Normalizer.Form.NFC)
            .replaceAll("[\\p{Cntrl}&&[^\n]]", "")
            .replaceAll("\n{3,}", "\n\n")
            .strip();
        // The cut happens after stripping, so a truncated description can end in whitespace.
        return text.isEmpty() ? null : text.substring(0, Math.min(text.length(), MAX_DESCRIPTION));
    }
}
