/*
 * Reads chunk data straight from a world's region files and turns each finished, supported chunk
 * into a ParsedAnvilChunk. sourceForChunk times and counts every request, then hands it to
 * readChunk. readChunk gets a reader from regionFor, which keeps one RegionFileReader per region
 * coordinate. It parses only a few NBT fields and checks the chunk's position, data version and
 * generation status. The reader cache stays open until close releases every handle.
 */
package net.evravia.taerra.rendering.source;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.evravia.taerra.model.RegionCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads chunks straight from a world's region files on disk.
 *
 * <p>Each chunk is read from its region file on demand and parsed into a
 * {@link ParsedAnvilChunk}. Note that {@code sourceForChunk} performs file I/O.</p>
 */
public final class RegionFileChunkSourceProvider implements ChunkSourceProvider, AutoCloseable {
    private static final @NotNull Logger LOGGER = Logger.getLogger(RegionFileChunkSourceProvider.class.getName());

    /**
     * The 64 MiB budget given to NbtAccounter caps how much one chunk parse may account for.
     */
    private static final long NBT_QUOTA_BYTES = 64L * 1024L * 1024L;
    /**
     * Static, so it is shared by every provider: the unsupported-version warning appears once per
     * world id, however many providers are created.
     */
    private static final @NotNull Set<String> WARNED_WORLDS = ConcurrentHashMap.newKeySet();

    /**
     * Generation statuses that precede {@code minecraft:full} and therefore disqualify a
     * chunk from rendering.
     */
    private static final @NotNull Set<String> UNFINISHED_STATUSES = Set.of(
            "minecraft:empty",
            "minecraft:structure_starts",
            "minecraft:structure_references",
            "minecraft:biomes",
            "minecraft:noise",
            "minecraft:surface",
            "minecraft:carvers",
            "minecraft:features",
            "minecraft:initialize_light",
            "minecraft:light",
            "minecraft:spawn"
    );

    /**
     * The running server's data version, compared with each chunk's DataVersion to pick a
     * ChunkFormat or to word the warning.
     */
    private final int currentDataVersion = SharedConstants.getCurrentVersion().dataVersion().version();
    private final @NotNull String worldId;
    private final @NotNull Path regionDirectory;
    private final int minHeight;
    private final int maxHeight;
    /**
     * A null value means the region file was found missing, so it is not looked up again.
     * regionFor checks containsKey so that these cached nulls count as hits.
     */
    private final @NotNull Map<RegionCoordinate, RegionFileReader> openRegionFiles = new HashMap<>();
    /**
     * Both counters are updated in sourceForChunk's finally block, so they include reads that
     * return null or throw.
     */
    private long chunkReadNanos;
    private int chunksRead;

    /**
     * Creates a region file provider for the given world.
     *
     * @param world the world whose chunks should be rendered
     */
    public RegionFileChunkSourceProvider(final @NotNull World world) {
        worldId = WorldKeys.id(world);
        regionDirectory = RegionDirectoryResolver.resolveRegionDirectory(world);
        minHeight = world.getMinHeight();
        maxHeight = world.getMaxHeight();
    }

    /**
     * Whether a generation status is complete enough to render.
     */
    static boolean isFinished(final @NotNull String status) {
        // A status outside the set counts as finished, including minecraft:full, unknown values
        // and the empty string readChunk passes when Status is absent.
        return !UNFINISHED_STATUSES.contains(status);
    }

    @Override
    public @Nullable ColumnSource sourceForChunk(final int x, final int z) {
        final long startedAt = System.nanoTime();
        try {
            return this.readChunk(x, z);
        } finally {
            this.chunkReadNanos += System.nanoTime() - startedAt;
            this.chunksRead++;
        }
    }

