// Stand-in for WorldGuard's ProtectedCuboidRegion: a box between two opposite corners.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;

public class ProtectedCuboidRegion extends ProtectedRegion {

    /** The corners may be given in any order; both are inside the region. */
    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id, new BlockVector3(Math.min(pt1.x(), pt2.x()), Math.min(pt1.y(), pt2.y()), Math.min(pt1.z(), pt2.z())),
                new BlockVector3(Math.max(pt1.x(), pt2.x()), Math.max(pt1.y(), pt2.y()), Math.max(pt1.z(), pt2.z())));
    }

    @Override
    public RegionType getType() {
        return RegionType.CUBOID;
    }

    /** The four corner columns, going round. */
    @Override
    public List<BlockVector2> getPoints() {
        final BlockVector3 min = getMinimumPoint();
        final BlockVector3 max = getMaximumPoint();
        return List.of(new BlockVector2(min.x(), min.z()), new BlockVector2(max.x(), min.z()),
                new BlockVector2(max.x(), max.z()), new BlockVector2(min.x(), max.z()));
    }
}
