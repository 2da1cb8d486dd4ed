/*
 * Serves the account endpoints around the taerra_session cookie: reading the account and its
 * avatar, listing and ending the account's signed-in devices, logging out, and logging in. Every
 * POST and DELETE handler first checks Requests.sameOrigin and answers 403 otherwise, while the
 * GET routes only read. A browser logs in either by posting a code to /api/login, or by pairing:
 * /api/login/pair hands out a code and a claim token, and the browser polls /api/login/claim until
 * the code is redeemed. Both paths end in logIn, which sets the cookie, tells the player in game
 * on the main thread and answers with the account.
 */
package net.evravia.taerra.web.http.route;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.Cookie;
import io.javalin.http.SameSite;

import java.util.HashMap;
import java.util.Map;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.web.auth.Device;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.auth.WebSessions;
import net.evravia.taerra.web.http.Requests;
import net.evravia.taerra.web.player.PlayerAvatars;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The account routes: the account itself, logging in and out, and the devices signed in to it. */
public final class AccountRoutes implements Routes {
    private final @NotNull Plugin plugin;
    private final @NotNull Requests requests;
    private final @NotNull WebSessions sessions;
    private final @NotNull WebSettings web;
    private final @NotNull PlayerAvatars avatars;

    public AccountRoutes(
        final @NotNull Plugin plugin,
        final @NotNull Requests requests,
        final @NotNull WebSessions sessions,
        final @NotNull WebSettings web,
        final @NotNull PlayerAvatars avatars
    ) {
        this.plugin = plugin;
        this.requests = requests;
        this.sessions = sessions;
        this.web = web;
        this.avatars = avatars;
    }

    @Override
    public void register(final @NotNull RoutesConfig routes) {
        // The four GET routes only read state and skip the same-origin check; each route below
        // them changes a session and checks it first.
        routes.get("/api/account", this::handleAccountRequest);
        routes.get("/api/account/avatar.png", this::handleAccountAvatarRequest);
        routes.get("/api/account/sessions", this::handleDevicesRequest);
        routes.delete("/api/account/sessions/{id}", this::handleDeviceLogoutRequest);
        routes.post("/api/login", this::handleLoginRequest);
        routes.post("/api/logout", this::handleLogoutRequest);
        routes.post("/api/login/pair", this::handlePairRequest);
        routes.post("/api/login/claim", this::handleClaimRequest);
        routes.post("/api/login/link", this::handleLinkRequest);
    }

    /**
     * Builds the account JSON shared by handleAccountRequest and logIn, with the viewer's
     * permissions as flags. Map.of rejects null values, so the session's name must be present.
     */
    private static @NotNull Map<String, Object> account(final WebSessions.@NotNull Session session, final @NotNull Viewer viewer) {
        return Map.of(
            "uuid", session.uuid().toString(), "name", session.name(),
            "teleport", viewer.canTeleport(), "mod", viewer.usesMod(),
            "markers", viewer.canEditMarkers(), "privateGroups", viewer.canCreatePrivateGroups(),
            "personal", viewer.canKeepPersonalMarkers(),
            "render", viewer.canRender(), "hide", viewer.canHide(),
            "config", viewer.canConfigure());
    }

    /** 200 with the viewer, or 204 when there is no session — the anonymous state is an answer, not an error. */
    private void handleAccountRequest(final @NotNull Context ctx) {
        // no-store keeps a cache from replaying an old account answer after the browser logs in or
        // out.
        ctx.header("Cache-Control", "no-store");
        final var session = sessions.session(ctx.cookie("taerra_session"));
        if (session == null) {
            ctx.status(204);
        } else {
            ctx.json(account(session, requests.viewer(ctx)));
        }
    }

    /** The viewer's avatar as a PNG, or 404 without a session or skin. */
    private void handleAccountAvatarRequest(final @NotNull Context ctx) {
        final var session = sessions.session(ctx.cookie("taerra_session"));
        // Each missing step yields null, so no session, no skin or no rendered PNG all end in the
        // same 404.
        final var skin = session == null ? null : session.skin();
        final var png = skin == null ? null : avatars.png(skin);
        if (png == null) {
            ctx.header("Cache-Control", "no-store").status(404).result("Avatar not found");
            return;
        }
        // A found avatar may be kept by the browser's own cache for 3600 seconds, one hour, but
        // not by shared caches.
        ctx.header("Cache-Control", "private, max-age=3600").contentType("image/png").result(png);
    }

