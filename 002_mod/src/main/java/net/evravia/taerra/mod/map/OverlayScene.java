package net.evravia.taerra.mod.map;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/// The overlay items of one world, mapped with {@code projection}, together with how to draw them.
record OverlayScene(
    long version,
    String world,
    Projection projection,
    List<OverlayItem> items,
    Look look,
    double pixels,
    int maxZoom
) {
    /// Whether {@code other} uses the same world and projection.
    boolean sameSpace(final @NotNull OverlayScene other) {
        // Version, items, look, pixels and maxZoom are not compared. A null world throws.
        return world.equals(other.world) && projection.equals(other.projection);
    }
}
