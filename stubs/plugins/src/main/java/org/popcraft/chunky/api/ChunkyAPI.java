// Stand-in for Chunky's ChunkyAPI service: only whether a world is being generated.
package org.popcraft.chunky.api;

public interface ChunkyAPI {

    /** Whether a generation task is running for the world with this name. */
    boolean isRunning(String world);
}
