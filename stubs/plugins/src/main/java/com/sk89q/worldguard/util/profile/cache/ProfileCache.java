// Stand-in for WorldGuard's ProfileCache: known player profiles by UUID.
package com.sk89q.worldguard.util.profile.cache;

import com.sk89q.worldguard.util.profile.Profile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileCache {

    private final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();

    /** The cached profile, or null. */
    public Profile getIfPresent(UUID uniqueId) {
        return profiles.get(uniqueId);
    }
}
