// Stand-in for Bukkit's PermissionDefault: who holds a permission when nothing sets it.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP
}
