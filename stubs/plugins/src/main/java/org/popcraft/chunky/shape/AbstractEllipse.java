// Stand-in for Chunky's AbstractEllipse: a shape given by its center and its x and z radii.
package org.popcraft.chunky.shape;

import org.popcraft.chunky.platform.util.Vector2;

public abstract class AbstractEllipse implements Shape {

    private final Vector2 center;
    private final Vector2 radii;

    protected AbstractEllipse(Vector2 center, Vector2 radii) {
        this.center = center;
        this.radii = radii;
    }

    public Vector2 center() {
        return center;
    }

    /** The radius along x as x and along z as z. */
    public Vector2 radii() {
        return radii;
    }
}
