// Stand-in for ChunkyBorder's ChunkyBorder: the borders of all worlds, by world name.
package org.popcraft.chunkyborder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkyBorder {

    private final Map<String, BorderData> borders = new ConcurrentHashMap<>();

    /** The live map of borders by world name; putting or removing entries sets or clears a border. */
    public Map<String, BorderData> getBorders() {
        return borders;
    }
}
