/*
 * Keeps marker layers by id, split into ordinary layers and player layers whose ids never overlap.
 * Each ordinary layer it creates reports changes as (world, layer id) pairs into changedLayers,
 * and each player layer reports players into changedPlayers. A consumer collects both through the
 * drain methods, which remove what they return. The two layer maps are guarded by the registry's
 * monitor, while the change sets are concurrent and written without that lock. When a plugin is
 * disabled, all its layers are removed.
 */
package net.evravia.taerra.marker;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;

import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the registered layers and collects the changed layers per world and the changed players until they are
 * drained.
 */
public final class MarkerRegistryImpl implements MarkerRegistryInternal {

    /**
     * Insertion-ordered, so layers() lists layers in registration order.
     */
    @NotNull
    private final Map<@NotNull String, @NotNull MarkerLayer> layers = new LinkedHashMap<>();
    @NotNull
    private final Map<@NotNull String, @NotNull PlayerMarkerLayerImpl> playerLayers = new LinkedHashMap<>();
    /**
     * A set, so repeated changes to one layer in one world between drains collapse into a single
     * entry.
     */
    @NotNull
    private final Set<Map.Entry<@NotNull NamespacedKey, @NotNull String>> changedLayers = ConcurrentHashMap.newKeySet();
    @NotNull
    private final Set<@NotNull UUID> changedPlayers = ConcurrentHashMap.newKeySet();

    @Override
    @NotNull
    public synchronized MarkerLayer layer(@NotNull final Plugin owner, @NotNull final String id,
                                          @NotNull final String label, final boolean shownByDefault) {
        if (this.playerLayers.containsKey(id)) throw new IllegalArgumentException("The layer " + id + " is a player layer");
        // computeIfAbsent returns an existing layer unchanged, so label and shownByDefault only
        // take effect on first registration.
        final @NotNull MarkerLayer layer = this.layers.computeIfAbsent(id, key -> new MarkerLayerImpl(owner, key, label,
                shownByDefault, world -> this.changedLayers.add(Map.entry(world, key))));
        // A second plugin asking for an existing id gets an exception, and the layer stays with
        // its first owner.
        if (!layer.owner().equals(owner)) {
            throw new IllegalArgumentException("The layer " + id + " belongs to " + layer.owner().getName());
        }
        return layer;
    }

    @Override
    @NotNull
    public synchronized PlayerMarkerLayerImpl playerLayer(@NotNull final Plugin owner, @NotNull final String id,
                                                          @NotNull final String label, final boolean shownByDefault,
                                                          @NotNull final Function<@NotNull UUID, ? extends @NotNull Collection<? extends @NotNull Marker>> markers) {
        if (this.layers.containsKey(id)) throw new IllegalArgumentException("The layer " + id + " is not a player layer");
        // As with ordinary layers, an existing player layer keeps its original provider, label and
        // default visibility.
        final @NotNull PlayerMarkerLayerImpl layer = this.playerLayers.computeIfAbsent(id,
                key -> new PlayerMarkerLayerImpl(owner, key, label, shownByDefault, markers, this.changedPlayers::add));
        if (!layer.owner().equals(owner)) {
            throw new IllegalArgumentException("The layer " + id + " belongs to " + layer.owner().getName());
        }
        return layer;
    }

    @Override
    @NotNull
    public synchronized Collection<PlayerMarkerLayerImpl> playerLayers() {
        return List.copyOf(this.playerLayers.values());
    }

    @Override
    @Nullable
    public synchronized MarkerLayer existingLayer(@NotNull final String id) {
        return this.layers.get(id);
    }

    @Override
    @NotNull
    public synchronized Collection<MarkerLayer> layers() {
        return List.copyOf(this.layers.values());
    }

    @Override
    public void removeLayer(@NotNull final String id) {
        final @Nullable MarkerLayer removed;
        // Both maps drop the id, so one call works for either kind of layer.
        synchronized (this) {
            removed = this.layers.remove(id);
            this.playerLayers.remove(id);
        }
        // clear runs after the registry lock is released, so the layer's own setAll lock is never
        // taken while the registry's is held. It reports every marker's world, so the removed
        // layer still appears in the next drainChangedLayers. Player layers hold no markers and
        // are only dropped.
        if (removed != null) removed.clear();
    }

    @EventHandler
    public void onPluginDisable(@NotNull final PluginDisableEvent event) {
        this.removeLayers(event.getPlugin());
    }

    void removeLayers(@NotNull final Plugin owner) {
        // Iterates snapshots from layers() and playerLayers(), so removeLayer can change the maps
        // during the loop.
        for (final @NotNull MarkerLayer layer : this.layers()) {
            if (layer.owner().equals(owner)) this.removeLayer(layer.id());
        }
        for (final @NotNull PlayerMarkerLayerImpl layer : this.playerLayers()) {
            if (layer.owner().equals(owner)) this.removeLayer(layer.id());
        }
    }

    @Override
    @NotNull
    public Map<@NotNull NamespacedKey, @NotNull Set<@NotNull String>> drainChangedLayers() {
        // Copies first and removes only the copied entries, so a change added during the drain is
        // either in this result or kept for the next one. Example: (overworld, a), (overworld, b)
        // and (nether, a) become {overworld=[a, b], nether=[a]}; with no changes the map is empty.
        final @NotNull Set<Map.Entry<@NotNull NamespacedKey, @NotNull String>> drained = Set.copyOf(this.changedLayers);
        this.changedLayers.removeAll(drained);
        return drained.stream().collect(Collectors.groupingBy(Map.Entry::getKey,
                Collectors.mapping(Map.Entry::getValue, Collectors.toSet())));
    }

    @Override
    @NotNull
    public Set<@NotNull UUID> drainChangedPlayers() {
        // Same snapshot-then-remove steps as drainChangedLayers; the returned set is immutable.
        final @NotNull Set<UUID> drained = Set.copyOf(this.changedPlayers);
        this.changedPlayers.removeAll(drained);
        return drained;
    }
}
