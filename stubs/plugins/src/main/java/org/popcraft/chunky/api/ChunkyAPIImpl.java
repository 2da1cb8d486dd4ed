// Stand-in for Chunky's ChunkyAPIImpl: tracks which worlds have a generation task, started and ended by whoever plays Chunky.
package org.popcraft.chunky.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChunkyAPIImpl implements ChunkyAPI {

    private final Set<String> running = ConcurrentHashMap.newKeySet();

    @Override
    public boolean isRunning(String world) {
        return running.contains(world);
    }

    /** Starts a task for the world; false if one is already running. */
    public boolean startTask(String world) {
        return running.add(world);
    }

    /** Ends the world's task, whether finished or cancelled; false if none was running. */
    public boolean cancelTask(String world) {
        return running.remove(world);
    }
}
