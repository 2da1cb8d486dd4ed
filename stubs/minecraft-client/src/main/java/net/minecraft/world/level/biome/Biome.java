// Stand-in for Minecraft's Biome: only the weather questions TAERRA's mod asks.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/**
 * A biome: whether it has precipitation and its base temperature. Snow falls where the
 * temperature is below 0.15; above sea level it drops by 0.00125 a block (a simple lapse rate).
 */
public record Biome(boolean hasPrecipitation, float temperature) {
    public boolean coldEnoughToSnow(final BlockPos pos, final int seaLevel) {
        float height = Math.max(0, pos.getY() - seaLevel - 16);
        return temperature - height * 0.00125F < 0.15F;
    }
}
