package net.evravia.taerra.web.http;

import io.javalin.http.Context;

import java.net.URI;
import java.util.function.Function;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.auth.WebSessions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The per-request building blocks of the web server's HTTP route groups: origin checks, sessions and viewers. */
public final class Requests {
	
	private final @NotNull WebSessions sessions;
	private final @NotNull TaerraConfig config;
	
	/**
	 * @param sessions the sessions cookies resolve against, behind {@link #session} and {@link #viewer}
	 * @param config the hidden-world policy {@link #visible} enforces across the routes
	 */
	public Requests(final @NotNull WebSessions sessions, final @NotNull TaerraConfig config) {
		this.sessions = sessions;
		this.config = config;
	}
	
	/**
	 * Checks whether the request comes from this site, rejecting cross-site writes. A
	 * {@code Sec-Fetch-Site} fetch metadata header decides alone: only {@code same-origin}
	 * passes. An {@code Origin} header without metadata is compared against the request's
	 * {@code Host}, its {@code X-Forwarded-Host} or the authority of the public URL;
	 * requests carrying neither header pass.
	 */
	public static boolean sameOrigin(final @NotNull Context ctx) {
		return sameOrigin(ctx::header, "");
	}
	
	/**
	 * @param header reads a header of the request as sent by the client
	 * @param publicUrl the public URL the Origin header may match instead of the request host
	 */
	public static boolean sameOrigin(final @NotNull Function<String, String> header, final @NotNull String publicUrl) {
		// A fetch metadata header overrides Origin entirely: same-site, cross-site and none all
		// fail here, and Origin is never consulted.
		final @Nullable String site = header.apply("Sec-Fetch-Site");
		if (site != null) {
			return site.equals("same-origin");
		}
		final @Nullable String origin = header.apply("Origin");
		// Without either header there is nothing to compare, so the request passes.
		if (origin == null) {
			return true;
		}
		// An Origin of null, or one that fails to parse, has no authority and rejects the request.
		// Matches are exact and include the port, so localhost:8080 only equals a Host of
		// localhost:8080.
		final @Nullable String from = authority(origin);
		return from != null && (from.equals(header.apply("Host"))
				|| from.equals(header.apply("X-Forwarded-Host"))
				|| from.equals(authority(publicUrl)));
	}
	
	/** @return the authority (host and port) of an URL, or {@code null} for malformed ones */
	private static @Nullable String authority(final @NotNull String url) {
		try {
			// The raw authority keeps any port and user info undecoded. URLs without one yield
			// null.
			return URI.create(url).getRawAuthority();
		} catch (final IllegalArgumentException ignored) {
			return null;
		}
	}
	
	/**
	 * Checks whether the request travelled over HTTPS, directly or behind a proxy
	 * reporting it through {@code X-Forwarded-Proto}.
	 */
	public static boolean secure(final @NotNull Context ctx) {
		// The scheme must be lowercase https, while the forwarded protocol is matched
		// case-insensitively.
		return "https".equals(ctx.scheme()) || "https".equalsIgnoreCase(ctx.header("X-Forwarded-Proto"));
	}
	
	/** @return the session the request's cookie identifies, or {@code null} when it holds none */
	public WebSessions.@Nullable Session session(final @NotNull Context ctx) {
		return this.sessions.session(ctx.cookie("taerra_session"));
	}
	
	/** @return who the request belongs to, as resolved from its session cookie */
	public @NotNull Viewer viewer(final @NotNull Context ctx) {
		return this.sessions.viewer(ctx.cookie("taerra_session"));
	}
	
	/** @return whether the requester's {@link #viewer} may see worlds under the given configured name */
	public boolean visible(final @NotNull Context ctx, final @NotNull String worldName) {
		return this.viewer(ctx).canSee(this.config, worldName);
	}
	
}
