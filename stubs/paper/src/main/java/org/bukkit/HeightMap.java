// Stand-in for Bukkit's HeightMap: the kinds of highest-block lookups.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, OCEAN_FLOOR_WG, WORLD_SURFACE, WORLD_SURFACE_WG
}
