// Stand-in for Bukkit's NamespacedKey: a namespace:key pair that is also an Adventure Key.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

/**
 * Constructors throw on text outside the patterns, while fromString returns null instead; a
 * missing or empty namespace becomes minecraft, so ":stone" and "stone" both give minecraft:stone,
 * and equality holds against any Adventure Key with the same parts.
 */
public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALUE = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (!VALUE.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" or a bare "key" (minecraft namespace); null if invalid. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        final int colon = string.indexOf(':');
        final String namespace = colon < 0 ? MINECRAFT : colon == 0 ? MINECRAFT : string.substring(0, colon);
        final String value = colon < 0 ? string : string.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !VALUE.matcher(value).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, value);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ':' + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key that && namespace.equals(that.namespace()) && key.equals(that.value());
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
