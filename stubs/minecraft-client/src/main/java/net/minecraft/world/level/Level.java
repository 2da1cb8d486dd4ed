// Stand-in for Minecraft's Level: only what TAERRA's mod reads; the stand-in client sets the state.
package net.minecraft.world.level;

import java.util.function.Function;
import java.util.function.ToIntBiFunction;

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
 * A world of one dimension. The stand-in keeps plain state (weather, game time, day clock,
 * biome and light look-ups) that the client sets; registries hold the overworld day timeline.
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
    private volatile boolean raining;
    private volatile boolean thundering;
    private volatile long gameTime;
    private volatile int seaLevel = 63;
    private volatile Function<BlockPos, Holder<Biome>> biomes;
    private volatile ToIntBiFunction<LightLayer, BlockPos> light = (layer, pos) -> layer == LightLayer.SKY ? 15 : 0;

    protected Level(final ResourceKey<Level> dimension, final DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        registryAccess.register(Timelines.OVERWORLD_DAY, Timelines.DAY);
        ResourceKey<Biome> plains = ResourceKey.create(
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome")),
                Identifier.withDefaultNamespace("plains"));
        Holder<Biome> holder = new Holder.Reference<>(plains, new Biome(true, 0.8F));
        biomes = pos -> holder;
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
        return biomes.apply(pos);
    }

    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        return light.applyAsInt(layer, pos);
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public int getMinY() {
        return dimensionType.minY();
    }

    public int getMaxY() {
        return dimensionType.minY() + dimensionType.height() - 1;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return clockManager.dayTime();
    }

    // Setters for the stand-in client.

    public void setWeather(final boolean raining, final boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public void setGameTime(final long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(final long dayTime) {
        clockManager.setDayTime(dayTime);
    }

    public void setSeaLevel(final int seaLevel) {
        this.seaLevel = seaLevel;
    }

    public void setBiomes(final Function<BlockPos, Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    public void setLight(final ToIntBiFunction<LightLayer, BlockPos> light) {
        this.light = light;
    }
}
