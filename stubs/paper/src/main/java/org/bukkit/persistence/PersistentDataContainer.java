// Stand-in for Bukkit's PersistentDataContainer: only the members TAERRA calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Implementers write set and get; getOrDefault wraps get.
 */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    default <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        final C value = get(key, type);
        return value != null ? value : defaultValue;
    }
}
