// Stand-in server: Anvil chunk NBT and region files (r.X.Z.mca), written and read as Minecraft does.
package standin.server.world;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * A region file holds 32x32 chunks: a 4096-byte table of locations (sector offset in the top 24 bits, sector count
 * in the low 8; slot = (x & 31) + (z & 31) * 32), a 4096-byte table of timestamps (epoch seconds), then per chunk
 * whole 4096-byte sectors with a big-endian length (payload + 1), compression id 2 (zlib) and the zlib'd NBT.
 */
final class RegionFiles {
    private static final int SECTOR = 4096;
    private static final int ZLIB = 2;

    /** A chunk as stored: its zlib'd NBT and when it was written. */
    record Stored(byte[] payload, int timestamp) {
    }

    private RegionFiles() {
    }

    static String fileName(int regionX, int regionZ) {
        return "r." + regionX + "." + regionZ + ".mca";
    }

    static int slot(int cx, int cz) {
        return (cx & 31) + (cz & 31) * 32;
    }

    /** The chunk's NBT as Minecraft 26.3 saves it (block-state palettes as plain id strings), compressed. */
    static Stored encode(int cx, int cz, LevelChunkSection[] sections, int minSectionY, PalettedContainerFactory factory)
            throws IOException {
        ListBinaryTag.Builder<CompoundBinaryTag> list = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (int i = 0; i < sections.length; i++) {
            PalettedContainerRO.PackedData<BlockState> states = sections[i].getStates().pack(factory.blockStatesStrategy());
            PalettedContainerRO.PackedData<Holder<Biome>> biomes = sections[i].getBiomes().pack(factory.biomeStrategy());
            list.add(CompoundBinaryTag.builder()
                    .putByte("Y", (byte) (minSectionY + i))
                    .put("block_states", container(states.paletteEntries().stream()
                            .map(state -> StandInWorlds.type(state.getBlock()).getKey().asString()).toList(), states))
                    .put("biomes", container(biomes.paletteEntries().stream().map(Holder::getRegisteredName).toList(),
                            biomes))
                    .build());
        }
        // Leaves out Heightmaps, light data, structures and tick lists, which Minecraft's own
        // chunk saves include, and writes zero for LastUpdate and InhabitedTime where Minecraft
        // writes the game's counters.
        CompoundBinaryTag chunk = CompoundBinaryTag.builder()
                .putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version())
                .putInt("xPos", cx)
                .putInt("yPos", minSectionY)
                .putInt("zPos", cz)
                .putString("Status", "minecraft:full")
                .putLong("LastUpdate", 0L)
                .putLong("InhabitedTime", 0L)
                .put("sections", list.build())
                .put("block_entities", ListBinaryTag.empty())
                .build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream zlib = new DeflaterOutputStream(bytes)) {
            BinaryTagIO.writer().write(chunk, zlib);
        }
        return new Stored(bytes.toByteArray(), (int) (System.currentTimeMillis() / 1000));
    }

    private static CompoundBinaryTag container(List<String> names, PalettedContainerRO.PackedData<?> packed) {
        ListBinaryTag.Builder<StringBinaryTag> palette = ListBinaryTag.builder(BinaryTagTypes.STRING);
        names.forEach(name -> palette.add(StringBinaryTag.stringBinaryTag(name)));
        CompoundBinaryTag.Builder container = CompoundBinaryTag.builder().put("palette", palette.build());
        packed.storage().ifPresent(data -> container.put("data", LongArrayBinaryTag.longArrayBinaryTag(data.toArray())));
        return container.build();
    }

    /** Fills sections (fresh: air and plains) from chunk NBT; unknown blocks read as air, unknown biomes as plains. */
    static void decode(CompoundBinaryTag chunk, LevelChunkSection[] sections, int minSectionY) {
        for (BinaryTag entry : chunk.getList("sections")) {
            if (!(entry instanceof CompoundBinaryTag section)) {
                continue;
            }
            int index = section.getByte("Y") - minSectionY;
            if (index < 0 || index >= sections.length) {
                continue;
            }
            CompoundBinaryTag states = section.getCompound("block_states");
            // Properties beside Name are ignored, so each palette entry becomes its block's
            // default state, where Minecraft rebuilds the listed state.
            List<BlockState> blocks = states.getList("palette").stream().map(RegionFiles::blockName).map(name -> {
                StandInBlockType type = StandInWorlds.block(name);
                return (type == null ? StandInWorlds.block("air") : type).defaultState();
            }).toList();
            fill(sections[index].getStates(), 4, blocks, states.getLongArray("data"), 4, 8);
            CompoundBinaryTag biomes = section.getCompound("biomes");
            List<Holder<Biome>> holders = biomes.getList("palette").stream()
                    .map(tag -> StandInWorlds.biome(tag instanceof StringBinaryTag name ? name.value() : "").holder())
                    .toList();
            fill(sections[index].getBiomes(), 2, holders, biomes.getLongArray("data"), 1, 3);
        }
    }

    /** A palette entry: a plain id string (26.3), or a compound with "id" (26.3) or "Name" (older). */
    private static String blockName(BinaryTag tag) {
        return switch (tag) {
            case StringBinaryTag name -> name.value();
            case CompoundBinaryTag compound -> compound.getString("id", compound.getString("Name"));
            default -> "";
        };
    }

    private static <T> void fill(PalettedContainer<T> container, int edgeBits, List<T> palette, long[] data,
            int minBits, int maxSmallBits) {
        if (palette.isEmpty()) {
            return;
        }
        int needed = 32 - Integer.numberOfLeadingZeros(palette.size() - 1);
        int bits = palette.size() <= 1 ? 0 : needed > maxSmallBits ? needed : Math.max(minBits, needed);
        if (bits == 0 && palette.get(0) == container.get(0, 0, 0)) {
            return; // already filled with the one value (a fresh container holds air or plains)
        }
        int edge = 1 << edgeBits;
        int perLong = bits == 0 ? 1 : 64 / bits;
        for (int i = 0; i < edge * edge * edge; i++) {
            int value = 0;
            if (bits > 0 && i / perLong < data.length) {
                value = (int) (data[i / perLong] >>> (i % perLong * bits) & (1L << bits) - 1);
            }
            T entry = palette.get(value < palette.size() ? value : 0);
            container.set(i & edge - 1, i >> 2 * edgeBits, i >> edgeBits & edge - 1, entry);
        }
    }

    /** Writes a whole region file (replacing it atomically, so open readers keep a consistent old copy). */
    static void write(Path file, Map<Integer, Stored> chunks) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int sector = 2;
        for (Map.Entry<Integer, Stored> entry : new TreeMap<>(chunks).entrySet()) {
            byte[] payload = entry.getValue().payload();
            int sectors = (payload.length + 5 + SECTOR - 1) / SECTOR;
            // Minecraft stores a chunk of 256 or more sectors in a separate c.X.Z.mcc file and
            // flags it in the compression byte. Here such a chunk, or one of exactly 255 sectors,
            // makes the whole write fail.
            if (sectors >= 255) {
                throw new IOException("Chunk too large for a region sector run: " + payload.length + " bytes");
            }
            header.putInt(entry.getKey() * 4, sector << 8 | sectors);
            header.putInt(SECTOR + entry.getKey() * 4, entry.getValue().timestamp());
            ByteBuffer run = ByteBuffer.allocate(sectors * SECTOR);
            run.putInt(payload.length + 1).put((byte) ZLIB).put(payload);
            body.write(run.array());
            sector += sectors;
        }
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temporary)) {
            out.write(header.array());
            body.writeTo(out);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads every chunk of a region file, by slot: the stored payload and its decoded NBT. */
    static Map<Integer, Map.Entry<Stored, CompoundBinaryTag>> read(Path file) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file));
        Map<Integer, Map.Entry<Stored, CompoundBinaryTag>> chunks = new TreeMap<>();
        if (bytes.capacity() < 2 * SECTOR) {
            return chunks;
        }
        for (int slot = 0; slot < 1024; slot++) {
            int location = bytes.getInt(slot * 4);
            int start = (location >>> 8) * SECTOR;
            if (location == 0 || start + 5 > bytes.capacity()) {
                continue;
            }
            int length = bytes.getInt(start);
            // Only zlib is read. Minecraft also reads gzip (1), uncompressed (3) and LZ4 (4)
            // payloads and external .mcc files, which this method skips without notice.
            if (bytes.get(start + 4) != ZLIB || length < 2 || start + 4 + length > bytes.capacity()) {
                continue;
            }
            byte[] payload = new byte[length - 1];
            bytes.get(start + 5, payload);
            CompoundBinaryTag chunk;
            try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(payload)))) {
                chunk = BinaryTagIO.unlimitedReader().read((java.io.DataInput) in);
            }
            chunks.put(slot, Map.entry(new Stored(payload, bytes.getInt(SECTOR + slot * 4)), chunk));
        }
        return chunks;
    }
}
