// Stand-in for WorldGuard's WorldGuardPlatform: only the region container is offered.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {

    RegionContainer getRegionContainer();
}
