// Stand-in for ChunkyBorder's BorderData: one world's border shape.
package org.popcraft.chunkyborder;

import org.popcraft.chunky.shape.Shape;

public class BorderData {

    private final String world;
    private final Shape border;

    public BorderData(String world, Shape border) {
        this.world = world;
        this.border = border;
    }

    /** The world's name. */
    public String getWorld() {
        return world;
    }

    public Shape getBorder() {
        return border;
    }
}
