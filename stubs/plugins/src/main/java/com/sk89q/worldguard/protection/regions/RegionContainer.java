// Stand-in for WorldGuard's RegionContainer: the region managers of the worlds that have region data loaded.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionContainer {

    private final Map<World, RegionManager> managers = new ConcurrentHashMap<>();

    /** The world's region manager, or null when no region data is loaded for it. */
    public RegionManager get(World world) {
        return managers.get(world);
    }

    /** Loads region data for the world, an empty manager the first time, and returns its manager. */
    public RegionManager load(World world) {
        return managers.computeIfAbsent(world, ignored -> new RegionManager());
    }
}
