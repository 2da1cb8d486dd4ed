// Stand-in for WorldGuard's Profile: a player's UUID with the name last seen for it.
package com.sk89q.worldguard.util.profile;

public final class Profile {

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
