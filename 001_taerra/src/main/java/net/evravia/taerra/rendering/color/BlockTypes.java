package net.evravia.taerra.rendering.color;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;

/** Builds a lookup map from block-type names to {@link BlockType} via Paper's block registry. */
final class BlockTypes {

    private BlockTypes() {}

    /** Map keyed by both namespaced keys and bare names. */
    static @NotNull Map<String, BlockType> byKey() {
        // Each block is stored under its namespaced key and, when a non-empty path follows the
        // colon, also under that bare path.
        @NotNull Map<String, BlockType> byKey = new Object2ObjectOpenHashMap<>();
        RegistryAccess.registryAccess().getRegistry(RegistryKey.BLOCK).forEach(blockType -> {
            @NotNull String namespacedKey = blockType.key().asString();
            byKey.put(namespacedKey, blockType);
            int separatorIndex = namespacedKey.indexOf(':');
            // A key ending in ':' would otherwise add an empty-string entry.
            if (separatorIndex >= 0 && separatorIndex < namespacedKey.length() - 1) {
                // Bare paths can collide across namespaces; the block iterated last wins.
                byKey.put(namespacedKey.substring(separatorIndex + 1), blockType);
            }
        });
        return byKey;
    }
}
