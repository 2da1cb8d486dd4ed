// Stand-in for Bukkit's Registry: an iterable set of keyed values, looked up by key.
package org.bukkit;

public interface Registry<T extends Keyed> extends Iterable<T> {
    T get(NamespacedKey key);

    default T getOrThrow(NamespacedKey key) {
        final T value = get(key);
        if (value == null) {
            throw new IllegalArgumentException("No registry entry " + key);
        }
        return value;
    }
}
