// Stand-in for Chunky's Rectangle: an axis-aligned polygon around a center (a square when both radii are equal).
package org.popcraft.chunky.shape;

import java.util.List;

import org.popcraft.chunky.platform.util.Vector2;

public class Rectangle extends AbstractPolygon {

    public Rectangle(double centerX, double centerZ, double radiusX, double radiusZ) {
        super(List.of(new Vector2(centerX - radiusX, centerZ - radiusZ), new Vector2(centerX + radiusX, centerZ - radiusZ),
                new Vector2(centerX + radiusX, centerZ + radiusZ), new Vector2(centerX - radiusX, centerZ + radiusZ)));
    }

    @Override
    public String name() {
        return "rectangle";
    }
}
