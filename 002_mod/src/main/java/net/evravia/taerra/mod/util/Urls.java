package net.evravia.taerra.mod.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class Urls {
    private Urls() {
    }

    /**
     * URL-encodes a value for a query string.
     */
    public static String query(@NotNull final String value) {
        // Also escapes '/' and '+'. "a b+c" becomes "a+b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * URL-encodes a value for a path segment. {@code URLEncoder} escapes spaces as
     * '+', but a '+' in a path stays a literal plus — '%20' is the unambiguous form
     * everywhere.
     */
    @NotNull
    public static String segment(@NotNull final String value) {
        // A literal '+' is already %2B at this point, so only spaces are turned into %20. "a b+c"
        // becomes "a%20b%2Bc".
        return query(value).replace("+", "%20");
    }
}
