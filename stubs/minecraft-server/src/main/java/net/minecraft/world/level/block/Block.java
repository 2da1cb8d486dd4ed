// Stand-in for Minecraft's Block: a block type, known to TAERRA only through its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Block {
    private final BlockState defaultState;

    public Block(final RenderShape renderShape, final int lightEmission, final FluidState fluidState) {
        this.defaultState = new BlockState(this, renderShape, lightEmission, fluidState);
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }
}
