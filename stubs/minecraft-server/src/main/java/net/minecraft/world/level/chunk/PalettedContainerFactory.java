// Stand-in for Minecraft's PalettedContainerFactory: the level's block-state and biome container strategies.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {
    private final Strategy<BlockState> blockStates = new Strategy<>(4, 4, 8);
    private final Strategy<Holder<Biome>> biomes = new Strategy<>(2, 1, 3);

    /** 16x16x16 block states; stored indices are at least 4 bits wide, up to 8. */
    public Strategy<BlockState> blockStatesStrategy() {
        return this.blockStates;
    }

    /** 4x4x4 biomes; stored indices are at least 1 bit wide, up to 3. */
    public Strategy<Holder<Biome>> biomeStrategy() {
        return this.biomes;
    }
}
