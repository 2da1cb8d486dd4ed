// Stand-in for Chunky's Ellipse: an axis-aligned ellipse around a center (a circle when both radii are equal).
package org.popcraft.chunky.shape;

import org.popcraft.chunky.platform.util.Vector2;

public class Ellipse extends AbstractEllipse {

    public Ellipse(double centerX, double centerZ, double radiusX, double radiusZ) {
        super(new Vector2(centerX, centerZ), new Vector2(radiusX, radiusZ));
    }

    @Override
    public String name() {
        return "ellipse";
    }
}
