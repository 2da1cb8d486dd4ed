package net.evravia.taerra.model;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Worlds are named by their namespaced key everywhere in TAERRA: in tile paths, settings, the web
 * API and the render queue.
 */
public final class WorldKeys {

    private WorldKeys() {
    }

    /**
     * The world's id, e.g. {@code minecraft:overworld}.
     */
    public static @NotNull String id(final @NotNull World world) {
        return world.getKey().asString();
    }

    /**
     * The loaded world with the given id, or {@code null} for an unknown or malformed id.
     */
    public static @Nullable World resolve(final @NotNull String id) {
        final @Nullable NamespacedKey key = NamespacedKey.fromString(id);
        return key == null ? null : Bukkit.getWorld(key);
    }

    /**
     * A readable default name: {@code minecraft:the_nether} becomes {@code The Nether}.
     */
    public static @NotNull String displayName(final @NotNull NamespacedKey key) {
        final StringBuilder name = new StringBuilder();
        for (final String word : key.getKey().split("[_/]")) {
            if (!word.isEmpty()) {
                if (!name.isEmpty()) {
                    name.append(' ');
                }
                name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return name.isEmpty() ? key.asString() : name.toString();
    }
}
