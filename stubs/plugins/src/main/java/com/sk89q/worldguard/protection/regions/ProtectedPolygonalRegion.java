// Stand-in for WorldGuard's ProtectedPolygonalRegion: a polygon of block columns between two heights.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;

public class ProtectedPolygonalRegion extends ProtectedRegion {

    private final List<BlockVector2> points;

    public ProtectedPolygonalRegion(String id, List<BlockVector2> points, int minY, int maxY) {
        if (points.isEmpty()) {
            throw new IllegalArgumentException("A polygonal region needs at least one point");
        }
        super(id, new BlockVector3(points.stream().mapToInt(BlockVector2::x).min().orElseThrow(), Math.min(minY, maxY),
                        points.stream().mapToInt(BlockVector2::z).min().orElseThrow()),
                new BlockVector3(points.stream().mapToInt(BlockVector2::x).max().orElseThrow(), Math.max(minY, maxY),
                        points.stream().mapToInt(BlockVector2::z).max().orElseThrow()));
        this.points = List.copyOf(points);
    }

    @Override
    public RegionType getType() {
        return RegionType.POLYGON;
    }

    @Override
    public List<BlockVector2> getPoints() {
        return points;
    }
}
