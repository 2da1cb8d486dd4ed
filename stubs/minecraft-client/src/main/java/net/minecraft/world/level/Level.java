// Stand-in for Minecraft's Level: only what TAERRA's mod reads; the stand-in client sets the state.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.timeline.Timelines;

/**
 * A world of one dimension. The stand-in keeps plain state (game time, day clock) that the client
 * sets; no rain, plains everywhere, full sky light; registries hold the overworld day timeline.
 */
public abstract class Level {
    public static final ResourceKey<ResourceKey.Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ClockManager clockManager = new ClockManager();
    private final Holder<Biome> biome;
    private volatile long gameTime;

    protected Level(final ResourceKey<Level> dimension, final DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        registryAccess.register(Timelines.OVERWORLD_DAY, Timelines.DAY);
        ResourceKey<Biome> plains = ResourceKey.create(
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome")),
                Identifier.withDefaultNamespace("plains"));
        biome = new Holder.Reference<>(plains, new Biome(true, 0.8F));
    }

    /** The dimension's key, e.g. {@code minecraft:overworld}. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ClockManager clockManager() {
        return clockManager;
    }

    public Holder<Biome> getBiome(final BlockPos pos) {
        return biome;
    }

    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        // Block light is always 0 and sky light always 15 here; Minecraft reads both from the
        // light data at the position.
        return layer == LightLayer.SKY ? 15 : 0;
    }

    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    public int getSeaLevel() {
        // Fixed at 63 for every dimension; Minecraft takes it from the level's generator settings,
        // for example 32 in the nether.
        return 63;
    }

    public int getMinY() {
        return dimensionType.minY();
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return clockManager.dayTime();
    }

    // Setters for the stand-in client.

    public void setGameTime(final long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(final long dayTime) {
        clockManager.setDayTime(dayTime);
    }
}
