// Stand-in for Bukkit's PersistentDataHolder: an object with a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
