package net.evravia.taerra.storage;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps each write into one PNG {@code IDAT} chunk of the underlying stream.
 *
 * <p>Closing leaves the underlying stream open, since the image still needs its {@code IEND}
 * chunk.</p>
 */
final class IdatChunkOutputStream extends OutputStream {

    private final @NotNull OutputStream out;

    IdatChunkOutputStream(final @NotNull OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(final int b) throws IOException {
        this.write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(final byte @NotNull [] data, final int offset, final int length) throws IOException {
        // An empty chunk would be valid but carries nothing.
        if (length > 0) {
            WorldImageExporter.writeChunk(this.out, WorldImageExporter.IDAT, data, offset, length);
        }
    }

    @Override
    public void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public void close() throws IOException {
        this.flush();
    }
}
