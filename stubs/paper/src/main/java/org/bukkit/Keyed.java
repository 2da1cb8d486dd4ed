// Stand-in for Bukkit's Keyed: a value identified by a NamespacedKey, also an Adventure Keyed.
package org.bukkit;

import net.kyori.adventure.key.Key;

public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default Key key() {
        return getKey();
    }
}
