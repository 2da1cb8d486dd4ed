package net.evravia.taerra.rendering.color;

import net.minecraft.world.level.biome.BiomeSpecialEffects;

import org.bukkit.block.Biome;
import org.bukkit.craftbukkit.block.CraftBiome;
import org.jetbrains.annotations.NotNull;

/**
 * A biome's tint colors plus whether its grass tint is position-dependent
 * (swamp), which forces the slow per-block biome query.
 */
record BiomeColors(@NotNull TintColors tint, boolean swampGrass) {
    @NotNull
    static BiomeColors of(@NotNull final Biome biome) {
        net.minecraft.world.level.biome.@NotNull Biome handle =
                ((CraftBiome) biome).getHandle();
        return new BiomeColors(
                new TintColors(
                        handle.getWaterColor(),
                        handle.getGrassColor(0, 0),
                        handle.getFoliageColor(),
                        handle.getDryFoliageColor()),
                handle.getSpecialEffects().grassColorModifier() == BiomeSpecialEffects.GrassColorModifier.SWAMP);
    }
}
