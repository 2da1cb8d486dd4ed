/*
 * JSON shape of one saved tile; a null priority gets its lane's full-render default on load.
 */
package net.evravia.taerra.rendering.queue;

import org.jetbrains.annotations.Nullable;

record StoredRenderTask(
        String world,
        @Nullable String view,
        @Nullable String rotation,
        int zoom,
        int x,
        int z,
        @Nullable String priority
) {
}
