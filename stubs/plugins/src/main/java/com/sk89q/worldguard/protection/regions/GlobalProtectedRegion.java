// Stand-in for WorldGuard's GlobalProtectedRegion: the region covering a whole world, which has no bounds of its own.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;

public class GlobalProtectedRegion extends ProtectedRegion {

    private static final BlockVector3 ORIGIN = new BlockVector3(0, 0, 0);

    public GlobalProtectedRegion(String id) {
        super(id, ORIGIN, ORIGIN);
    }

    @Override
    public RegionType getType() {
        return RegionType.GLOBAL;
    }

    @Override
    public List<BlockVector2> getPoints() {
        return List.of();
    }
}
