/*
 * Walks one render queue through its life cycle. It covers priority lanes tied to tile zoom,
 * deduplication with promotion to a higher priority, and base batches limited to one region. It
 * also covers requeueing of tiles that changed while being rendered, discarding, claiming, and the
 * separate lane for parent tiles.
 */
package net.evravia.taerra.rendering.queue;

import static net.evravia.taerra.rendering.queue.RenderPriority.FULL_RENDER_ZOOM_0;
import static net.evravia.taerra.rendering.queue.RenderPriority.FULL_RENDER_ZOOM_PARENT;
import static net.evravia.taerra.rendering.queue.RenderPriority.LIVE_ZOOM_0;
import static net.evravia.taerra.rendering.queue.RenderPriority.LIVE_ZOOM_PARENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.TileCoordinate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderQueueImplTest {

    @TempDir
    Path folder;

    /**
     * Drops the priorities so batches compare by tile alone.
     */
    private static List<TileCoordinate> tiles(final List<RenderQueueTask> batch) {
        return batch.stream().map(RenderQueueTask::coordinate).toList();
    }

    @Test
    void aTileIsQueuedOnceAtItsHighestPriorityAndRequeuedWhenItChangesInFlight() {
        // The store file lies in a fresh temporary folder for each run.
        final RenderQueueImpl queue = new RenderQueueImpl(new RenderQueueStoreImpl(
                folder.resolve("cache/dirty-tiles.json"), Logger.getAnonymousLogger()));
        final TileCoordinate a = TileCoordinate.topDown("w", 0, 0, 0);
        final TileCoordinate b = TileCoordinate.topDown("w", 0, 7, 7);
        final TileCoordinate sameRegion = TileCoordinate.topDown("w", 0, 1, 2);
        final TileCoordinate nextRegion = TileCoordinate.topDown("w", 0, 8, 0);
        final TileCoordinate iso = TileCoordinate.isometric("w", MapRotation.R90, 0, 1, 1);

        // A priority belongs to one zoom lane: a zoom-0 tile cannot take a parent priority, and a
        // zoom-1 tile cannot take a zoom-0 one.
        assertThrows(IllegalArgumentException.class, () -> queue.enqueue(a, FULL_RENDER_ZOOM_PARENT));
        assertThrows(IllegalArgumentException.class, () -> queue.enqueue(a.at(1, 0, 0), LIVE_ZOOM_0));

        // Queued once; a live change promotes it, a later full-render request does not demote it.
        assertTrue(queue.enqueue(a, FULL_RENDER_ZOOM_0));
        assertFalse(queue.enqueue(a, FULL_RENDER_ZOOM_0));
        // Only the first enqueue returns true; later calls return false even when they raise the
        // tile to live.
        assertFalse(queue.enqueue(a, LIVE_ZOOM_0));
        assertFalse(queue.enqueue(a, FULL_RENDER_ZOOM_0));
        assertEquals(new RenderQueueSnapshot(1, 0, 0, 0, 0, 0, 0), queue.snapshot());
        assertEquals(LIVE_ZOOM_0, queue.nextBasePriority());

        // A batch keeps to the seed's priority, view, world and region.
        queue.enqueueAll(List.of(b, nextRegion, iso, sameRegion), FULL_RENDER_ZOOM_0);
        // a is the only live tile, so its batch holds it alone despite ten free slots, while the
        // full-render tiles wait.
        assertEquals(List.of(a), tiles(queue.pollNextBaseBatch(10)));
        // Tiles 7,7 and 1,2 share one 8-tile region; 8,0 starts the next region and iso is another
        // view, so seed b takes only sameRegion along.
        assertEquals(List.of(b, sameRegion), tiles(queue.pollNextBaseBatch(10)));
        // Three tiles are in flight, and nextRegion and iso are still queued.
        assertEquals(5, queue.size());

        // Changes while in flight are kept and come back first, at the higher priority on failure.
        assertFalse(queue.enqueue(a, FULL_RENDER_ZOOM_0));
        // Claiming a tile that is in flight fails, yet its live request is remembered.
        assertFalse(queue.claim(b, LIVE_ZOOM_0));
        assertEquals(new RenderQueueSnapshot(0, 2, 0, 0, 3, 0, 2), queue.snapshot());
        queue.markClean(a);
        // Marking a clean keeps the change recorded while it was in flight, so a returns at once
        // at that request's full-render priority.
        assertEquals(List.of(new RenderQueueTask(a, FULL_RENDER_ZOOM_0)), queue.pollNextBaseBatch(1));
        queue.markClean(a);
        // b failed with a live change pending, so it is queued again as live; sameRegion comes
        // back at its own full priority.
        queue.markFailed(b);
        queue.markFailed(sameRegion);
        // One live tile (b) and three full ones (nextRegion, iso, sameRegion) wait, and nothing is
        // in flight.
        assertEquals(new RenderQueueSnapshot(1, 3, 0, 0, 0, 0, 0), queue.snapshot());
        assertEquals(LIVE_ZOOM_0, queue.nextBasePriority());

        // Discarding full renders leaves the live tile; claiming a queued tile takes it off the queue.
        assertEquals(3, queue.discardQueued(FULL_RENDER_ZOOM_0));
        assertTrue(queue.claim(b, LIVE_ZOOM_0));
        assertNull(queue.nextBasePriority());
        assertEquals(List.of(), queue.pollNextBaseBatch(10));
        // b is still counted, now claimed and in flight.
        assertEquals(1, queue.size());

        // Parent tiles use their own lane, live first.
        final TileCoordinate parent = a.at(1, 0, 0);
        final TileCoordinate other = a.at(1, -1, 0);
        queue.enqueue(parent, FULL_RENDER_ZOOM_PARENT);
        queue.enqueue(other, LIVE_ZOOM_PARENT);
        // Parent tasks never appear as a base priority.
        assertNull(queue.nextBasePriority());
        // The live parent comes first, although it was queued second.
        assertEquals(new RenderQueueTask(other, LIVE_ZOOM_PARENT), queue.pollNextZoomTask());
        assertEquals(new RenderQueueTask(parent, FULL_RENDER_ZOOM_PARENT), queue.pollNextZoomTask());
        assertNull(queue.pollNextZoomTask());
    }
}
