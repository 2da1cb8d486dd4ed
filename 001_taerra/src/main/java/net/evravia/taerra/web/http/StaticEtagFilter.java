package net.evravia.taerra.web.http;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers revalidations of the built-in console with {@code 304 Not Modified}. Hashes
 * of the file contents serve as weak {@code ETag}s; every response revalidates through
 * {@code Cache-Control: no-cache}. Responses served downstream get their {@code ETag}
 * header replaced by the file's hash.
 */
final class StaticEtagFilter extends HttpFilter {
	
	private static final @NotNull String IF_NONE_MATCH = "If-None-Match";
	private static final @NotNull String ETAG = "ETag";
	/** The classloader the console files are read from. */
	private final transient @NotNull ClassLoader loader;
	/** The hashes of the files keyed by their request path, computed once per path. */
	private final transient @NotNull Map<String, String> etags = new ConcurrentHashMap<>();
	
	/** @param loader the plugin classloader the console files are read from */
	StaticEtagFilter(final @NotNull ClassLoader loader) {
		this.loader = loader;
	}
	
	/** @return the weak ETag of the content, or {@code null} when SHA-256 is unavailable */
	static @Nullable String hash(final @NotNull InputStream in) throws IOException {
		try {
			// The whole file is read into memory to hash it.
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(in.readAllBytes());
			// Keeps the first 16 of the 32 digest bytes, giving 32 hex digits inside W/"...".
			return "W/\"" + HexFormat.of().formatHex(Arrays.copyOf(digest, 16)) + "\"";
		} catch (final NoSuchAlgorithmException ignored) {
			return null;
		}
	}
	
	/**
	 * Tries to answer the request with a response that only contains the ETag, sending
	 * the full response i.e. the file contents otherwise.
	 */
	@Override
	protected void doFilter(
			final @NotNull HttpServletRequest request, final @NotNull HttpServletResponse response,
			final @NotNull FilterChain chain
	) throws IOException, ServletException {
		final @Nullable String etag = this.etag(request);
		if (etag == null) {
			chain.doFilter(request, response);
		} else if (etag.equals(request.getHeader(IF_NONE_MATCH))) {
			// A 304 carries no body, only the headers the client keeps for its next revalidation.
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader(ETAG, etag);
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		} else {
			// Hide the conditional header from the downstream handlers and replace any
			// ETag they set with the hash of the file.
			chain.doFilter(new HttpServletRequestWrapper(request) {
				@Override
				public @Nullable String getHeader(final String name) {
					return IF_NONE_MATCH.equalsIgnoreCase(name) ? null : super.getHeader(name);
				}
				@Override
				public Enumeration<String> getHeaders(final String name) {
					return IF_NONE_MATCH.equalsIgnoreCase(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
				}
			}, new HttpServletResponseWrapper(response) {
				@Override
				public void setHeader(final String name, final String value) {
					// Replacing downstream tags keeps the tag the client stores equal to the one
					// compared on its next request.
					super.setHeader(name, ETAG.equalsIgnoreCase(name) ? etag : value);
				}
				@Override
				public void addHeader(final String name, final String value) {
					super.addHeader(name, ETAG.equalsIgnoreCase(name) ? etag : value);
				}
			});
		}
	}
	
	private @Nullable String etag(final @NotNull HttpServletRequest request) {
		final @NotNull String method = request.getMethod();
		final @NotNull String path = request.getRequestURI();
		// Only GET and HEAD paths outside the API are looked up. Paths with .., // or a backslash
		// skip the filter.
		if ((!"GET".equals(method) && !"HEAD".equals(method))
				|| path.startsWith("/api/") || path.contains("..") || path.contains("//") || path.contains("\\")) {
			return null;
		}
		// A null result is not stored, so missing files are looked up again on every request.
		// Found hashes stay for the life of this filter.
		return this.etags.computeIfAbsent(path, key -> {
			// Directory paths map to their index.html, so / reads web/index.html.
			try (final @Nullable InputStream in = this.loader.getResourceAsStream("web"
					+ (key.endsWith("/") ? key + "index.html" : key))) {
				return in == null ? null : hash(in);
			} catch (final IOException ignored) {
				return null;
			}
		});
	}
	
}
