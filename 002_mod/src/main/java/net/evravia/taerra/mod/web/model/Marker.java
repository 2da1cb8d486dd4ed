package net.evravia.taerra.mod.web.model;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One marker inside a layer.
 */
public record Marker(String id, String label, String color, @Nullable String description, String type,
        @Nullable List<List<String>> details, @Nullable List<Double> position, @Nullable List<List<Double>> points, double minY,
        double maxY, boolean hollow, boolean fullHeight, boolean smooth) {

    /**
     * @return the marker's description, when it has one
     */
    public @Nullable String description() {
        // Overridden only for @Nullable; callers must handle an absent description.
        return this.description;
    }

    /**
     * @return the marker's hover details - rows of a label and a value
     */
    public @Nullable List<List<String>> details() {
        return this.details;
    }

    /**
     * @return the marker's position as x, y and z
     */
    public @Nullable List<Double> position() {
        // Waypoint.of reads indices 0, 1 and 2 as x, y and z, so a shorter list fails there.
        return this.position;
    }

    /**
     * @return the marker's corners, for shapes
     */
    public @Nullable List<List<Double>> points() {
        // For an area, Waypoint.of reads each corner as x at index 0 and z at index 1.
        return this.points;
    }
}
