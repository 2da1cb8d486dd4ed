// Stand-in for Minecraft's BlockState: one state of a block, with the properties TAERRA reads.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final RenderShape renderShape;
    private final int lightEmission;
    private final FluidState fluidState;

    public BlockState(final Block block, final RenderShape renderShape, final int lightEmission, final FluidState fluidState) {
        this.block = block;
        this.renderShape = renderShape;
        this.lightEmission = lightEmission;
        this.fluidState = fluidState;
    }

    public Block getBlock() {
        return this.block;
    }

    public RenderShape getRenderShape() {
        return this.renderShape;
    }

    /** The block light level the state gives off, 0 to 15. */
    public int getLightEmission() {
        return this.lightEmission;
    }

    public FluidState getFluidState() {
        return this.fluidState;
    }
}
