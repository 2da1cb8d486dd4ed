// Stand-in for Minecraft's DeltaTracker: the frame's partial tick, only what TAERRA's mod calls.
package net.minecraft.client;

/** How far the frame is between two game ticks (0..1). */
public interface DeltaTracker {
    DeltaTracker ZERO = fixed(0);

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker fixed(final float partialTick) {
        return new Simple(partialTick);
    }

    /** A tracker whose partial tick the client sets each frame. */
    final class Simple implements DeltaTracker {
        private volatile float partialTick;

        public Simple(final float partialTick) {
            this.partialTick = partialTick;
        }

        public void set(final float partialTick) {
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(final boolean runsNormally) {
            return partialTick;
        }
    }
}
