package net.evravia.taerra.rendering.source;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;

/**
 * Maps Minecraft block identifiers to Bukkit {@link Material}s using the
 * {@link BlockType} registry. Built once.
 */
final class AnvilMaterials {

    /**
     * Filled once at class initialization, so registry entries added later are never seen.
     */
    private static final @NotNull Map<String, Material> BY_NAME = build();

    private AnvilMaterials() {}

    private static @NotNull Map<String, Material> build() {
        @NotNull Map<String, Material> byName = new HashMap<>();
        for (@NotNull BlockType blockType : RegistryAccess.registryAccess().getRegistry(RegistryKey.BLOCK)) {
            // Only full namespaced keys are stored, so a bare "water" lookup falls through to AIR.
            byName.put(blockType.key().asString(), blockType.asMaterial());
        }
        return byName;
    }

    /**
     * @param name namespaced block id (for example {@code minecraft:water}), never null
     * @return the matching material, or {@link Material#AIR} for unknown ids
     */
    static @NotNull Material byName(@NotNull final String name) {
        // Unknown ids become AIR, so callers treat them as empty space rather than failing.
        return BY_NAME.getOrDefault(name, Material.AIR);
    }
}
