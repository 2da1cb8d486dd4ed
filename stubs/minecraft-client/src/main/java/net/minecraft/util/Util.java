// Stand-in for Minecraft's Util: only what TAERRA's mod calls.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

/** Shared helpers: a background worker pool, description ids, the clock. */
public final class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), task -> {
                Thread thread = new Thread(task, "Worker-Main-" + WORKERS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private Util() {
    }

    /** Daemon worker threads for background jobs such as decoding images. */
    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /** {@code type.namespace.path} with slashes as dots, e.g. {@code biome.minecraft.plains}; "unregistered_sadface" for null. */
    public static String makeDescriptionId(final String type, final Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
