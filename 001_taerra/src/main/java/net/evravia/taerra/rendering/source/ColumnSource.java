package net.evravia.taerra.rendering.source;

import net.evravia.taerra.rendering.block.BlockShapeResolver;

import org.bukkit.block.Biome;
import org.jetbrains.annotations.NotNull;

/** Read access to the column data of one chunk. */
public interface ColumnSource {

  /** Returned by {@link #highestNonAirY} for columns without any non-air block. */
  int EMPTY_COLUMN = Integer.MIN_VALUE;

  /**
   * Inclusive lower bound of block Y.
   */
  int minHeight();

  /**
   * Exclusive upper bound. ParsedAnvilChunk clamps biome lookups to maxHeight - 1.
   */
  int maxHeight();

  /** The Y of the topmost non-air block at the column, or {@link #EMPTY_COLUMN}. */
  int highestNonAirY(final int localX, final int localZ);

  /** Whether every block of the section containing y is air; sections missing from the source are all air. */
  boolean isSectionAllAir(final int y);

  /** Whether every block of the section containing y is a full cube; {@code false} unless an implementation knows. */
  default boolean isSectionAllFull(final int y, final @NotNull BlockShapeResolver shapes) {
    // false claims nothing about the section, which makes it the conservative default.
    return false;
  }

  /** The block state id at the given position, air for a missing section. */
  int blockIdAt(final int localX, final int y, final int localZ);

  /** The biome at the given position, plains for missing data. */
  @NotNull Biome biomeAt(final int localX, final int y, final int localZ);
}
