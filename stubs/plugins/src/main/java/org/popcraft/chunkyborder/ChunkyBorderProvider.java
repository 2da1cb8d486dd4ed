// Stand-in for ChunkyBorder's ChunkyBorderProvider: the static handle to the running ChunkyBorder.
package org.popcraft.chunkyborder;

public final class ChunkyBorderProvider {

    private static volatile ChunkyBorder instance;

    private ChunkyBorderProvider() {
    }

    /** @throws IllegalStateException if ChunkyBorder has not registered itself */
    public static ChunkyBorder get() {
        ChunkyBorder current = instance;
        if (current == null) {
            throw new IllegalStateException("ChunkyBorder is not loaded");
        }
        return current;
    }

    public static void register(ChunkyBorder chunkyBorder) {
        instance = chunkyBorder;
    }
}
