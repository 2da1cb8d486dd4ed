// Stand-in for WorldGuard's RegionManager: the regions of one world, by id.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    /** A snapshot of the regions by id, in the order they were added. */
    public synchronized Map<String, ProtectedRegion> getRegions() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(regions));
    }

    /** Adds the region, replacing one with the same id. */
    public synchronized void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }
}
