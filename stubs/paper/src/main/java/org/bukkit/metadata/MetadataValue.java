// Stand-in for Bukkit's MetadataValue: only the members TAERRA calls.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
