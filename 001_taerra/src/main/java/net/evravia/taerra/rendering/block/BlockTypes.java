package net.evravia.taerra.rendering.block;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;

import org.bukkit.block.BlockType;
import org.bukkit.craftbukkit.block.CraftBlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dense id table for block types, so hot loops can look blocks up by integer
 * instead of hashing {@link BlockType} references.
 *
 * <p>Ids follow the block registry's order in the running server; store
 * {@link BlockType} keys, not ids.
 */
public final class BlockTypes {
    @NotNull
    private static final Object2IntOpenHashMap<String> IDS_BY_KEY = new Object2IntOpenHashMap<>();
    /**
     * Reference maps compare by identity, not equals, so lookups only hit the registry's own
     * BlockType and Block instances.
     */
    @NotNull
    private static final Reference2IntOpenHashMap<BlockType> IDS = new Reference2IntOpenHashMap<>();
    @NotNull
    private static final Reference2IntOpenHashMap<Block> IDS_BY_HANDLE = new Reference2IntOpenHashMap<>();
    private static final BlockType @NotNull [] BY_ID;

    /** An id that refers to no block. */
    public static final int NONE = -1;
    /** The id of the air block. */
    public static final int AIR;

    static {
        // The registry's iteration order fixes every id. Another server build can list blocks
        // differently, which is why ids must never be persisted.
        @NotNull List<BlockType> blockTypes = new ArrayList<>();
        RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.BLOCK)
                .forEach(blockTypes::add);
        BY_ID = blockTypes.toArray(BlockType[]::new);
        for (int id = 0; id < BY_ID.length; id++) {
            @NotNull BlockType blockType = BY_ID[id];
            @NotNull String namespacedKey = blockType.key().asString();
            IDS_BY_KEY.put(namespacedKey, id);
            int separatorIndex = namespacedKey.indexOf(':');
            // Also registers the bare path, so "minecraft:stone" is reachable as "stone". Keys
            // without a colon, or ending in one, get no alias. When two namespaces share a path,
            // the later block takes the bare alias.
            if (separatorIndex >= 0 && separatorIndex < namespacedKey.length() - 1) {
                IDS_BY_KEY.put(namespacedKey.substring(separatorIndex + 1), id);
            }
            IDS.put(blockType, id);
            IDS_BY_HANDLE.put(handle(blockType), id);
        }
        // Every put is done before the defaults below are set, and the defaults only change what a
        // miss returns.
        AIR = IDS.getInt(BlockType.AIR);
        // Unknown types and handles resolve to air; an unknown key resolves to
        // NONE, which byKey and idByName treat as "no such block".
        IDS.defaultReturnValue(AIR);
        // The default must be negative because 0 is a valid id. byKey and idByName rely on this to
        // tell an unknown key from a real block.
        IDS_BY_KEY.defaultReturnValue(NONE);
        IDS_BY_HANDLE.defaultReturnValue(AIR);
    }

    private BlockTypes() {}

    /**
     * Resolves a block type by its key.
     *
     * @param key the block's key (namespaced or bare, lowercase)
     * @return the block type, or {@code null} if this version has no such block
     */
    @Nullable
    public static BlockType byKey(@NotNull final String key) {
        int id = IDS_BY_KEY.getInt(key);
        return id < 0 ? null : BY_ID[id];
    }

    /** The number of known block types; valid ids are {@code 0 <= id < count()}. */
    public static int count() {
        return BY_ID.length;
    }

    /**
     * @return the block type's dense id; {@link #AIR} for unknown types, matching
     *     {@link #id(Block)}'s unknown-handle convention
     */
    public static int id(@NotNull final BlockType blockType) {
        return IDS.getInt(blockType);
    }

    /**
     * Resolves a native block to its dense id, bypassing the Paper wrapper.
     *
     * @return the id, or {@link #AIR} for unknown blocks
     */
    public static int id(@NotNull final Block handle) {
        // An identity lookup: a handle that is not the registry's own instance resolves to AIR.
        return IDS_BY_HANDLE.getInt(handle);
    }

    /**
     * Resolves a block id by its key.
     *
     * @param name the block's key (namespaced or bare, lowercase)
     * @return the id, or {@link #AIR} for unknown names
     */
    public static int idByName(@NotNull final String name) {
        int id = IDS_BY_KEY.getInt(name);
        return id < 0 ? AIR : id;
    }

    /**
     * Resolves a dense id to its block type.
     *
     * @param id a valid id; anything else is an {@link ArrayIndexOutOfBoundsException}
     */
    @NotNull
    public static BlockType byId(final int id) {
        return BY_ID[id];
    }

    /**
     * Resolves a block type to its native handle, bypassing the Paper wrapper.
     */
    @NotNull
    public static Block handle(@NotNull final BlockType blockType) {
        return CraftBlockType.bukkitToMinecraftNew(blockType);
    }
}
