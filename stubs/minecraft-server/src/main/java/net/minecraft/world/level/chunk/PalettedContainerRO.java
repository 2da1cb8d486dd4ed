// Stand-in for Minecraft's PalettedContainerRO: the read side of a paletted container, packed as saved on disk.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

public interface PalettedContainerRO<T> {
    /** Packs into the on-disk layout: the palette plus the index longs, absent when the palette has one entry. */
    PackedData<T> pack(Strategy<T> strategy);

    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage) {
    }
}
