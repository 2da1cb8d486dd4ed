package net.evravia.taerra.rendering.source;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.LongStream;

import net.evravia.taerra.rendering.block.BlockShape;
import net.evravia.taerra.rendering.block.BlockShapeResolver;
import net.evravia.taerra.rendering.block.BlockTypes;
import net.evravia.taerra.rendering.block.Fluids;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One 16x16x16 block section plus its 4x4x4 biome grid, kept in packed palette form. Block indices
 * are unpacked only on the first block read.
 */
final class AnvilSection {
  @NotNull private static final Map<String, Biome> BIOMES_BY_NAME = new ConcurrentHashMap<>();
  /**
   * Tri-state cache values for allFull, where UNKNOWN means not yet computed.
   */
  private static final byte UNKNOWN = 0;
  private static final byte YES = 1;
  private static final byte NO = 2;

  private final int @NotNull [] palette;
  private final boolean @NotNull [] paletteAir;
  private final long @NotNull [] data;
  private final int bits;
  private final Biome @NotNull [] biomePalette;
  private final long @NotNull [] biomeData;
  private final int biomeBits;
  private final boolean allAir;

  /** The data unpacked lazily (only sections actually sampled pay for it), into 4096 palette indices. */
  private short @Nullable [] entries;

  private byte allFull = UNKNOWN;

  private AnvilSection(
      final int @NotNull [] palette,
      final long @NotNull [] data,
      final int bits,
      final Biome @NotNull [] biomePalette,
      final long @NotNull [] biomeData,
      final int biomeBits) {
    this.palette = palette;
    this.data = data;
    this.bits = bits;
    this.biomePalette = biomePalette;
    this.biomeData = biomeData;
    this.biomeBits = biomeBits;
    // Air flags are computed once per palette entry, so isAir needs no block lookup per position.
    // allAir is true only when every palette entry is air, including entries no block uses.
    this.paletteAir = new boolean[palette.length];
    var air = true;
    for (var i = 0; i < palette.length; i++) {
      this.paletteAir[i] = BlockTypes.byId(palette[i]).isAir();
      air &= this.paletteAir[i];
    }
    this.allAir = air;
  }

  /** Decodes one NBT section record. Biome names that do not resolve fall back to the plains biome. */
  static @NotNull AnvilSection decode(final @NotNull CompoundTag sectionTag, final @NotNull ChunkFormat format) {
    final var blocks = sectionTag.getCompoundOrEmpty("block_states");
    final var blockPalette = blocks.getListOrEmpty("palette");
    // The palette has at least one slot, so index 0 is always valid for zero-bit sections and for
    // clamped indices.
    final var palette = new int[Math.max(1, blockPalette.size())];
    // Slot 0 starts as air, so a missing palette (an empty section) falls back to air
    palette[0] = BlockTypes.AIR;
    for (var i = 0; i < blockPalette.size(); i++) {
      palette[i] = BlockTypes.idByName(format.blockStateName(blockPalette, i));
    }
    // Block widths work out as 2 entries → 4 bits, 17 → 5 and 300 → 9. A single entry gives 0
    // bits, and the data array is then not read.
    final var bits = bitsOnDisk(blockPalette.size(), 4, 8);
    final var data = bits == 0 ? new long[0] : blocks.getLongArray("data").orElse(new long[0]);

    final var biomes = sectionTag.getCompoundOrEmpty("biomes");
    final var biomeNames = biomes.getListOrEmpty("palette");
    final var biomePalette = new Biome[Math.max(1, biomeNames.size())];
    // Slot 0 starts as the plains fallback, so a missing biome palette needs no extra branch here either
    biomePalette[0] = Biome.PLAINS;
    for (var i = 0; i < biomeNames.size(); i++) {
      biomePalette[i] = biome(biomeNames.getStringOr(i, ""));
    }
    // Biome widths work out as 2 entries → 1 bit, 5 → 3 and 9 → 4.
    final var biomeBits = bitsOnDisk(biomeNames.size(), 1, 3);
    final var biomeData = biomeBits == 0 ? new long[0] : biomes.getLongArray("data").orElse(new long[0]);
    return new AnvilSection(palette, data, bits, biomePalette, biomeData, biomeBits);
  }

  /**
   * Packs one live snapshot section into the disk representation, so the live path of {@link ParsedAnvilChunk} uses
   * the same section representation as the anvil path.
   */
  static @NotNull AnvilSection pack(
      final @NotNull PalettedContainer<BlockState> states,
      final @NotNull PalettedContainerRO<Holder<net.minecraft.world.level.biome.Biome>> biomes,
      final @NotNull PalettedContainerFactory factory) {
    // Packing uses the level's own strategies. The widths below come from the palette size by the
    // same rule as decode.
    final PalettedContainerRO.PackedData<BlockState> packedStates = states.pack(factory.blockStatesStrategy());
    final var stateEntries = packedStates.paletteEntries();
    final var palette = new int[Math.max(1, stateEntries.size())];
    palette[0] = BlockTypes.AIR;
    for (var i = 0; i < stateEntries.size(); i++) {
      palette[i] = BlockTypes.id(stateEntries.get(i).getBlock());
    }
    final var bits = bitsOnDisk(stateEntries.size(), 4, 8);
    final var data =
        bits == 0
            ? new long[0]
            : packedStates.storage().map(LongStream::toArray).orElse(new long[0]);

    final PalettedContainerRO.PackedData<Holder<net.minecraft.world.level.biome.Biome>> packedBiomes =
        biomes.pack(factory.biomeStrategy());
    final var biomeEntries = packedBiomes.paletteEntries();
    final var biomePalette = new Biome[Math.max(1, biomeEntries.size())];
    biomePalette[0] = Biome.PLAINS;
    for (var i = 0; i < biomeEntries.size(); i++) {
      final var entryName = biomeEntries.get(i).getRegisteredName();
      biomePalette[i] = biome(entryName);
    }
    final var biomeBits = bitsOnDisk(biomeEntries.size(), 1, 3);
    final var biomeData =
        biomeBits == 0
            ? new long[0]
            : packedBiomes.storage().map(LongStream::toArray).orElse(new long[0]);
    return new AnvilSection(palette, data, bits, biomePalette, biomeData, biomeBits);
  }

