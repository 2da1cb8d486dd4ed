/*
 * Checks Requests.sameOrigin, which reads request headers through a lookup function and also takes
 * the configured public URL. When Sec-Fetch-Site is sent, it decides on its own and only
 * same-origin passes. Otherwise the Origin authority, port included, must equal Host,
 * X-Forwarded-Host or the public URL's authority.
 */
package net.evravia.taerra.web.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestsTest {

    /**
     * Pairs the varargs as name then value, so callers pass an even count; sent::get answers null
     * for any header that was not given.
     */
    private static boolean sameOrigin(final String publicUrl, final String... headers) {
        final Map<String, String> sent = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            sent.put(headers[i], headers[i + 1]);
        }
        return Requests.sameOrigin(sent::get, publicUrl);
    }

    @Test
    void fetchMetadataDecidesAloneOtherwiseTheOriginMustMatchAKnownAuthority() {
        // A foreign Origin is ignored here because Sec-Fetch-Site already says same-origin.
        assertTrue(sameOrigin("", "Sec-Fetch-Site", "same-origin", "Origin", "http://evil.example"));
        assertFalse(sameOrigin("", "Sec-Fetch-Site", "same-site", "Origin", "http://map.example", "Host", "map.example"));
        assertFalse(sameOrigin("", "Sec-Fetch-Site", "none"));
        assertTrue(sameOrigin(""), "neither header");

        // The port is part of the match.
        assertTrue(sameOrigin("", "Origin", "http://127.0.0.1:8100", "Host", "127.0.0.1:8100"));
        assertFalse(sameOrigin("", "Origin", "http://127.0.0.1:8100", "Host", "127.0.0.1"));
        // Behind a proxy: the forwarded host or the configured public URL.
        assertTrue(sameOrigin("", "Origin", "https://map.example", "Host", "10.0.0.2:8100",
                "X-Forwarded-Host", "map.example"));
        // Only the authority of the public URL is compared; its path /taerra plays no part.
        assertTrue(sameOrigin("https://map.example/taerra", "Origin", "https://map.example", "Host", "10.0.0.2:8100"));
        assertFalse(sameOrigin("https://map.example", "Origin", "https://evil.example", "Host", "10.0.0.2:8100"));
        // Origins without an authority never match, not even an absent public URL.
        assertFalse(sameOrigin("", "Origin", "null", "Host", "map.example"));
        // The space keeps this Origin from yielding an authority, so it fails even though Host
        // repeats the same text.
        assertFalse(sameOrigin("", "Origin", "http://bad host", "Host", "bad host"));
    }
}
