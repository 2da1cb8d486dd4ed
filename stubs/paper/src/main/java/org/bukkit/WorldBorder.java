// Stand-in for Bukkit's WorldBorder: only the members TAERRA calls.
package org.bukkit;

public interface WorldBorder {
    Location getCenter();

    double getSize();

    double getMaxSize();

    boolean isInside(Location location);
}
