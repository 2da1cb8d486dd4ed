// Stand-in for WorldGuard's RegionType: the kinds of region.
package com.sk89q.worldguard.protection.regions;

public enum RegionType {
    CUBOID,
    POLYGON,
    GLOBAL
}
