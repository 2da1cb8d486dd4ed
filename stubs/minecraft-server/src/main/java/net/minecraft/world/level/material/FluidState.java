// Stand-in for Minecraft's FluidState: only whether a block state holds a fluid.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState FLUID = new FluidState(false);

    private final boolean empty;

    private FluidState(final boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return this.empty;
    }
}
