// Stand-in for Chunky's AbstractPolygon: a shape given by its corner points.
package org.popcraft.chunky.shape;

import java.util.List;

import org.popcraft.chunky.platform.util.Vector2;

public abstract class AbstractPolygon implements Shape {

    private final List<Vector2> points;

    protected AbstractPolygon(List<Vector2> points) {
        this.points = List.copyOf(points);
    }

    /** The corners, going round, without repeating the first. */
    public List<Vector2> points() {
        return points;
    }
}
