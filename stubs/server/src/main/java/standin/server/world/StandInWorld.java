// Stand-in server: a world of a few chunks, kept in memory (ServerLevel chunks) and in real Anvil region files.
package standin.server.world;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockType;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.plugin.Plugin;

import standin.server.StandInServer;

public final class StandInWorld extends CraftWorld {
    private static final Logger LOGGER = Logger.getLogger("StandInWorld");
    /**
     * The first of the chunks generated on first start, on both axes up to -1 - it: the overworld -9..8, i.e. blocks
     * -144..143 (six 64-block top-down tiles across, so its pyramid has two zoomed-out levels); the nether and the
     * end -2..1, i.e. blocks -32..31. Either way the 4 region files around 0, 0.
     */
    private static final int OVERWORLD_FIRST_CHUNK = -9;
    private static final int FIRST_CHUNK = -2;
    /** The overworld's day clock; the time stands still at 1000 (morning), as advance_time is off. */
    private static final long START_TIME = 1000;

    private final StandInServer server;
    private final Path path;
    private final String name;
    private final NamespacedKey key;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final int logicalHeight;
    private final boolean ceiling;
    private final StandInBiome defaultBiome;
    private final Terrain terrain;
    private final int firstChunk;
    private final StandInWorldBorder border = new StandInWorldBorder(this);
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    /** Every chunk as written to its region file, so a region is rewritten without re-encoding the others. */
    private final Map<Long, RegionFiles.Stored> stored = new ConcurrentHashMap<>();
    private final Location spawn;

    StandInWorld(StandInServer server, Path path, String name, NamespacedKey key, Environment environment)
            throws IOException {
        super(level(environment));
        this.server = server;
        this.path = path;
        this.name = name;
        this.key = key;
        this.environment = environment;
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
        this.logicalHeight = environment == Environment.NETHER ? 128 : maxHeight - minHeight;
        this.ceiling = environment == Environment.NETHER;
        this.defaultBiome = StandInWorlds.biome(switch (environment) {
            case NETHER -> "nether_wastes";
            case THE_END -> "the_end";
            default -> "plains";
        });
        this.terrain = new Terrain(environment, minHeight);
        this.firstChunk = environment == Environment.NORMAL ? OVERWORLD_FIRST_CHUNK : FIRST_CHUNK;
        getHandle().getGameRules().set(GameRules.ADVANCE_TIME, false);
        getHandle().dimensionType().timelines().forEach(timeline ->
                getHandle().clockManager().getInstance(timeline.value().clock()).setTotalTicks(START_TIME));
        if (!read()) {
            generateFirst();
        }
        this.spawn = findSpawn();
        LOGGER.info("Loaded world " + name + " (" + key.asString() + "): " + chunks.size() + " chunks in "
                + path.resolve("region"));
    }

    private static ServerLevel level(Environment environment) {
        if (environment != Environment.NORMAL) {
            return new ServerLevel(new DimensionType(List.of()));
        }
        Holder<WorldClock> clock = new Holder<>(new ResourceKey<>("minecraft:overworld"), new WorldClock());
        return new ServerLevel(new DimensionType(List.of(
                new Holder<>(Timelines.OVERWORLD_DAY, new Timeline(clock, Optional.of(24000))))));
    }

    /** Reads the chunks of all region files; false when there are none (first start). */
    private boolean read() throws IOException {
        Path regions = path.resolve("region");
        if (!Files.isDirectory(regions)) {
            return false;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(regions, "r.*.mca")) {
            for (Path file : files) {
                for (Map.Entry<RegionFiles.Stored, CompoundBinaryTag> entry : RegionFiles.read(file).values()) {
                    CompoundBinaryTag tag = entry.getValue();
                    int cx = tag.getInt("xPos");
                    int cz = tag.getInt("zPos");
                    LevelChunkSection[] sections = newSections();
                    RegionFiles.decode(tag, sections, minHeight >> 4);
                    put(cx, cz, sections);
                    stored.put(chunkKey(cx, cz), entry.getKey());
                }
            }
        }
        return !chunks.isEmpty();
    }

