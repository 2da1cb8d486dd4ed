package net.evravia.taerra.rendering.color;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.logging.Logger;

import net.evravia.taerra.rendering.block.BlockShape;
import net.evravia.taerra.rendering.block.BlockTypes;
import net.evravia.taerra.util.HexColors;
import net.minecraft.world.level.block.RenderShape;

import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both arrays are indexed by BlockTypes id and sized to count(). Shapes are fixed after
 * construction, so shapeOf is a plain array read.
 */
public final class BlockDataStoreImpl implements BlockDataStore {
    @NotNull
    private static final String RESOURCE_PATH = "/block_data.json";

    /**
     * Extra JSON properties are ignored instead of failing the whole load.
     */
    @NotNull
    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Opaque black; the alpha bits of a packed map color. */
    private static final int OPAQUE = 0xFF00_0000;
    /** Opaque magenta: the shared fallback hue, distinct from any baked color. */
    private static final int FALLBACK_RGB = 0xFFFF_00FF;

    private static final @NotNull BlockRenderData FALLBACK =
            new BlockRenderData(FALLBACK_RGB, FALLBACK_RGB, BlockShape.FULL, false, false);

    @NotNull
    private final Logger logger;

    /** The baked colors, indexed by {@link BlockTypes} id; null for blocks without an entry. */
    private final BlockRenderData @NotNull [] entries = new BlockRenderData[BlockTypes.count()];

    /** The structural shapes, indexed by {@link BlockTypes} id; derived at load. */
    private final BlockShape @NotNull [] shapes = new BlockShape[BlockTypes.count()];

    private int loadedEntries;

    /**
     * Loads the resource and resolves every block's shape.
     *
     * @param logger the plugin logger
     */
    public BlockDataStoreImpl(@NotNull final Logger logger) {
        this.logger = logger;
        // Order matters: resolveShapes reads entries through dataFor. Run first, it would give
        // every block except air the fallback shape FULL.
        load();
        resolveShapes();
    }

    /**
     * Parses an optional hex string to an opaque packed color; a missing or
     * unreadable color is the fallback.
     *
     * <p>The grammar lives in {@link HexColors}.
     */
    private static int parseRgb(@Nullable final String value) {
        @NotNull OptionalInt rgb = HexColors.parseRgb(value);
        // A parsed 0x1E90FF becomes 0xFF1E90FF. A missing or unreadable value gives magenta, so
        // the bad block stands out on the map.
        return rgb.isPresent() ? OPAQUE | rgb.getAsInt() : FALLBACK_RGB;
    }