    /** The devices signed in to the viewer's account. */
    private void handleDevicesRequest(final @NotNull Context ctx) {
        ctx.header("Cache-Control", "no-store");
        final var cookie = ctx.cookie("taerra_session");
        final var session = sessions.session(cookie);
        if (session == null) {
            ctx.status(401).result("Not logged in");
            return;
        }
        // The cookie is passed along with the uuid, and each device's current flag is reported as
        // the result gives it. A HashMap is used because browser and os are null for a device
        // without parsed details, which Map.of would reject.
        ctx.json(sessions.devices(session.uuid(), cookie).stream().map(device -> {
            final Map<String, Object> entry = new HashMap<>();
            entry.put("id", device.id());
            entry.put("game", device.game());
            entry.put("browser", device.device() == null ? null : device.device().browser());
            entry.put("os", device.device() == null ? null : device.device().os());
            entry.put("created", device.created());
            entry.put("seen", device.seen());
            entry.put("current", device.current());
            return entry;
        }).toList());
    }

    /** Ends one of the viewer's sessions by its id. */
    private void handleDeviceLogoutRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final var cookie = ctx.cookie("taerra_session");
        final var session = sessions.session(cookie);
        if (session == null) {
            ctx.status(401).result("Not logged in");
            return;
        }
        // Ending the browser's own session logs it out, so its cookie goes with it.
        final var current = sessions.devices(session.uuid(), cookie).stream()
            .anyMatch(device -> device.current() && device.id().equals(ctx.pathParam("id")));
        // This runs after the current check so that check still sees the device list from before
        // the session is ended. A false result answers 404 and leaves the cookie in place.
        if (!sessions.endDevice(session.uuid(), ctx.pathParam("id"))) {
            ctx.status(404).result("No such device");
            return;
        }
        if (current) {
            ctx.removeCookie("taerra_session", "/");
        }
        ctx.status(204);
    }

    private void handleLoginRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        // The whole request body, stripped of surrounding whitespace, is the code; the user agent
        // describes the device the new session belongs to. A null login answers 401.
        final var login = sessions.redeem(ctx.body().strip(), Device.of(ctx.userAgent()));
        if (login == null) {
            ctx.status(401).result("Invalid or expired code");
            return;
        }
        logIn(ctx, login);
    }

    /** A new pairing code, with the claim token the browser polls /api/login/claim with. */
    private void handlePairRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        // seconds is CODE_LIFETIME in whole seconds, telling the browser how long the code stays
        // redeemable.
        final var pair = sessions.pair();
        ctx.header("Cache-Control", "no-store").json(Map.of(
            "code", pair.code(), "claim", pair.claim(), "seconds", WebSessions.CODE_LIFETIME.toSeconds()));
    }

    /**
     * The waiting browser asks whether its code has been redeemed: 410 once it expired, 202 while still waiting,
     * and the login once it arrived.
     */
    private void handleClaimRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        // A 202 answer tells the browser to keep polling with the same claim token; 410 means it
        // must pair again.
        final var claim = sessions.claim(ctx.body().strip(), Device.of(ctx.userAgent()));
        if (claim == null) {
            ctx.header("Cache-Control", "no-store").status(410).result("Expired");
        } else if (claim.login() == null) {
            ctx.header("Cache-Control", "no-store").status(202); // waiting
        } else {
            logIn(ctx, claim.login());
        }
    }

    /** A one-time code that signs the website in as this session's player, with the public address to open. */
    private void handleLinkRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        // A null code, whether from a missing session or one not allowed to link, answers 403.
        final var code = sessions.linkCode(ctx.cookie("taerra_session"));
        if (code == null) {
            ctx.status(403).result("Not allowed");
            return;
        }
        ctx.header("Cache-Control", "no-store").json(Map.of(
            "code", code, "base", web.publicUrl(), "seconds", WebSessions.CODE_LIFETIME.toSeconds()));
    }

    /**
     * The cookie's max age is the session's remaining life in whole seconds: with expires
     * 7,200,000 ms after now it is 7200. The secure flag follows Requests.secure and SameSite is
     * strict.
     */
    private void logIn(final @NotNull Context ctx, final WebSessions.@NotNull Login login) {
        ctx.cookie(new Cookie("taerra_session", login.token(), "/", (int) ((login.session().expires() - System.currentTimeMillis()) / 1000),
            Requests.secure(ctx), true, null, SameSite.STRICT));
        // The player lookup and chat message run as a Bukkit task on the main server thread; an
        // offline player gets no message.
        Bukkit.getScheduler().runTask(plugin, () -> {
            final var player = Bukkit.getPlayer(login.session().uuid());
            if (player != null) {
                player.sendMessage(Messages.webLogin());
            }
        });
        // The viewer is looked up by the new token rather than from the request, whose cookies
        // predate this login.
        ctx.header("Cache-Control", "no-store").json(account(login.session(), sessions.viewer(login.token())));
    }

    private void handleLogoutRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        // Answers 204 whether or not the cookie named a live session, and removes the cookie
        // either way.
        sessions.end(ctx.cookie("taerra_session"));
        ctx.removeCookie("taerra_session", "/");
        ctx.status(204);
    }
}
