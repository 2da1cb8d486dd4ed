/*
 * Checks that a world's id resolves back to the same world, that unknown or malformed ids give
 * null, and the readable name built from the key.
 */
package net.evravia.taerra.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import net.evravia.taerra.Fakes;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class WorldKeysTest {

    @Test
    void worldIdResolvesBackToItsWorld() {
        final NamespacedKey key = NamespacedKey.fromString("minecraft:the_nether");
        final World nether = Fakes.of(World.class, Map.of("getKey", args -> key));
        // A server is installed only when none is set yet; the fake returns the nether for its key
        // and null for any other.
        if (Bukkit.getServer() == null) {
            Bukkit.setServer(Fakes.of(Server.class, Map.of(
                    "getWorld", args -> args[0].equals(key) ? nether : null)));
        }

        assertEquals("minecraft:the_nether", WorldKeys.id(nether));
        assertSame(nether, WorldKeys.resolve(WorldKeys.id(nether)));
        assertNull(WorldKeys.resolve("minecraft:overworld"));
        // Spaces, capitals and the exclamation mark make no namespaced key, so the lookup is never
        // reached.
        assertNull(WorldKeys.resolve("Not A Key!"));
        assertEquals("The Nether", WorldKeys.displayName(key));
    }
}
