package net.evravia.taerra.web.auth;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Best-effort browser and OS family read from a {@code User-Agent} header. It is a label for a
 * human, not a fingerprint, so anything unrecognised is simply {@code null} rather than a guess.
 *
 * @param browser the browser family, if recognised
 * @param os the operating system, if recognised
 */
public record Device(
    @Nullable String browser,
    @Nullable String os
) {

    // Order matters: Chrome-derived browsers (Edge, Opera) also claim "Chrome/", and Chrome
    // also claims "Safari/" - so the more specific token has to match first.
    private static final @NotNull List<Map.Entry<String, String>> BROWSERS = List.of(
        Map.entry("Edg", "Edge"),
        Map.entry("OPR/", "Opera"),
        Map.entry("SamsungBrowser", "Samsung Internet"),
        Map.entry("Firefox/", "Firefox"),
        Map.entry("FxiOS", "Firefox"),
        Map.entry("CriOS", "Chrome"),
        Map.entry("Chrome/", "Chrome"),
        Map.entry("Safari/", "Safari")
    );

    // Mobile tokens before the desktop ones: an Android UA also mentions Linux.
    private static final @NotNull List<Map.Entry<String, String>> SYSTEMS = List.of(
        Map.entry("iPhone", "iPhone"),
        Map.entry("iPad", "iPad"),
        Map.entry("Android", "Android"),
        Map.entry("CrOS", "ChromeOS"),
        Map.entry("Windows", "Windows"),
        Map.entry("Macintosh", "macOS"),
        Map.entry("Linux", "Linux")
    );

    /**
     * Reads the family out of a {@code User-Agent} header.
     *
     * @param userAgent the header value, {@code null} when absent
     * @return what was recognised (either field may be {@code null})
     */
    /* @formatter:off */
  public static @NotNull Device of(final @Nullable String userAgent) {
    // A missing header gives both fields null. Any other string, including an empty one, is
    // matched against the token tables.
    return userAgent == null ? new Device(null, null)
        : new Device(match(BROWSERS, userAgent), match(SYSTEMS, userAgent));
  }
  /* @formatter:on */

    private static @Nullable String match(final @NotNull List<Map.Entry<String, String>> known, final @NotNull String userAgent) {
        // The first entry whose token appears anywhere in the header wins, so list order settles
        // ties. Matching is a case-sensitive substring test, so "Edg" also covers longer tokens
        // that begin with it. A header holding "Edg/", "Chrome/" and "Safari/" yields "Edge".
        return known.stream().filter((entry) -> userAgent.contains(entry.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
