// Stand-in for Minecraft's Biome: its climate and colour settings, and the tint colours derived from them.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.DryFoliageColor;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;

public final class Biome {
    private final float temperature;
    private final float downfall;
    private final BiomeSpecialEffects specialEffects;

    public Biome(final float temperature, final float downfall, final BiomeSpecialEffects specialEffects) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.specialEffects = specialEffects;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return this.specialEffects;
    }

    public int getWaterColor() {
        return this.specialEffects.waterColor();
    }

    /** The override or the colormap colour for the climate, then the biome's modifier at block (x, z). */
    public int getGrassColor(final double x, final double z) {
        final int color = this.specialEffects.grassColorOverride()
                .orElseGet(() -> GrassColor.get(this.temperature, this.downfall));
        return this.specialEffects.grassColorModifier().modifyColor(x, z, color);
    }

    public int getFoliageColor() {
        return this.specialEffects.foliageColorOverride()
                .orElseGet(() -> FoliageColor.get(this.temperature, this.downfall));
    }

    public int getDryFoliageColor() {
        return this.specialEffects.dryFoliageColorOverride()
                .orElseGet(() -> DryFoliageColor.get(this.temperature, this.downfall));
    }
}
