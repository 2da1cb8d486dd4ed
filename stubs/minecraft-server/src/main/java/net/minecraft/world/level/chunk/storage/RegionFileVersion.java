// Stand-in for Minecraft's RegionFileVersion: the compression of a region file chunk payload, by id.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class RegionFileVersion {
    /** Id 127: compressed by a codec named inside the payload, which the stand-in cannot unwrap. */
    public static final RegionFileVersion VERSION_CUSTOM = new RegionFileVersion(in -> {
        throw new IOException("Custom region file compression is not supported");
    });
    private static final Map<Integer, RegionFileVersion> BY_ID = Map.of(
            1, new RegionFileVersion(GZIPInputStream::new),
            2, new RegionFileVersion(InflaterInputStream::new),
            3, new RegionFileVersion(in -> in),
            127, VERSION_CUSTOM);

    private final Unwrapper unwrapper;

    private RegionFileVersion(final Unwrapper unwrapper) {
        this.unwrapper = unwrapper;
    }

    /** The version for a compression id (1 gzip, 2 zlib, 3 none, 127 custom), or null for any other id. */
    public static RegionFileVersion fromId(final int id) {
        return BY_ID.get(id);
    }

    /** Wraps the compressed payload in a stream that yields the uncompressed bytes. */
    public InputStream wrap(final InputStream compressed) throws IOException {
        return this.unwrapper.wrap(compressed);
    }

    private interface Unwrapper {
        InputStream wrap(InputStream compressed) throws IOException;
    }
}
