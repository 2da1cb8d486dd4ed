// Stand-in for WorldGuard's Profile: a player's UUID with the name last seen for it.
package com.sk89q.worldguard.util.profile;

import java.util.UUID;

public final class Profile {

    private final UUID uniqueId;
    private final String name;

    public Profile(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }
}