    /**
     * Returns null for a missing file, an empty slot, an unsupported version or an unfinished
     * chunk. It throws only after two failed or mismatched attempts.
     */
    private @Nullable ParsedAnvilChunk readChunk(final int x, final int z) {
        final @NotNull RegionCoordinate region = RegionCoordinate.fromChunk(x, z);
        @Nullable Exception lastError = null;
        // A failed or mismatched attempt drops the cached handle and reopens once.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                final @Nullable RegionFileReader file = this.regionFor(region);
                // A missing file is cached as null, so this returns at once, without a retry.
                if (file == null) return null;
                try (final @Nullable DataInputStream stream = file.chunkStream(x, z)) {
                    if (stream == null) return null;
                    // Only these five fields are kept; the rest of the chunk's NBT is skipped
                    // while parsing.
                    final @NotNull CollectFields collector = new CollectFields(
                            new FieldSelector(ListTag.TYPE, "sections"),
                            new FieldSelector(IntTag.TYPE, "xPos"),
                            new FieldSelector(IntTag.TYPE, "zPos"),
                            new FieldSelector(StringTag.TYPE, "Status"),
                            new FieldSelector(IntTag.TYPE, "DataVersion")
                    );
                    NbtIo.parse(stream, collector, NbtAccounter.create(NBT_QUOTA_BYTES));
                    // Missing xPos or zPos default to the requested coordinates and pass. A
                    // mismatch falls through to the handle reset: asking for (5, -3) when the slot
                    // holds xPos 6 drops the reader, retries once, then throws.
                    if (collector.getResult() instanceof final @NotNull CompoundTag chunk
                            && chunk.getIntOr("xPos", x) == x
                            && chunk.getIntOr("zPos", z) == z) {
                        // A missing DataVersion reads as 0; ChunkFormat.of returning null means
                        // the version is unsupported.
                        final int dataVersion = chunk.getIntOr("DataVersion", 0);
                        final @Nullable ChunkFormat format = ChunkFormat.of(dataVersion, this.currentDataVersion);
                        if (format == null) {
                            this.warnUnsupported(dataVersion);
                            return null;
                        }
                        // Only finished chunks render.
                        return isFinished(chunk.getStringOr("Status", ""))
                                ? ParsedAnvilChunk.fromNbt(chunk, format, this.minHeight, this.maxHeight)
                                : null;
                    }
                }
            } catch (final Exception failure) {
                lastError = failure;
            }
            // Reached only after an exception or a position mismatch; the next attempt reopens the
            // file from disk.
            final @Nullable RegionFileReader stale = this.openRegionFiles.remove(region);
            if (stale != null) stale.close();
        }
        // lastError stays null when both attempts ended in position mismatches rather than
        // exceptions.
        throw new IllegalStateException("Failed to read chunk " + x + ", " + z + " of " + this.worldId, lastError);
    }

    private void warnUnsupported(final int dataVersion) {
        if (!WARNED_WORLDS.add(this.worldId)) return; // one line per world, not one per chunk
        // A version above the server's own gets the newer-version wording; any other unsupported
        // version gets the upgrade hint.
        LOGGER.warning(dataVersion > this.currentDataVersion
                ? "World " + this.worldId + " has chunks from a newer Minecraft version (DataVersion "
                + dataVersion + ") than this server; they stay off the map"
                : "World " + this.worldId + " has chunks saved before Minecraft 26.2 (DataVersion "
                        + dataVersion + ", oldest supported " + ChunkFormat.oldestDataVersion()
                        + "); they stay off the map until the server is started with --forceUpgrade");
    }

    private @Nullable RegionFileReader regionFor(final @NotNull RegionCoordinate coordinate) throws IOException {
        if (this.openRegionFiles.containsKey(coordinate)) return this.openRegionFiles.get(coordinate);
        final @NotNull Path file = this.regionDirectory.resolve(
                "r." + coordinate.x() + "." + coordinate.z() + ".mca");
        // If open throws, nothing is cached and the exception reaches readChunk's catch, so the
        // next attempt tries again.
        final @Nullable RegionFileReader opened = Files.isRegularFile(file) ? RegionFileReader.open(file) : null;
        this.openRegionFiles.put(coordinate, opened); // negative results cache too
        return opened;
    }

    /**
     * Nanoseconds spent reading and parsing chunks.
     */
    public long chunkReadNanos() {
        return this.chunkReadNanos;
    }

    /**
     * Number of chunk sources requested.
     */
    public int chunksRead() {
        return this.chunksRead;
    }

    @Override
    public void close() {
        for (final @Nullable RegionFileReader file : this.openRegionFiles.values()) {
            // Cached nulls for missing files hold no handle and are skipped.
            if (file != null) file.close();
        }
        // After clearing, a later sourceForChunk reopens files and checks for missing ones again
        // instead of using closed readers.
        this.openRegionFiles.clear();
    }
}
