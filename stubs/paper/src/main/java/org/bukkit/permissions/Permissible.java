// Stand-in for Bukkit's Permissible: something that can be checked for permissions.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);

    boolean hasPermission(Permission permission);
}