    /**
     * Parses an optional shape string to a {@link BlockShape}; a missing or
     * unknown value degrades to {@link BlockShape#FULL}.
     */
    @NotNull
    private static BlockShape parseShape(@Nullable final String value) {
        if (value == null) {
            return BlockShape.FULL;
        }
        // Case and surrounding spaces are ignored, so " Thin " is THIN. "full" and any misspelling
        // both end up as FULL.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "none" -> BlockShape.NONE;
            case "thin" -> BlockShape.THIN;
            default -> BlockShape.FULL;
        };
    }

    /**
     * The entry to install for a block the server renders as nothing.
     *
     * <p>Only blocks without an entry are filled; an existing entry wins.
     *
     * @param generated the existing entry, or {@code null} when absent
     * @param renderedAsNothing whether the server renders this block as nothing
     * @return the fallback entry to install, or {@code null} when nothing
     *     applies
     */
    @Nullable
    static BlockRenderData invisibleFallback(@Nullable final BlockRenderData generated, final boolean renderedAsNothing) {
        // A JSON entry always wins, even for a block the server draws as invisible. The filled
        // entry uses shape NONE so the column underneath shows through.
        if (generated == null && renderedAsNothing) {
            return new BlockRenderData(FALLBACK_RGB, FALLBACK_RGB, BlockShape.NONE, false, false);
        }
        return null;
    }

    /**
     * Reads the bundled resource and sweeps the server's block registry for
     * invisible blocks.
     *
     * <p>Per-entry problems never fail the load: an unreadable color degrades
     * to the fallback hue for that block, and a key unknown to this server is
     * skipped and counted.
     */
    private void load() {
        // With no resource every entry stays null, and the invisible sweep is skipped too. Every
        // block then gets FALLBACK, except air, which resolveShapes still makes NONE.
        try (@Nullable InputStream inputStream = BlockDataStoreImpl.class.getResourceAsStream(RESOURCE_PATH)) {
            if (inputStream == null) {
                logger.severe("Missing block data resource " + RESOURCE_PATH);
                return;
            }

            // The whole file is parsed before any entry is stored, so malformed JSON fails here
            // and leaves every entry null.
            @NotNull Map<String, BlockDataEntry> raw = OBJECT_MAPPER.readValue(
                    inputStream,
                    OBJECT_MAPPER.getTypeFactory().constructMapType(Map.class, String.class, BlockDataEntry.class));
            int unknownBlocks = 0;
            for (Map.@NotNull Entry<String, BlockDataEntry> entry : raw.entrySet()) {
                // Keys are lowercased first; BlockTypes accepts them namespaced or bare.
                @Nullable BlockType blockType = BlockTypes.byKey(entry.getKey().toLowerCase(Locale.ROOT));
                if (blockType == null) {
                    // Not a block in this server version.
                    unknownBlocks++;
                    continue;
                }
                @NotNull BlockDataEntry value = entry.getValue();
                // A bare and a namespaced key for the same block fill the same slot, and the later
                // one wins.
                entries[BlockTypes.id(blockType)] = new BlockRenderData(
                        parseRgb(value.top()),
                        parseRgb(value.side()),
                        parseShape(value.shape()),
                        Boolean.TRUE.equals(value.tintTop()),
                        Boolean.TRUE.equals(value.tintSide()));
                loadedEntries++;
            }
            // Runs after the JSON entries so it only fills blocks the file left out.
            int invisibleBlocks = markInvisibleBlocks();
            logger.fine("Loaded " + loadedEntries + " block definitions (" + invisibleBlocks + " invisible, "
                    + unknownBlocks + " unknown to this version)");
        } catch (IOException e) {
            logger.severe("Failed to read block data resource " + RESOURCE_PATH + ": " + e.getMessage());
        }
    }

    /** Derives every block's shape: air never shows; otherwise the entry decides. */
    private void resolveShapes() {
        for (int id = 0; id < shapes.length; id++) {
            @NotNull BlockType blockType = BlockTypes.byId(id);
            // Air is NONE whatever its entry says.
            shapes[id] = blockType.isAir() ? BlockShape.NONE : dataFor(blockType).shape();
        }
    }

    /**
     * Fills entries for every block without one that the server renders as
     * nothing ({@link RenderShape#INVISIBLE}), so the column underneath shows
     * through.
     *
     * @return the number of entries filled
     */
    private int markInvisibleBlocks() {
        int marked = 0;
        for (@NotNull BlockType blockType : RegistryAccess.registryAccess().getRegistry(RegistryKey.BLOCK)) {
            @Nullable BlockRenderData filled = invisibleFallback(
                    entries[BlockTypes.id(blockType)],
                    BlockTypes.handle(blockType).defaultBlockState().getRenderShape() == RenderShape.INVISIBLE);
            if (filled != null) {
                entries[BlockTypes.id(blockType)] = filled;
                marked++;
            }
        }
        return marked;
    }

    @Override
    @NotNull
    public BlockRenderData dataFor(@NotNull final BlockType blockType) {
        @Nullable BlockRenderData data = entries[BlockTypes.id(blockType)];
        // A single shared FALLBACK instance serves every block without an entry.
        return data == null ? FALLBACK : data;
    }

    @Override
    @NotNull
    public BlockShape shapeOf(@NotNull final BlockType blockType) {
        return shapes[BlockTypes.id(blockType)];
    }

    @Override
    @NotNull
    public BlockShape shapeOf(final int blockId) {
        // Answers straight from the table, skipping the BlockType round trip. An out-of-range id
        // throws ArrayIndexOutOfBoundsException.
        return shapes[blockId];
    }
}
