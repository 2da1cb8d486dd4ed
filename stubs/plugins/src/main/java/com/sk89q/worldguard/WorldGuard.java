// Stand-in for WorldGuard's WorldGuard singleton: the platform (set by whoever plays the WorldGuard plugin) and the profile cache.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.util.profile.cache.ProfileCache;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    private final ProfileCache profileCache = new ProfileCache();
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    /** @throws IllegalStateException if WorldGuard has not been set up with a platform yet */
    public WorldGuardPlatform getPlatform() {
        WorldGuardPlatform current = platform;
        if (current == null) {
            throw new IllegalStateException("WorldGuard is not enabled: no platform has been set");
        }
        return current;
    }

    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }

    public ProfileCache getProfileCache() {
        return profileCache;
    }
}
