/*
 * Callback that receives one tile's grid x and y per call.
 */
package net.evravia.taerra.rendering.iso;

@FunctionalInterface
public interface TileVisitor {

	void visit(int tileX, int tileY);
}
