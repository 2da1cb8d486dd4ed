// Stand-in for WorldGuard's ProtectedRegion: an id, bounds, owners, members and a priority.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;

import java.util.List;

public abstract class ProtectedRegion {

    private final String id;
    private final DefaultDomain owners = new DefaultDomain();
    private final DefaultDomain members = new DefaultDomain();
    private final BlockVector3 min;
    private final BlockVector3 max;
    private volatile int priority;

    protected ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public abstract RegionType getType();

    /** The lowest corner, inclusive. */
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    /** The highest corner, inclusive. */
    public BlockVector3 getMaximumPoint() {
        return max;
    }

    /** The outline's block columns. */
    public abstract List<BlockVector2> getPoints();

    /** The live owner domain; changes to it apply to the region. */
    public DefaultDomain getOwners() {
        return owners;
    }

    /** The live member domain; changes to it apply to the region. */
    public DefaultDomain getMembers() {
        return members;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