    private synchronized void generateFirst() throws IOException {
        int lastChunk = -firstChunk - 1;
        for (int cx = firstChunk; cx <= lastChunk; cx++) {
            for (int cz = firstChunk; cz <= lastChunk; cz++) {
                LevelChunkSection[] sections = newSections();
                terrain.generate(cx, cz, sections);
                put(cx, cz, sections);
                stored.put(chunkKey(cx, cz), encode(cx, cz));
            }
        }
        for (int rx = firstChunk >> 5; rx <= lastChunk >> 5; rx++) {
            for (int rz = firstChunk >> 5; rz <= lastChunk >> 5; rz++) {
                writeRegion(rx, rz);
            }
        }
    }

    /**
     * Generates chunk (cx, cz) if it does not exist, writes it to its region file and fires a ChunkPopulateEvent
     * (on the main thread; the call waits for it).
     */
    public void generateChunk(int cx, int cz) {
        StandInChunk chunk;
        synchronized (this) {
            if (chunks.containsKey(chunkKey(cx, cz))) {
                return;
            }
            LevelChunkSection[] sections = newSections();
            terrain.generate(cx, cz, sections);
            chunk = put(cx, cz, sections);
            save(cx, cz);
        }
        server.callEvent(new ChunkPopulateEvent(chunk));
    }

    /**
     * Sets the block at (x, y, z) to the type's default state, in memory and in the region file; generates the
     * chunk first if needed. False (nothing changed) outside the height range.
     */
    public boolean setType(int x, int y, int z, BlockType type) {
        if (y < minHeight || y >= maxHeight) {
            return false;
        }
        generateChunk(x >> 4, z >> 4);
        synchronized (this) {
            StandInChunk chunk = chunks.get(chunkKey(x >> 4, z >> 4));
            chunk.handle().getSections()[(y - minHeight) >> 4].getStates()
                    .set(x & 15, y & 15, z & 15, StandInWorlds.type(type).defaultState());
            save(x >> 4, z >> 4);
        }
        return true;
    }

    /** The type of the block at (x, y, z); air outside the loaded chunks and the height range. */
    public StandInBlockType getType(int x, int y, int z) {
        StandInChunk chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        if (chunk == null || y < minHeight || y >= maxHeight) {
            return StandInWorlds.block("air");
        }
        return StandInWorlds.type(chunk.handle().getSections()[(y - minHeight) >> 4].getStates()
                .get(x & 15, y & 15, z & 15).getBlock());
    }

