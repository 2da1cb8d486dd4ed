// Stand-in for Bukkit's Permission: a named permission node with a description and default.
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /** Whom the permission is granted to when nothing sets it explicitly. */
    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