  /**
   * Results are cached by name, including the plains fallback, so computeIfAbsent queries the
   * registry once per distinct name.
   */
  private static @NotNull Biome biome(final @NotNull String name) {
    return BIOMES_BY_NAME.computeIfAbsent(
        name,
        key -> {
          final @Nullable NamespacedKey namespacedKey = NamespacedKey.fromString(key);
          final @Nullable Biome biome =
              namespacedKey == null ? null : RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).get(namespacedKey);
          return biome == null ? Biome.PLAINS : biome;
        });
  }

  /**
   * The on-disk storage width for a palette of the given size: widths up to {@code largestSmall} are raised to at
   * least {@code smallestBits}, larger palettes use the plain minimal width.
   */
  static int bitsOnDisk(final int paletteSize, final int smallestBits, final int largestSmall) {
    // With 0 or 1 entries every index is 0, so nothing needs storing.
    if (paletteSize <= 1) {
      return 0;
    }
    // This is the width of the largest index, e.g. size 5 → index 4 → 3 bits.
    final var needed = 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
    return needed > largestSmall ? needed : Math.max(smallestBits, needed);
  }

  /**
   * Unpacks a 16x16x16 section into palette indices (YZX ordering), bounds-guarded so out-of-range indices map to
   * entry {@code 0} instead of throwing.
   */
  static short @NotNull [] unpackAll(final long @NotNull [] data, final int bits, final int paletteSize) {
    // Entries never span two longs. With 5 bits, 12 fit per long, the top 4 bits are padding and
    // 342 longs cover 4096 entries. Indices past the end of data stay 0.
    final var entries = new short[4096];
    final var perLong = 64 / bits;
    final var mask = (1L << bits) - 1L;
    var index = 0;
    for (var word = 0; word < data.length && index < entries.length; word++) {
      var packed = data[word];
      for (var slot = 0; slot < perLong && index < entries.length; slot++) {
        final var entry = (int) (packed & mask);
        // Out-of-range indices become 0, so palette lookups stay inside the palette.
        entries[index] = (short) (entry < paletteSize ? entry : 0);
        index++;
        packed >>>= bits;
      }
    }
    return entries;
  }

  /** Reads the packed value at {@code index}, or {@code 0} where the data vector does not cover it. */
  static int unpack(final long @NotNull [] data, final int bits, final int index) {
    final var perLong = 64 / bits;
    final var longIndex = index / perLong;
    if (longIndex >= data.length) {
      return 0;
    }
    // This uses the same non-spanning layout as unpackAll, but the result is not checked against a
    // palette size.
    return (int) (data[longIndex] >>> ((index - longIndex * perLong) * bits)) & ((1 << bits) - 1);
  }

  boolean allAir() {
    return this.allAir;
  }

  /**
   * Whether every block of the section is a full cube, with submerged blocks substituted via {@link Fluids}. Cached
   * per section.
   */
  boolean allFull(final @NotNull BlockShapeResolver shapes) {
    if (this.allFull == UNKNOWN) {
      var full = true;
      for (final var blockId : this.palette) {
        full &= shapes.shapeOf(Fluids.substituteSubmerged(blockId)) == BlockShape.FULL;
      }
      this.allFull = full ? YES : NO;
    }
    return this.allFull == YES;
  }

  private int entryAt(final int localX, final int localY, final int localZ) {
    if (this.bits == 0) {
      return 0;
    }
    var entries = this.entries;
    // The indices are unpacked once, on the first read, and then kept.
    if (entries == null) {
      entries = unpackAll(this.data, this.bits, this.palette.length);
      this.entries = entries;
    }
    // YZX order means index = y*256 + z*16 + x, so (x 3, y 2, z 1) → 531. Coordinates must be
    // 0..15.
    return entries[localY << 8 | localZ << 4 | localX];
  }

  int blockIdAt(final int localX, final int localY, final int localZ) {
    return this.palette[this.entryAt(localX, localY, localZ)];
  }

  boolean isAir(final int localX, final int localY, final int localZ) {
    return this.paletteAir[this.entryAt(localX, localY, localZ)];
  }

  @NotNull Biome biomeAt(final int localX, final int localY, final int localZ) {
    if (this.biomeBits == 0) {
      return this.biomePalette[0];
    }
    // The biome container is 4x4x4 per section
    final var entry = unpack(this.biomeData, this.biomeBits, (localY >> 2) << 4 | (localZ >> 2) << 2 | localX >> 2);
    // unpack does not clamp to the palette, so an out-of-range index falls back to plains here.
    return entry < this.biomePalette.length ? this.biomePalette[entry] : Biome.PLAINS;
  }
}
