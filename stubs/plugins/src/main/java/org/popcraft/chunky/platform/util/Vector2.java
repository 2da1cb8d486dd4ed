// Stand-in for Chunky's Vector2: an x/z pair.
package org.popcraft.chunky.platform.util;

public final class Vector2 {

    private final double x;
    private final double z;

    public Vector2(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }
}
