/*
 * Precomputes one colour record for each dense block id when the object is built. Each record
 * pairs the type's top and side RGB from the block data store with its biome tint and a glow flag,
 * which comes from the light emission of the type's default state. Lookups by type or id then just
 * index that array. Tint variation and per-column tint queries pass straight to the biome tint
 * mapper. Every record calls back into the same mapper to blend a column tint into its base
 * colour. After filling the array, construction compares the tint rules against the model tint
 * flags and logs any mismatches at fine level.
 */
package net.evravia.taerra.rendering.color;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.evravia.taerra.rendering.block.BlockTypes;

import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the colours of every block type once, into an array indexed by the dense
 * block id.
 */
public final class MapColorResolverImpl implements MapColorResolver {

    /**
     * Minimum light emission for a block type to count as glowing.
     */
    private static final int MIN_GLOWING_LIGHT = 3;

    @NotNull
    private final BlockDataStore blockData;
    @NotNull
    private final BiomeTintMapper biomeTints;
    /**
     * Indexed by the id from BlockTypes and sized by BlockTypes.count(), so an id outside zero to
     * count minus one throws on lookup.
     */
    private final BlockColors[] colors;

    /**
     * Builds the mapping over all block types and logs where the biome tint rules and the
     * block models disagree.
     *
     * @param logger     the logger for reconciliation hints
     * @param blockData  the resolved per type column data
     * @param biomeTints the biome tint mapper
     */
    public MapColorResolverImpl(
            final Logger logger,
            final BlockDataStore blockData,
            final BiomeTintMapper biomeTints
    ) {
        this.blockData = blockData;
        this.biomeTints = biomeTints;
        this.colors = new BlockColors[BlockTypes.count()];
        for (int id = 0; id < this.colors.length; id++) {
            final BlockType blockType = BlockTypes.byId(id);
            final BlockRenderData data = blockData.dataFor(blockType);
            // Judged by the default state of the block type.
            final boolean emitsLight = BlockTypes.handle(blockType).defaultBlockState().getLightEmission()
                    >= MIN_GLOWING_LIGHT;
            // The side only takes the tint where the model tints its side faces.
            final BiomeTint tint = biomeTints.tintOf(blockType);
            this.colors[id] = new ResolvedColors(
                    biomeTints,
                    data.topRgb(),
                    data.sideRgb(),
                    tint,
                    data.tintSide() ? tint : null,
                    emitsLight
            );
        }
        // Runs only after the array is filled and only reads the store and the mapper to log, so
        // it changes no colour.
        this.reconcileTints(logger);
    }

    private void reconcileTints(final Logger logger) {
        final Set<BlockType> tinted = this.biomeTints.tintedBlocks();
        final List<String> tintedWithoutRule = new ArrayList<>();
        final List<String> ruleWithoutTint = new ArrayList<>();
        // Walks the whole block registry rather than the dense ids. A type with both a rule and a
        // top tint, or with neither, is left out of both lists. Only the tintTop flag is compared
        // here, never tintSide.
        for (final BlockType blockType : RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.BLOCK)) {
            final BlockRenderData data = this.blockData.dataFor(blockType);
            final boolean hasRule = tinted.contains(blockType);
            if (data.tintTop() && !hasRule) {
                tintedWithoutRule.add(blockType.key().asString());
            } else if (hasRule && !data.tintTop()) {
                ruleWithoutTint.add(blockType.key().asString());
            }
        }
        if (!ruleWithoutTint.isEmpty()) {
            // Sorting by key string keeps the logged list in alphabetical order from run to run.
            ruleWithoutTint.sort(Comparator.naturalOrder());
            logger.fine("Biome tint set for blocks the models do not tint: "
                    + String.join(", ", ruleWithoutTint));
        }
        if (!tintedWithoutRule.isEmpty()) {
            tintedWithoutRule.sort(Comparator.naturalOrder());
            logger.fine("Blocks tinted in the models but not in game, rendered untinted: "
                    + String.join(", ", tintedWithoutRule));
        }
    }

    @Override
    public BlockColors colorsOf(final BlockType blockType) {
        // Has no bounds or null check, so a type with no valid id fails the same way BlockTypes.id
        // or the array access does.
        return this.colors[BlockTypes.id(blockType)];
    }

    @Override
    public BlockColors colorsOf(final int blockId) {
        return this.colors[blockId];
    }

    @Override
    public boolean tintVaries(final Biome biome) {
        return this.biomeTints.tintVaries(biome);
    }

    @Override
    public @Nullable TintColors tintAt(
            final @Nullable Biome biome,
            final int blockX,
            final int blockZ
    ) {
        // A null biome returns null without consulting the mapper, so an unknown biome gives the
        // column no tint.
        return biome == null
                ? null
                : this.biomeTints.tintAt(biome, blockX, blockZ);
    }

    /**
     * Holds the unblended base colours. topTint and sideTint may be null, and sideTint is null
     * whenever the model leaves side faces untinted, even if topTint is set.
     */
    private record ResolvedColors(
            BiomeTintMapper tints,
            int topRgb,
            int sideRgb,
            @Nullable BiomeTint topTint,
            @Nullable BiomeTint sideTint,
            boolean emitsLight
    ) implements BlockColors {

        @Override
        public int topColor(final @Nullable TintColors tint) {
            return this.tints.applyBiomeTint(this.topRgb, this.topTint, tint);
        }

        @Override
        public int sideColor(final @Nullable TintColors tint) {
            return this.tints.applyBiomeTint(this.sideRgb, this.sideTint, tint);
        }
    }
}