    private LevelChunkSection[] newSections() {
        PalettedContainerFactory factory = getHandle().palettedContainerFactory();
        LevelChunkSection[] sections = new LevelChunkSection[(maxHeight - minHeight) >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<>(factory.blockStatesStrategy(), StandInWorlds.block("air").defaultState()),
                    new PalettedContainer<>(factory.biomeStrategy(), defaultBiome.holder()));
        }
        return sections;
    }

    private StandInChunk put(int cx, int cz, LevelChunkSection[] sections) {
        LevelChunk level = new LevelChunk(sections);
        StandInChunk chunk = new StandInChunk(this, cx, cz, level);
        getHandle().setChunk(cx, cz, level);
        chunks.put(chunkKey(cx, cz), chunk);
        return chunk;
    }

    private RegionFiles.Stored encode(int cx, int cz) throws IOException {
        return RegionFiles.encode(cx, cz, chunks.get(chunkKey(cx, cz)).handle().getSections(), minHeight >> 4,
                getHandle().palettedContainerFactory());
    }

    /** Re-encodes one chunk and rewrites its region file. Callers hold the world's lock. */
    private void save(int cx, int cz) {
        try {
            stored.put(chunkKey(cx, cz), encode(cx, cz));
            writeRegion(cx >> 5, cz >> 5);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save chunk " + cx + ", " + cz + " of " + name, e);
        }
    }

    private void writeRegion(int rx, int rz) throws IOException {
        Map<Integer, RegionFiles.Stored> region = new HashMap<>();
        for (StandInChunk chunk : chunks.values()) {
            if (chunk.getX() >> 5 == rx && chunk.getZ() >> 5 == rz) {
                region.put(RegionFiles.slot(chunk.getX(), chunk.getZ()),
                        stored.get(chunkKey(chunk.getX(), chunk.getZ())));
            }
        }
        RegionFiles.write(path.resolve("region").resolve(RegionFiles.fileName(rx, rz)), region);
    }

    /** Above ground at (0, 0): on the surface, or in a world with a ceiling the lowest free spot. */
    private Location findSpawn() {
        int y = getHighestBlockYAt(0, 0) + 1;
        if (ceiling) {
            for (int at = minHeight + 1; at < minHeight + logicalHeight - 2; at++) {
                if (getType(0, at - 1, 0).isSolid() && free(at) && free(at + 1)) {
                    y = at;
                    break;
                }
            }
        }
        return new Location(this, 0.5, y, 0.5);
    }

    private boolean free(int y) {
        StandInBlockType type = getType(0, y, 0);
        return !type.isSolid() && !type.isFluid();
    }

    /** The lowest and highest chunk coordinates held: {minX, minZ, maxX, maxZ}. */
    public int[] chunkBounds() {
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (StandInChunk chunk : chunks.values()) {
            bounds[0] = Math.min(bounds[0], chunk.getX());
            bounds[1] = Math.min(bounds[1], chunk.getZ());
            bounds[2] = Math.max(bounds[2], chunk.getX());
            bounds[3] = Math.max(bounds[3], chunk.getZ());
        }
        return bounds;
    }

    private static long chunkKey(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    /** As Paper: the highest motion-blocking block (solid or fluid). */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
    }

    /** The highest block the height map counts, or min height - 1 for an empty (or unloaded) column. */
    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        Predicate<StandInBlockType> counts = switch (heightMap) {
            case WORLD_SURFACE, WORLD_SURFACE_WG -> type -> !type.isAir();
            case MOTION_BLOCKING -> type -> type.isSolid() || type.isFluid();
            case MOTION_BLOCKING_NO_LEAVES -> type -> (type.isSolid() || type.isFluid())
                    && !type.getKey().getKey().endsWith("_leaves");
            case OCEAN_FLOOR, OCEAN_FLOOR_WG -> StandInBlockType::isSolid;
        };
        // This scans the column from the top down instead of reading a height map. A chunk that is
        // not held is not loaded, so its columns report min height - 1, whereas Paper loads or
        // generates the chunk to answer.
        for (int y = maxHeight - 1; y >= minHeight; y--) {
            if (counts.test(getType(x, y, z))) {
                return y;
            }
        }
        return minHeight - 1;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(chunkKey(x, z));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(Chunk[]::new);
    }

    @Override
    public Collection<Chunk> getForceLoadedChunks() {
        return List.of();
    }

    @Override
    public Map<Plugin, Collection<Chunk>> getPluginChunkTickets() {
        // Always empty, since no plugin can add chunk tickets here, while Paper maps each plugin
        // to the chunks it holds tickets on.
        return Map.of();
    }

    /** As Paper: loads the chunk, generating it (and firing ChunkPopulateEvent) when it does not exist yet. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        try {
            // Generation runs on the calling thread, and the future is already complete when
            // returned. A failure comes back as a failed future rather than a throw. Paper loads
            // the chunk off the calling thread and completes the future later on the main thread.
            generateChunk(x, z);
            return CompletableFuture.completedFuture(chunks.get(chunkKey(x, z)));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, spawn.getX(), spawn.getY(), spawn.getZ());
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public boolean hasCeiling() {
        return ceiling;
    }

    @Override
    public int getLogicalHeight() {
        return logicalHeight;
    }

    @Override
    public int getViewDistance() {
        // Fixed at 10, whereas Paper returns the view distance configured for the world.
        return 10;
    }

    @Override
    public int getSimulationDistance() {
        // Fixed at 10, whereas Paper returns the simulation distance configured for the world.
        return 10;
    }

    @Override
    public Path getWorldPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
