// Stand-in for Chunky's Shape: a named area on the x/z plane.
package org.popcraft.chunky.shape;

public interface Shape {

    String name();
}
