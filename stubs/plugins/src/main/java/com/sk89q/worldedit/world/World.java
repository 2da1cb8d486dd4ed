// Stand-in for WorldEdit's World: the platform-neutral world handle WorldGuard keys its region data by.
package com.sk89q.worldedit.world;

public interface World {
}
