package net.evravia.taerra.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;

/**
 * Filesystem helpers for writing files safely.
 */
public final class AtomicFiles {

    private AtomicFiles() {
    }

    /**
     * Writes {@code data} to {@code file} by replacing it in one move.
     *
     * <p>The temporary file stays in the target directory since moves are atomic only within one filesystem. When
     * an atomic move is not supported, a plain replacing move is used.</p>
     */
    public static void write(final @NotNull File file, final byte @NotNull [] data) throws IOException {
        // Any missing parent directories are created first.
        file.getParentFile().mkdirs();
        Path target = file.toPath();
        // Putting the thread id in the name keeps threads writing the same file from sharing one
        // temp file.
        Path tempPath = target.resolveSibling(target.getFileName() + "." + Thread.currentThread().threadId() + ".tmp");
        try {
            Files.write(tempPath, data);
            try {
                Files.move(
                    tempPath,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } catch (final AtomicMoveNotSupportedException e) {
                Files.move(tempPath, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move this finds nothing to delete. After a failure it removes the
            // leftover temp file.
            Files.deleteIfExists(tempPath);
        }
    }
}
