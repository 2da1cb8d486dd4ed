package net.evravia.taerra.rendering.source;

import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The on-disk chunk dialects the anvil decoders understand. Each dialect knows how to resolve the block-state
 * palette — Minecraft 26.2 stores compounds with a {@code Name}, 26.3 either plain strings or compounds with an
 * {@code id}. Adding a support range is adding an entry, ordered ascending by its first data version.
 */
enum ChunkFormat {
  MINECRAFT_26_2(4903) {
    @Override
    @NotNull String blockStateName(final @NotNull ListTag palette, final int index) {
      // A missing Name yields an empty string.
      return palette.getCompound(index).flatMap(entry -> entry.getString("Name")).orElse("");
    }
  },
  MINECRAFT_26_3(5023) {
    @Override
    @NotNull String blockStateName(final @NotNull ListTag palette, final int index) {
      // Plain string entries are tried first, then compounds carrying an id.
      return palette
          .getString(index)
          .or(() -> palette.getCompound(index).flatMap(entry -> entry.getString("id")))
          .orElse("");
    }
  };

  private final int firstDataVersion;

  ChunkFormat(final int firstDataVersion) {
    this.firstDataVersion = firstDataVersion;
  }

  /**
   * Given the ascending order, the first entry is the oldest.
   */
  static int oldestDataVersion() {
    return values()[0].firstDataVersion;
  }

  /** Resolves the dialect for a chunk's data version, or {@code null} outside the supported range. */
  static @Nullable ChunkFormat of(final int dataVersion, final int currentDataVersion) {
    // Chunks newer than the running server are rejected. Versions below the first entry also end
    // as null.
    if (dataVersion > currentDataVersion) {
      return null;
    }
    @Nullable ChunkFormat match = null;
    // The loop keeps the last entry whose first version is reached, e.g. 5000 → MINECRAFT_26_2.
    // This relies on the ascending order.
    for (final var format : values()) {
      if (dataVersion >= format.firstDataVersion) {
        match = format;
      }
    }
    return match;
  }

  /** The registry name of the block state at {@code index} of the given palette. */
  abstract @NotNull String blockStateName(@NotNull ListTag palette, int index);
}
