/*
 * Keeps per-world build limits and sets of hidden chunk keys in two concurrent maps. The
 * constructor loads both once from limits.yml, and save rewrites the whole file after each change.
 * Readers such as get and hidden query the maps without locking, while the two synchronized
 * mutators serialize changes and file writes. Hidden sets are never edited in place: each change
 * stores a new immutable set, so HiddenAreaMarkers can spot a changed world by comparing set
 * identity between polls.
 */
package net.evravia.taerra.limit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.util.AtomicFiles;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dynamic per-world build limits and hidden chunks, persisted to {@code limits.yml} and applied
 * at runtime. Worlds without a limit are unlimited.
 */
public final class WorldLimits {

    private final @NotNull Plugin plugin;
    private final @NotNull File file;
    /**
     * ConcurrentHashMap rejects null keys and values, so an entry without a world fails its put
     * and is reported by the malformed-entry warning.
     */
    private final @NotNull Map<String, WorldLimit> limits = new ConcurrentHashMap<>();
    // Encoded chunk keys per world, immutable sets swapped in whole on every change.
    private final @NotNull Map<String, Set<Long>> hidden = new ConcurrentHashMap<>();

    public WorldLimits(final @NotNull Plugin plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "limits.yml");
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (final Map<?, ?> entry : yaml.getMapList("limits")) {
            try {
                // A failed cast, a missing number, an unknown shape name or a null world throws a
                // RuntimeException, which skips only this entry; a later entry for the same world
                // replaces an earlier one.
                limits.put((String) entry.get("world"), new WorldLimit(
                        WorldLimit.Shape.valueOf(String.valueOf(entry.get("shape")).toUpperCase(Locale.ROOT)),
                        ((Number) entry.get("min-x")).intValue(),
                        ((Number) entry.get("min-z")).intValue(),
                        ((Number) entry.get("max-x")).intValue(),
                        ((Number) entry.get("max-z")).intValue()
                ));
            } catch (final RuntimeException e) {
                plugin.getLogger().warning("Skipping a malformed limit in limits.yml: " + entry);
            }
        }
        for (final Map<?, ?> entry : yaml.getMapList("hidden")) {
            try {
                final Set<Long> chunks = new HashSet<>();
                for (final Object chunk : (List<?>) entry.get("chunks")) {
                    // Each chunk is read as "x,z", so "3, -2" becomes key(3, -2) after stripping;
                    // a value without a comma fails on xz[1] and drops that world's whole list.
                    final String[] xz = String.valueOf(chunk).split(",");
                    chunks.add(ChunkCoordinate.key(Integer.parseInt(xz[0].strip()), Integer.parseInt(xz[1].strip())));
                }
                hidden.put((String) entry.get("world"), Set.copyOf(chunks));
            } catch (final RuntimeException e) {
                plugin.getLogger().warning("Skipping malformed hidden chunks in limits.yml: " + entry);
            }
        }
    }

    /** @return the limit of {@code worldName}, or {@code null} if it is unlimited. */
    public @Nullable WorldLimit get(final @NotNull String worldName) {
        return limits.get(worldName);
    }

    /** @return a snapshot of all hidden chunks per (namespaced) world name. */
    public @NotNull Map<String, Set<Long>> hidden() {
        // The copy is shallow and shares the sets themselves, which is what lets callers compare
        // them by reference.
        return Map.copyOf(hidden);
    }

    /** @return whether the chunk is hidden in {@code worldName}. */
    public boolean hidden(final @NotNull String worldName, final int chunkX, final int chunkZ) {
        // Worlds with no hidden chunks have no entry at all, hence the null check.
        final Set<Long> chunks = hidden.get(worldName);
        return chunks != null && chunks.contains(ChunkCoordinate.key(chunkX, chunkZ));
    }

    /** Sets or clears (for {@code null}) the limit of {@code worldName} and saves the file. */
    public synchronized void set(final @NotNull String worldName, final @Nullable WorldLimit limit) {
        if (limit == null) {
            limits.remove(worldName);
        } else {
            limits.put(worldName, limit);
        }
        save();
    }

    /** Hides or unhides the chunks in {@code worldName} and saves the file. */
    public synchronized void setHidden(final @NotNull String worldName, final @NotNull Collection<Long> chunks,
                                       final boolean hide) {
        // The set is copied, modified and swapped in under the lock, so readers never see a
        // half-updated set and two callers cannot lose each other's changes.
        final Set<Long> updated = new HashSet<>(hidden.getOrDefault(worldName, Set.of()));
        if (hide) {
            updated.addAll(chunks);
        } else {
            updated.removeAll(chunks);
        }
        // An emptied world is removed rather than stored as an empty set, which keeps it out of
        // the file and out of the hidden() snapshot.
        if (updated.isEmpty()) {
            hidden.remove(worldName);
        } else {
            hidden.put(worldName, Set.copyOf(updated));
        }
        save();
    }

    private void save() {
        final List<Map<String, Object>> entries = new ArrayList<>();
        // Shape names are saved in lowercase and uppercased again on load, so they round-trip.
        limits.forEach((world, limit) -> entries.add(Map.of(
                "world", world,
                "shape", limit.shape().name().toLowerCase(Locale.ROOT),
                "min-x", limit.minX(),
                "min-z", limit.minZ(),
                "max-x", limit.maxX(),
                "max-z", limit.maxZ()
        )));
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("limits", entries);
        final List<Map<String, Object>> hiddenEntries = new ArrayList<>();
        // Chunks are sorted by encoded key so the file order does not depend on hash order between
        // saves.
        hidden.forEach((world, chunks) -> hiddenEntries.add(Map.of(
                "world", world,
                "chunks", chunks.stream()
                                .mapToLong(Long::longValue).sorted()
                                .mapToObj(chunk -> ChunkCoordinate.keyX(chunk) + "," + ChunkCoordinate.keyZ(chunk))
                                .toList()
        )));
        yaml.set("hidden", hiddenEntries);
        try {
            // A failed write is only logged; the in-memory state stays changed, and the next
            // successful save writes it out.
            AtomicFiles.write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save limits.yml", e);
        }
    }
}
