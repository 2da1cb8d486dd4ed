/*
 * Keeps one marker layer in memory, with markers stored by their id, and reports the world of each
 * affected marker to an onChange callback given at construction. set and remove change one marker.
 * setAll makes the layer match a given collection by removing ids that are missing and setting the
 * rest, and clear is setAll with an empty list. Replacing a marker with an equal one reports
 * nothing.
 */
package net.evravia.taerra.marker;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MarkerLayerImpl implements MarkerLayer {
    @NotNull
    private final Plugin owner;
    @NotNull
    private final String id;
    @NotNull
    private final String label;
    private final boolean shownByDefault;
    /**
     * Keyed by Marker.id(), so a second marker with the same id replaces the first; the concurrent
     * map lets set, remove and get run without the lock that setAll takes.
     */
    @NotNull
    private final Map<@NotNull String, @NotNull Marker> markers = new ConcurrentHashMap<>();
    /**
     * Called once per affected world, so a single set can call it twice.
     */
    @NotNull
    private final Consumer<@NotNull NamespacedKey> onChange;

    MarkerLayerImpl(
            @NotNull final Plugin owner,
            @NotNull final String id,
            @NotNull final String label,
            final boolean shownByDefault,
            @NotNull final Consumer<@NotNull NamespacedKey> onChange
    ) {
        this.owner = owner;
        this.id = id;
        this.label = label;
        this.shownByDefault = shownByDefault;
        this.onChange = onChange;
    }

    @Override
    @NotNull
    public Plugin owner() {
        return this.owner;
    }

    @Override
    @NotNull
    public String id() {
        return this.id;
    }

    @Override
    @NotNull
    public String label() {
        return this.label;
    }

    @Override
    public boolean shownByDefault() {
        return this.shownByDefault;
    }

    @Override
    public void set(@NotNull final Marker marker) {
        final @Nullable Marker previous = this.markers.put(marker.id(), marker);
        // A marker moved from world A to world B reports A through the previous marker, then B; a
        // new id has no previous marker, so only its own world is reported.
        if (!marker.equals(previous)) {
            this.changed(previous);
            this.onChange.accept(marker.world());
        }
    }

    @Override
    @Nullable
    public Marker remove(@NotNull final String id) {
        // Removing an unknown id returns null and reports nothing.
        final @Nullable Marker removed = this.markers.remove(id);
        this.changed(removed);
        return removed;
    }

    @Override
    @Nullable
    public Marker get(@NotNull final String id) {
        return this.markers.get(id);
    }

    @Override
    @NotNull
    public Collection<Marker> markers() {
        // Snapshot copy; later edits to the layer do not show in it.
        return List.copyOf(this.markers.values());
    }

    @Override
    public synchronized void setAll(@NotNull final Collection<? extends Marker> markers) {
        final @NotNull Map<@NotNull String, @NotNull Marker> next = new HashMap<>();
        // Duplicate ids in the input collapse to the last marker with that id.
        for (final @NotNull Marker marker : markers) next.put(marker.id(), marker);
        // Iterates a copy of the keys because remove changes the live map.
        for (final @NotNull String id : List.copyOf(this.markers.keySet())) {
            if (!next.containsKey(id)) {
                this.remove(id);
            }
        }
        // Goes through set, so markers equal to the stored ones cause no callback. Example: stored
        // a and b, input b (unchanged) and c; a is removed and reported, c is added and reported,
        // b stays silent.
        next.values().forEach(this::set);
    }

    @Override
    public void clear() {
        this.setAll(List.of());
    }

    private void changed(@Nullable final Marker marker) {
        if (marker != null) {
            this.onChange.accept(marker.world());
        }
    }
}
