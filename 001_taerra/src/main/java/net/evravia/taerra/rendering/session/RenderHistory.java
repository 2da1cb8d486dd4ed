/*
 * Keeps recent CompletedRender entries for display. record pushes to the front and trims the back
 * beyond CAPACITY, and recent returns a copy.
 */
package net.evravia.taerra.rendering.session;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Bounded, thread-safe history of the most recent finished renders (newest first). */
public final class RenderHistory
{
    public static final int CAPACITY = 10;

    @NotNull
    private final Deque<CompletedRender> entries = new ArrayDeque<>();

    public synchronized void record(@NotNull final CompletedRender render)
    {
        this.entries.addFirst(render);
        // With 10 entries held, recording an eleventh removes the oldest.
        while (this.entries.size() > CAPACITY)
        {
            this.entries.removeLast();
        }
    }

    @NotNull
    public synchronized List<CompletedRender> recent()
    {
        // Copied under the lock so callers can iterate without holding it.
        return new ArrayList<>(this.entries);
    }

    public synchronized boolean isEmpty()
    {
        return this.entries.isEmpty();
    }
}
