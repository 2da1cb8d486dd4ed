package net.evravia.taerra.rendering.source;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.world.level.chunk.storage.RegionFileVersion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Minimal region file reader: opens an {@code .mca} file, parses its offset table and
 * returns a decompressed NBT stream for a chunk slot (following chunk stubs into the
 * external {@code c.<x>.<z>.mcc} files when needed).
 *
 * <p>It fully reads the chunk payload into a {@link ByteBuffer} first and uses only
 * positional I/O.</p>
 */
final class RegionFileReader implements AutoCloseable {
    /**
     * Offsets and lengths count in 4096-byte sectors, and the offset header fills exactly one
     * sector.
     */
    private static final int SECTOR_BYTES = 4096;
    /**
     * Bit 7 of the compression id marks a chunk whose data is stored in a separate .mcc file.
     */
    private static final int EXTERNAL_STREAM_FLAG = 128;

    private final @NotNull Path path;
    private final @NotNull FileChannel channel;
    private final int @NotNull [] offsets;

    private RegionFileReader(
            final @NotNull Path path,
            final @NotNull FileChannel channel,
            final int @NotNull [] offsets
    ) {
        this.path = path;
        this.channel = channel;
        this.offsets = offsets;
    }

    static @NotNull RegionFileReader open(final @NotNull Path path) throws IOException {
        final @NotNull FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
        final @NotNull ByteBuffer header = ByteBuffer.allocate(SECTOR_BYTES);
        readFully(channel, header, 0L);
        // There are 1024 entries, one per chunk of the 32×32 region. If the file is shorter than
        // one sector, the rest stay 0 and read as empty slots.
        final int @NotNull [] offsets = new int[SECTOR_BYTES / 4];
        header.asIntBuffer().get(offsets, 0, Math.min(offsets.length, header.limit() / 4));
        return new RegionFileReader(path, channel, offsets);
    }

    /**
     * Positional full read that never moves the channel's own position; stops early at
     * end of file and flips the buffer so it holds what was read.
     */
    private static void readFully(
            final @NotNull FileChannel channel,
            final @NotNull ByteBuffer target,
            final long position
    ) throws IOException {
        // Positional reads leave the channel's own position untouched, so calls need no particular
        // order.
        long offset = position;
        while (target.hasRemaining()) {
            final int read = channel.read(target, offset);
            if (read < 0) break;
            offset += read;
        }
        // After the flip, remaining() is the number of bytes actually read, which can be less than
        // the capacity.
        target.flip();
    }

    /**
     * Returns a decompressed NBT stream for the chunk located at the given absolute chunk
     * coordinates, or {@code null} when the slot is empty or unreadable.
     *
     * @param chunkX absolute chunk X
     * @param chunkZ absolute chunk Z
     * @return the stream positioned at the start of the compound tag, or {@code null}
     */
    @Nullable DataInputStream chunkStream(final int chunkX, final int chunkZ) throws IOException {
        // Masking maps negative chunk coordinates into 0..31; chunk -1 uses slot column 31.
        final int offset = this.offsets[(chunkX & 31) + (chunkZ & 31) * 32];
        if (offset == 0) return null;

        // An entry holds the sector index in its top 24 bits and the sector count in its low 8.
        // For example, 0x00000201 starts at byte 8192 and spans 4096 bytes.
        final long sectorStart = (long) (offset >>> 8) * SECTOR_BYTES;
        // The read is capped to the bytes the file holds past the start.
        final long remaining = this.channel.size() - sectorStart;
        long dataLength = (long) (offset & 255) * SECTOR_BYTES;
        if ((offset & 255) == 255) {
            // a sector count of 255 is oversized; the real length lives in the first 4 payload bytes
            final @NotNull ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            readFully(this.channel, lengthBuffer, sectorStart);
            // With fewer than 4 bytes the length becomes 0 and the slot reads as empty. Otherwise
            // 4 is added to cover the length field itself.
            dataLength = lengthBuffer.remaining() < 4 ? 0L : lengthBuffer.getInt(0) + 4L;
        }
        // Fewer than 5 bytes cannot hold the 4-byte length and the compression id.
        if (Math.min(dataLength, remaining) < 5) return null;
        final @NotNull ByteBuffer block = ByteBuffer.allocate((int) Math.min(dataLength, remaining));
        readFully(this.channel, block, sectorStart);
        if (block.remaining() < 5) return null;

        final int payloadLength = block.getInt();
        final int versionId = block.get() & 255;
        final @NotNull InputStream compressed;
        if ((versionId & EXTERNAL_STREAM_FLAG) != 0) {
            // external chunk stub (oversized chunk): the payload lives beside the region file
            final @NotNull Path external = this.path.resolveSibling("c." + chunkX + "." + chunkZ + ".mcc");
            if (!Files.isRegularFile(external)) return null;
            compressed = Files.newInputStream(external);
        } else {
            // The stored length includes the id byte, so the payload is one byte shorter and must
            // fit in what was read.
            if (payloadLength <= 1 || payloadLength - 1 > block.remaining()) {
                return null;
            }
            compressed = new ByteArrayInputStream(block.array(), block.position(), payloadLength - 1);
        }

        // The external flag is removed before looking up the compression.
        final @Nullable RegionFileVersion version = RegionFileVersion.fromId(versionId & ~EXTERNAL_STREAM_FLAG);
        if (version == null || version == RegionFileVersion.VERSION_CUSTOM) {
            // Closed here because no returned stream will own it; it may be the external file.
            compressed.close();
            return null;
        }
        // The caller owns the returned stream and, through it, any external file.
        return new DataInputStream(version.wrap(compressed));
    }

    @Override
    public void close() {
        try {
            // Close failures are ignored; the reader is not used again either way.
            this.channel.close();
        } catch (final IOException ignored) {
        }
    }
}
