/*
 * Holds one chunk column as an array of AnvilSection slots spanning minHeight to maxHeight, built
 * from anvil NBT by fromNbt or from a live snapshot by fromLive, and answers ColumnSource queries
 * by mapping a Y to its slot. Absent slots read as air, plains and not all-full. Lazy unpacking
 * and the cached all-full flag live in each AnvilSection, so repeated queries on one section share
 * that work.
 */
package net.evravia.taerra.rendering.source;

import net.evravia.taerra.rendering.block.BlockShapeResolver;
import net.evravia.taerra.rendering.block.BlockTypes;
import net.minecraft.nbt.CompoundTag;

import org.bukkit.block.Biome;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed chunk column. Both chunk sources funnel through here — live snapshots are packed into the same section
 * representation as the disk data.
 */
public final class ParsedAnvilChunk implements ColumnSource {
  private final int minHeight;
  private final int maxHeight;
  /**
   * Section Y of slot 0; the arithmetic shift floors negatives, e.g. minHeight -64 gives -4.
   */
  private final int minSectionY;
  /** Indexed by section slot (section Y minus min section Y); {@code null} where the world has no data. */
  private final AnvilSection @NotNull [] sections;

  private ParsedAnvilChunk(final int minHeight, final int maxHeight, final AnvilSection @NotNull [] sections) {
    this.minHeight = minHeight;
    this.maxHeight = maxHeight;
    this.minSectionY = minHeight >> 4;
    this.sections = sections;
  }

  /** Decodes a raw anvil chunk NBT record; sections outside the height range are skipped. */
  static @NotNull ParsedAnvilChunk fromNbt(
      final @NotNull CompoundTag chunkTag,
      final @NotNull ChunkFormat format,
      final int minHeight,
      final int maxHeight) {
    final int minSectionY = minHeight >> 4;
    // Assumes the height range is a multiple of 16, e.g. -64 to 320 gives 24 slots.
    final var sections = new AnvilSection[(maxHeight - minHeight) >> 4];
    final var sectionTags = chunkTag.getListOrEmpty("sections");
    for (var i = 0; i < sectionTags.size(); i++) {
      final @Nullable CompoundTag sectionTag = sectionTags.getCompound(i).orElse(null);
      if (sectionTag == null) {
        continue;
      }
      // A section without a Y byte counts as Y 0; out-of-range slots are dropped, and a later tag
      // with the same Y overwrites an earlier one.
      final var index = sectionTag.getByteOr("Y", (byte) 0) - minSectionY;
      if (index >= 0 && index < sections.length) {
        sections[index] = AnvilSection.decode(sectionTag, format);
      }
    }
    return new ParsedAnvilChunk(minHeight, maxHeight, sections);
  }

  /** Packs the live snapshot sections into anvil-shaped sections. */
  static @NotNull ParsedAnvilChunk fromLive(final @NotNull LiveChunk chunk, final int minHeight, final int maxHeight) {
    final var sections = new AnvilSection[(maxHeight - minHeight) >> 4];
    // Snapshot index i becomes slot i, so the list must start at the world's lowest section;
    // snapshot sections beyond the slot count are ignored.
    for (var i = 0; i < sections.length && i < chunk.states().size(); i++) {
      sections[i] =
          AnvilSection.pack(
              chunk.states().get(i),
              chunk.biomes().get(i),
              chunk.factory());
    }
    return new ParsedAnvilChunk(minHeight, maxHeight, sections);
  }

  @Override
  public int minHeight() {
    return this.minHeight;
  }

  @Override
  public int maxHeight() {
    return this.maxHeight;
  }

  @Override
  public int highestNonAirY(final int localX, final int localZ) {
    // Scans from the top slot down and skips missing or all-air slots before touching any block,
    // so mostly empty columns avoid unpacking sections.
    for (var sectionIndex = this.sections.length - 1; sectionIndex >= 0; sectionIndex--) {
      final var section = this.sections[sectionIndex];
      if (section == null || section.allAir()) {
        continue;
      }
      // E.g. slot 5 with minSectionY -4 has base Y 16.
      final var sectionBaseY = (sectionIndex + this.minSectionY) << 4;
      for (var localY = 15; localY >= 0; localY--) {
        if (!section.isAir(localX, localY, localZ)) {
          return sectionBaseY + localY;
        }
      }
    }
    return EMPTY_COLUMN;
  }

  @Override
  public boolean isSectionAllAir(final int y) {
    final var section = this.sectionAt(y);
    return section == null || section.allAir();
  }

  @Override
  public boolean isSectionAllFull(final int y, final @NotNull BlockShapeResolver shapes) {
    final var section = this.sectionAt(y);
    return section != null && section.allFull(shapes);
  }

  @Override
  public int blockIdAt(final int localX, final int y, final int localZ) {
    final var section = this.sectionAt(y);
    // y & 15 gives the local Y also for negative y: -1 maps to local 15 in section -1.
    return section == null ? BlockTypes.AIR : section.blockIdAt(localX, y & 15, localZ);
  }

  @Override
  public @NotNull Biome biomeAt(final int localX, final int y, final int localZ) {
    // Clamp into the world's height range to pick the section
    final var clampedY = Math.max(this.minHeight, Math.min(y, this.maxHeight - 1));
    final var section = this.sectionAt(clampedY);
    return section == null ? Biome.PLAINS : section.biomeAt(localX, y & 15, localZ);
  }

  private @Nullable AnvilSection sectionAt(final int y) {
    // Y outside the range gives null, e.g. y -65 with minSectionY -4 gives index -1.
    final var sectionIndex = (y >> 4) - this.minSectionY;
    return sectionIndex >= 0 && sectionIndex < this.sections.length ? this.sections[sectionIndex] : null;
  }
}
