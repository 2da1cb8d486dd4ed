/*
 * Checks how a chunk's DataVersion picks a dialect. Versions below the oldest or above the
 * server's own get none; otherwise the newest dialect whose start is reached wins. It also checks
 * that each dialect reads block names only from its own palette entry shape, and that only the
 * full generation status counts as finished.
 */
package net.evravia.taerra.rendering.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

class ChunkFormatTest {

    /**
     * Lies past the 26.3 dialect's start of 5023, so both dialects are reachable.
     */
    private static final int SERVER = 5100;

    @Test
    void dataVersionPicksTheNewestDialectItReachesUpToTheServersVersion() {
        assertEquals(4903, ChunkFormat.oldestDataVersion());
        // 0 marks a chunk without DataVersion and maps to no dialect.
        assertNull(ChunkFormat.of(0, SERVER), "a chunk without DataVersion");
        assertNull(ChunkFormat.of(4902, SERVER), "saved before 26.2");
        assertEquals(ChunkFormat.MINECRAFT_26_2, ChunkFormat.of(4903, SERVER));
        // 5022 is the last version still read as 26.2; the next one switches dialect.
        assertEquals(ChunkFormat.MINECRAFT_26_2, ChunkFormat.of(5022, SERVER));
        assertEquals(ChunkFormat.MINECRAFT_26_3, ChunkFormat.of(5023, SERVER));
        assertEquals(ChunkFormat.MINECRAFT_26_3, ChunkFormat.of(SERVER, SERVER));
        // One version newer than the server is refused, even though 26.3 would cover it.
        assertNull(ChunkFormat.of(SERVER + 1, SERVER), "newer than the server");
        // A 26.2 server reads its own chunks but not those of a newer dialect.
        assertEquals(ChunkFormat.MINECRAFT_26_2, ChunkFormat.of(4950, 4950));
        // The server's version caps the choice: 5023 exceeds 4950, so the result is null rather
        // than the older dialect.
        assertNull(ChunkFormat.of(5023, 4950));
    }

    @Test
    void eachDialectReadsOnlyItsOwnPaletteEntries() throws ReflectiveOperationException {
        // Four entry shapes: a compound with Name, a bare string, a compound with id, and an empty
        // compound; index 4 lies past the end.
        final ListTag palette = list(
                compound(Map.of("Name", new StringTag("minecraft:stone"))),
                new StringTag("minecraft:dirt"),
                compound(Map.of("id", new StringTag("minecraft:grass_block"))),
                compound(Map.of()));

        // 26.2 reads only the Name compound; every other shape and the missing index give an empty
        // string.
        assertEquals("minecraft:stone", ChunkFormat.MINECRAFT_26_2.blockStateName(palette, 0));
        assertEquals("", ChunkFormat.MINECRAFT_26_2.blockStateName(palette, 1));
        assertEquals("", ChunkFormat.MINECRAFT_26_2.blockStateName(palette, 2));
        assertEquals("", ChunkFormat.MINECRAFT_26_2.blockStateName(palette, 3));
        assertEquals("", ChunkFormat.MINECRAFT_26_2.blockStateName(palette, 4));

        // 26.3 reads bare strings and id compounds, but not Name.
        assertEquals("", ChunkFormat.MINECRAFT_26_3.blockStateName(palette, 0));
        assertEquals("minecraft:dirt", ChunkFormat.MINECRAFT_26_3.blockStateName(palette, 1));
        assertEquals("minecraft:grass_block", ChunkFormat.MINECRAFT_26_3.blockStateName(palette, 2));
        assertEquals("", ChunkFormat.MINECRAFT_26_3.blockStateName(palette, 3));
        assertEquals("", ChunkFormat.MINECRAFT_26_3.blockStateName(palette, 4));
    }

    @Test
    void onlyChunksPastEveryGenerationStepAreRendered() {
        // Only minecraft:full passes; every earlier step, including light and spawn, counts as
        // unfinished.
        assertTrue(RegionFileChunkSourceProvider.isFinished("minecraft:full"));
        for (final String status : List.of("minecraft:carvers", "minecraft:features", "minecraft:initialize_light",
                "minecraft:light", "minecraft:spawn")) {
            assertFalse(RegionFileChunkSourceProvider.isFinished(status), status);
        }
    }

    /** The stand-in tags are only built by the NBT reader, so their constructors are reached directly. */
    private static ListTag list(final Tag... entries) throws ReflectiveOperationException {
        // getDeclaredConstructor with setAccessible reaches the constructor that takes the entry
        // list.
        final Constructor<ListTag> constructor = ListTag.class.getDeclaredConstructor(List.class);
        constructor.setAccessible(true);
        return constructor.newInstance(List.of(entries));
    }

    private static CompoundTag compound(final Map<String, Tag> fields) throws ReflectiveOperationException {
        // CompoundTag is built the same way, from its field map.
        final Constructor<CompoundTag> constructor = CompoundTag.class.getDeclaredConstructor(Map.class);
        constructor.setAccessible(true);
        return constructor.newInstance(fields);
    }
}
