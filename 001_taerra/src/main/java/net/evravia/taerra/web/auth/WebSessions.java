package net.evravia.taerra.web.auth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.evravia.taerra.util.AtomicFiles;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opaque web session tokens, one-time link codes, pairing codes for logged-out browsers and account-wide server
 * grants, persisted in {@code sessions.yml}.
 *
 * <p>Account settings are one YAML key per account: {@code grants.<uuid>} holds the extra permission nodes granted to
 * that account.</p>
 *
 * <p>Only a SHA-256 hash of each session token is persisted, so a stolen file does not leak usable logins.</p>
 *
 * <p>Sessions last a fixed {@link #SESSION_LIFETIME} after login. Use is only recorded as a last-seen timestamp, and
 * such records alone cause a {@code sessions.yml} write at most once per {@link #SEEN_SAVE}.</p>
 *
 * <p>All public instance methods are synchronized.</p>
 */
public final class WebSessions {

    /** The name of the session cookie. */
    public static final @NotNull String COOKIE = "taerra_session";

    public static final @NotNull Duration SESSION_LIFETIME = Duration.ofDays(30);
    public static final @NotNull Duration CODE_LIFETIME = Duration.ofMinutes(5);

    private static final int TOKEN_BYTES = 32;
    /** A-Z and 2-9 without the look-alikes I, O, 0 and 1. */
    private static final @NotNull String PAIR_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PAIR_LENGTH = 6;
    /** Caps pending pairings; the oldest is dropped when full. */
    static final int MAX_PAIRINGS = 10_000;
    /** Saved sessions kept per account, including a new login. */
    private static final int MAX_SESSIONS = 10;
    /**
     * Five wrong codes within the window lock that approver out.
     */
    private static final int MAX_FAILED_APPROVALS = 5;

    private static final @NotNull Duration APPROVAL_WINDOW = Duration.ofMinutes(1);
    /** Minimum interval between last-seen updates of a session. */
    private static final @NotNull Duration SEEN_STEP = Duration.ofMinutes(1);
    /** How long sightings may wait in memory before they reach disk. A crash loses up to this much liveness. */
    private static final @NotNull Duration SEEN_SAVE = Duration.ofMinutes(10);
    /** Length of the token hash prefix shown as a session id. */
    private static final int ID_LENGTH = 12;

    private final @NotNull File file;
    private final @NotNull Logger logger;
    private final @NotNull SecureRandom random = new SecureRandom();

    /** Link codes by hash of the code. */
    private final @NotNull Map<String, Code> codes = new HashMap<>();
    /** Pending pairings by code. */
    private final @NotNull Map<String, Pairing> pairings = new LinkedHashMap<>();
    /** Failed pairing approvals by approver UUID, to throttle guessing codes. */
    private final @NotNull Map<UUID, Failures> failures = new HashMap<>();
    /** Sessions by hash of their token. */
    private final @NotNull Map<String, Session> sessions = new HashMap<>();
    /** Extra permission nodes per account. */
    private final @NotNull Map<UUID, Set<String>> grants = new HashMap<>();
    /** Keys of sessions opened in game, which are never written to disk. */
    private final @NotNull Set<String> unsaved = new HashSet<>();
    /** Unix millis of the last use per session. */
    private final @NotNull Map<String, Long> seen = new HashMap<>();
    /**
     * Starts at 0, so the first recorded sighting of a saved session after startup writes the
     * file.
     */
    private long seenSaved;

    private @NotNull Runnable onChange = () -> {};

    public WebSessions(final @NotNull File file, final @NotNull Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    private static @NotNull String hash(final @NotNull String token) {
        try {
            // Yields 64 lowercase hex characters, which are used as map and YAML keys.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                                         .digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from the JVM", e);
        }
    }

    private @NotNull String token() {
        final byte @NotNull [] bytes = new byte[TOKEN_BYTES];
        this.random.nextBytes(bytes);
        // 32 random bytes give a 43-character URL-safe token with no padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Calls {@code listener} whenever sessions or grants change. */
    public synchronized void onChange(final @NotNull Runnable listener) {
        // Replaces any previous listener. It runs while this object's lock is held.
        this.onChange = listener;
    }

    /**
     * Adds to the maps without clearing them, so it is meant for an empty instance.
     */
    public synchronized void load() {
        final @NotNull YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.file);
        final @Nullable ConfigurationSection granted = yaml.getConfigurationSection("grants");
        if (granted != null) {
            for (final @NotNull String uuid : granted.getKeys(false)) {
                try {
                    // A key that is not a UUID is skipped. Duplicate nodes in the list collapse
                    // into one.
                    this.grants.put(UUID.fromString(uuid), Set.copyOf(granted.getStringList(uuid)));
                } catch (final IllegalArgumentException e) {
                    this.logger.warning("Skipping malformed grants in sessions.yml: " + uuid);
                }
            }
        }
        final @Nullable ConfigurationSection section = yaml.getConfigurationSection("sessions");
        if (section == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        for (final @NotNull String key : section.getKeys(false)) {
            final @Nullable String uuid = section.getString(key + ".uuid");
            final @Nullable String name = section.getString(key + ".name");
            final @Nullable String skin = section.getString(key + ".skin");
            final long expires = section.getLong(key + ".expires");
            // Expired or incomplete entries are dropped at load and vanish from the file on the
            // next save. A missing skin is allowed.
            if (uuid == null || name == null || expires < now) {
                continue;
            }
            // When created is missing, it falls back to the login time of a full-length session.
            final long created = section.getLong(key + ".created", expires - SESSION_LIFETIME.toMillis());
            try {
                this.sessions.put(key, new Session(UUID.fromString(uuid), name, skin, expires, created,
                        new Device(section.getString(key + ".browser"), section.getString(key + ".os"))));
                // A missing last-seen time falls back to the creation time.
                this.seen.put(key, section.getLong(key + ".seen", created));
            } catch (final IllegalArgumentException e) {
                this.logger.warning("Skipping a malformed session in sessions.yml: " + key);
            }
        }
    }

    /**
     * A typed pairing code normalised to its canonical form, or null when it cannot be a pairing code.
     */
    public static @Nullable String pairCode(final @NotNull String typed) {
        // Whitespace and hyphens are stripped and case folded, so "abc-234" becomes "ABC234".
        final @NotNull String code = typed.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        return code.length() == PAIR_LENGTH
               && code.chars().allMatch(character -> PAIR_ALPHABET.indexOf(character) >= 0) ? code : null;
    }

    /**
     * A one-time link code for {@code uuid}. At most one is outstanding per account.
     */
    public synchronized @NotNull String createCode(final @NotNull UUID uuid, final @NotNull String name,
            final @Nullable String skin) {
        // The session here only carries uuid, name and skin. Its times and device are unused.
        return createCode(new Session(uuid, name, skin, 0, 0, null), Long.MAX_VALUE);
    }

    private @NotNull String createCode(final @NotNull Session who, final long until) {
        final long now = System.currentTimeMillis();
        // Dropping any older code of the same account keeps at most one outstanding code per
        // account. Expired codes of other accounts are purged too.
        this.codes.values().removeIf(old -> old.expires() < now || old.who().uuid().equals(who.uuid()));
        final @NotNull String code = token();
        this.codes.put(hash(code), new Code(who, now + CODE_LIFETIME.toMillis(), until));
        return code;
    }

    /**
     * A fresh link code for another device of this account, valid no longer than the current session. Null when the
     * token is unknown or belongs to a session opened in game.
     */
    public synchronized @Nullable String linkCode(final @Nullable String token) {
        final @Nullable Session session = session(token);
        // token is non-null whenever session is, so hashing it is sound. Sessions opened in game
        // cannot hand out link codes.
        return session == null || this.unsaved.contains(hash(token)) ? null : createCode(session, session.expires());
    }

    /**
     * Consumes a link code and logs the redeeming browser in as the code's account.
     */
    public synchronized @Nullable Login redeem(final @NotNull String code, final @NotNull Device device) {
        final long now = System.currentTimeMillis();
        // The code is removed before the expiry check, so an expired code is consumed too and no
        // code can be redeemed twice.
        final @Nullable Code pending = this.codes.remove(hash(code));
        if (pending == null || pending.expires() < now) {
            return null;
        }
        // Capping at the code's until means a link code made from an existing session never
        // outlives it: a session with 3 days left yields a new one that ends at the same instant,
        // while codes from createCode carry Long.MAX_VALUE and get the full 30 days.
        return login(pending.who(), Math.min(now + SESSION_LIFETIME.toMillis(), pending.until()), device);
    }

    private @NotNull Login login(final @NotNull Session who, final long expires, final @NotNull Device device) {
        final @NotNull String token = token();
        final long now = System.currentTimeMillis();
        final @NotNull Session session = new Session(who.uuid(), who.name(), who.skin(), expires, now, device);
        final @NotNull String key = hash(token);
        // Keep at most MAX_SESSIONS saved sessions per account, including the new one, dropping those that expire
        // first. Sessions opened in game are not counted.
        this.sessions.entrySet()
                     .stream()
                     .filter(entry -> entry.getValue().uuid().equals(who.uuid()) && !this.unsaved.contains(entry.getKey()))
                     .sorted(Comparator.<Map.Entry<String, Session>>comparingLong(entry -> -entry.getValue().expires()))
                     .skip(MAX_SESSIONS - 1L)
                     .map(Map.Entry::getKey)
                     .toList()
                     .forEach(this.sessions::remove);
        // The new session is added after the trim, so it is never counted or dropped. An account
        // with 12 saved sessions keeps the 9 that expire last plus this one.
        this.sessions.put(key, session);
        this.seen.put(key, now);
        save();
        return new Login(token, session);
    }

    /** Opens a pending pairing for a logged-out browser. */
    public synchronized @NotNull Pair pair() {
        final long now = System.currentTimeMillis();
        this.pairings.values().removeIf(pairing -> pairing.expires() < now);
        if (this.pairings.size() >= MAX_PAIRINGS) {
            // The map keeps insertion order, so the first key is the oldest pending pairing.
            // Re-putting a key in approve does not move it.
            this.pairings.remove(this.pairings.keySet().iterator().next());
        }
        // 32 symbols over 6 places give 1,073,741,824 codes against at most 10,000 pending, so the
        // retry loop almost never runs twice.
        @NotNull String code;
        do {
            final @NotNull StringBuilder built = new StringBuilder(PAIR_LENGTH);
            for (int i = 0; i < PAIR_LENGTH; i++) {
                built.append(PAIR_ALPHABET.charAt(this.random.nextInt(PAIR_ALPHABET.length())));
            }
            code = built.toString();
        } while (this.pairings.containsKey(code));
        final @NotNull String claim = token();
        // Only the claim token's hash is kept. The raw token goes to the browser once.
        this.pairings.put(code, new Pairing(hash(claim), now + CODE_LIFETIME.toMillis(), null));
        return new Pair(code, claim);
    }

    /** The outcome of {@link #approve}. */
    public enum Approval {
        APPROVED, UNKNOWN, TOO_MANY
    }

    /**
     * Approves a pairing in the name of {@code uuid}. Counts wrong codes per approver and refuses after
     * {@link #MAX_FAILED_APPROVALS} of them within {@link #APPROVAL_WINDOW}.
     */
    public synchronized @NotNull Approval approve(final @Nullable String code, final @NotNull UUID uuid,
            final @NotNull String name, final @Nullable String skin) {
        final long now = System.currentTimeMillis();
        // A window is never extended (see the put below), so a lockout ends APPROVAL_WINDOW after
        // the first failure, not after the last.
        this.failures.values().removeIf(failure -> failure.until() < now);
        final @Nullable Failures failed = this.failures.get(uuid);
        // Once locked out, even a correct code is refused until the window ends.
        if (failed != null && failed.count() >= MAX_FAILED_APPROVALS) {
            return Approval.TOO_MANY;
        }
        final @Nullable Pairing pairing = code == null ? null : this.pairings.get(code);
        // Approval needs an unapproved pairing, so a second approver cannot take over an approved
        // one. That attempt counts as a failure.
        if (pairing != null && pairing.expires() >= now && pairing.who() == null) {
            // The pairing keeps its original expiry. Approval does not extend it.
            this.pairings.put(code, new Pairing(pairing.claim(), pairing.expires(),
                    new Session(uuid, name, skin, 0, 0, null)));
            return Approval.APPROVED;
        }
        // Any miss counts, including a null code, an expired pairing or one already approved.
        this.failures.put(uuid, failed == null
                                ? new Failures(1, now + APPROVAL_WINDOW.toMillis())
                                : new Failures(failed.count() + 1, failed.until()));
        return Approval.UNKNOWN;
    }

    /**
     * The outcome of polling a pairing: a login once it is approved, or null while it still waits for approval.
     */
    public record Claim(@Nullable Login login) {
    }

    /**
     * Claims a pairing with its claim token, removing it once approved. Null when the pairing is unknown or expired.
     */
    public synchronized @Nullable Claim claim(final @NotNull String claim, final @NotNull Device device) {
        final long now = System.currentTimeMillis();
        final @NotNull String hashed = hash(claim);
        final Map.@Nullable Entry<String, Pairing> entry = this.pairings.entrySet()
                                                                        .stream()
                                                                        .filter(pairing -> pairing.getValue().claim()
                                                                                                  .equals(hashed))
                                                                        .findFirst()
                                                                        .orElse(null);
        // Expired pairings are only pruned in pair(), so expiry must be checked here.
        if (entry == null || entry.getValue().expires() < now) {
            return null;
        }
        final @Nullable Session who = entry.getValue().who();
        if (who == null) {
            // An empty Claim means "keep polling", as opposed to null for an unknown or expired
            // claim token.
            return new Claim(null);
        }
        // Removed before logging in, so a claim token yields at most one login.
        this.pairings.remove(entry.getKey());
        return new Claim(login(who, now + SESSION_LIFETIME.toMillis(), device));
    }

    /**
     * Opens a session that is kept in memory only and never written to disk.
     */
    public synchronized @NotNull String open(final @NotNull UUID uuid, final @NotNull String name,
            final @Nullable String skin) {
        final @NotNull String token = token();
        final @NotNull String key = hash(token);
        final long now = System.currentTimeMillis();
        // In-game sessions have no device, are not written and are not counted by the per-account
        // limit in login.
        this.sessions.put(key, new Session(uuid, name, skin, now + SESSION_LIFETIME.toMillis(), now, null));
        this.seen.put(key, now);
        this.unsaved.add(key);
        return token;
    }

    /**
     * The session behind a cookie token, or null when unknown or expired. Records its use at most once per
     * {@link #SEEN_STEP}; such records alone trigger a write at most once per {@link #SEEN_SAVE}.
     */
    public synchronized @Nullable Session session(final @Nullable String token) {
        if (token == null) {
            return null;
        }
        final @NotNull String key = hash(token);
        final @Nullable Session session = this.sessions.get(key);
        final long now = System.currentTimeMillis();
        if (session == null || session.expires() < now) {
            return null;
        }
        // A session with no last-seen record counts as stale, so its first use is always recorded.
        // A use 30 seconds after the last record changes nothing.
        if (now - this.seen.getOrDefault(key, 0L) >= SEEN_STEP.toMillis()) {
            this.seen.put(key, now);
            // In-game sessions never cause a write. seenSaved is reset by every save, so any other
            // write also restarts the SEEN_SAVE interval.
            if (!this.unsaved.contains(key) && now - this.seenSaved >= SEEN_SAVE.toMillis()) {
                save();
            }
        }
        return session;
    }

    /**
     * A live session as listed to its account: a short id, whether it was opened in game, its device and its times.
     */
    public record Active(@NotNull String id, boolean game, @Nullable Device device, long created, long seen,
            boolean current) {

        public @NotNull String id() {
            return this.id;
        }
    }

    /**
     * Every live session of an account: the current one first, then those opened in game, then by most recent use.
     */
    public synchronized @NotNull List<Active> devices(final @NotNull UUID uuid, final @Nullable String token) {
        final @Nullable String current = token == null ? null : hash(token);
        final long now = System.currentTimeMillis();
        return this.sessions.entrySet()
                            .stream()
                            .filter(entry -> entry.getValue().uuid().equals(uuid) && entry.getValue().expires() >= now)
                            .map(entry -> new Active(entry.getKey().substring(0, ID_LENGTH), this.unsaved.contains(entry.getKey()),
                                    entry.getValue().device(), entry.getValue().created(),
                                    this.seen.getOrDefault(entry.getKey(), entry.getValue().created()),
                                    entry.getKey().equals(current)))
                            .sorted(Comparator.comparing(Active::current)
                                              .thenComparing(Active::game)
                                              .thenComparingLong(Active::seen)
                                              .reversed())
                            .toList();
    }

    /**
     * Ends one of {@code uuid}'s saved sessions by the id shown for it - never another account's, and never one opened
     * in game.
     */
    public synchronized boolean endDevice(final @NotNull UUID uuid, final @NotNull String id) {
        // Only a full-length id is matched, so a short prefix cannot pick an arbitrary session.
        // In-game and other accounts' sessions never match.
        final @Nullable String key = id.length() != ID_LENGTH ? null : this.sessions.entrySet()
                                                                                    .stream()
                                                                                    .filter(entry -> entry.getKey().startsWith(id)
                                                                                            && entry.getValue().uuid().equals(uuid)
                                                                                            && !this.unsaved.contains(entry.getKey()))
                                                                                    .map(Map.Entry::getKey)
                                                                                    .findFirst()
                                                                                    .orElse(null);
        if (key == null) {
            return false;
        }
        this.sessions.remove(key);
        save();
        this.onChange.run();
        return true;
    }

    /** The viewer behind a cookie token. */
    public synchronized @NotNull Viewer viewer(final @Nullable String token) {
        final @Nullable Session session = session(token);
        // Unknown or expired tokens give the anonymous viewer. A valid one also records a
        // sighting.
        return session == null ? Viewer.ANONYMOUS
                               : new Viewer(session.uuid(), this.grants.getOrDefault(session.uuid(), Set.of()));
    }

    /**
     * Accounts by player name; for each name, the session that expires last wins.
     */
    public synchronized @NotNull Map<String, UUID> accountNames() {
        final @NotNull Map<String, UUID> names = new HashMap<>();
        // Sorted by ascending expiry so that later puts overwrite earlier ones, leaving the
        // session that expires last for each name.
        this.sessions.values()
                     .stream()
                     .sorted(Comparator.comparingLong(Session::expires))
                     .forEach(session -> names.put(session.name(), session.uuid()));
        return names;
    }

    /**
     * Every account that has a session.
     */
    public synchronized @NotNull Set<UUID> accounts() {
        return this.sessions.values().stream().map(Session::uuid).collect(Collectors.toSet());
    }

    /**
     * Sets {@code uuid}'s extra permission nodes, replacing them.
     */
    public synchronized void grant(final @NotNull UUID uuid, final @NotNull Set<String> granted) {
        if (Objects.equals(this.grants.get(uuid), granted)) {
            return;
        }
        // The caller's set is copied. Set.copyOf rejects null elements.
        this.grants.put(uuid, Set.copyOf(granted));
        save();
        this.onChange.run();
    }

    /**
     * Removes one node from {@code uuid}'s grants.
     */
    public synchronized void revoke(final @NotNull UUID uuid, final @NotNull String node) {
        final @Nullable Set<String> granted = this.grants.get(uuid);
        if (granted != null && granted.contains(node)) {
            // Routed through grant so the change is saved and reported. Revoking the last node
            // leaves an empty set stored.
            grant(uuid, granted.stream().filter(other -> !other.equals(node)).collect(Collectors.toUnmodifiableSet()));
        }
    }

    /**
     * Ends the session behind {@code token}. A session opened in game was never written to disk, so ending it needs
     * no write.
     */
    public synchronized void end(final @Nullable String token) {
        if (token == null) {
            return;
        }
        final @NotNull String key = hash(token);
        if (this.sessions.remove(key) != null) {
            // remove returns true only for an in-game session, which is not on disk, so the write
            // is skipped.
            if (!this.unsaved.remove(key)) {
                save();
            }
            this.onChange.run();
        }
    }

    /**
     * Ends every session, outstanding code and approved pairing of an account. Returns how many sessions were ended.
     */
    public synchronized int endAll(final @NotNull UUID uuid) {
        // Codes and approved pairings go first, so the save below can also drop the account's
        // grants. It only saves when a session was ended, in-game ones included.
        this.codes.values().removeIf(code -> code.who().uuid().equals(uuid));
        this.pairings.values().removeIf(pairing -> pairing.who() != null && pairing.who().uuid().equals(uuid));
        final int before = this.sessions.size();
        this.sessions.values().removeIf(session -> session.uuid().equals(uuid));
        final int ended = before - this.sessions.size();
        if (ended > 0) {
            save();
            this.onChange.run();
        }
        return ended;
    }

    private void save() {
        final long now = System.currentTimeMillis();
        // Expired sessions stay in memory until the next save.
        this.sessions.values().removeIf(session -> session.expires() < now);
        // Drop bookkeeping of sessions that are gone.
        this.unsaved.retainAll(this.sessions.keySet());
        this.seen.keySet().retainAll(this.sessions.keySet());
        this.seenSaved = now;
        // Drop grants of accounts with no session, link code or approved pairing left.
        this.grants.keySet()
                   .removeIf(uuid -> this.sessions.values().stream().noneMatch(session -> session.uuid().equals(uuid))
                                       && this.codes.values().stream().noneMatch(code -> code.who().uuid().equals(uuid))
                                       && this.pairings.values()
                                                       .stream()
                                                       .noneMatch(pairing -> pairing.who() != null
                                                                                 && pairing.who().uuid().equals(uuid)));
        final @NotNull YamlConfiguration yaml = new YamlConfiguration();
        // Nodes are sorted so the file's content does not depend on set iteration order.
        this.grants.forEach((uuid, granted) -> yaml.set("grants." + uuid, granted.stream().sorted().toList()));
        this.sessions.forEach((key, session) -> {
            if (this.unsaved.contains(key)) {
                return;
            }
            yaml.set("sessions." + key + ".uuid", session.uuid().toString());
            yaml.set("sessions." + key + ".name", session.name());
            yaml.set("sessions." + key + ".skin", session.skin());
            yaml.set("sessions." + key + ".expires", session.expires());
            yaml.set("sessions." + key + ".created", session.created());
            yaml.set("sessions." + key + ".seen", this.seen.get(key));
            if (session.device() != null) {
                yaml.set("sessions." + key + ".browser", session.device().browser());
                yaml.set("sessions." + key + ".os", session.device().os());
            }
        });
        try {
            AtomicFiles.write(this.file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            // A failed write is only logged. The in-memory state stays as it is and is written in
            // full at the next save.
            this.logger.log(Level.SEVERE, "Failed to save sessions.yml", e);
        }
    }

    public record Session(
            @NotNull UUID uuid,
            @NotNull String name,
            @Nullable String skin,
            long expires,
            long created,
            @Nullable Device device
    ) {
    }

    /** A new session and its raw token. */
    public record Login(@NotNull String token, @NotNull Session session) {
    }

    /** The code a logged-out browser displays, and the token it polls with. */
    public record Pair(@NotNull String code, @NotNull String claim) {
    }

    /**
     * until bounds the expiry of the session the code creates.
     */
    private record Code(@NotNull Session who, long expires, long until) {
    }

    /** A pending pairing: claim token (hashed), expiry and the account that approved it, if anybody has. */
    private record Pairing(@NotNull String claim, long expires, @Nullable Session who) {
    }

    /**
     * until ends the window opened by the first failure.
     */
    private record Failures(int count, long until) {
    }
}
