/*
 * Adds what the registry's consumer needs on top of the public MarkerRegistry: draining queued
 * layer and player changes and listing player layers. Extending Listener lets the plugin-disable
 * handler be registered, and only MarkerRegistryImpl may implement it.
 */
package net.evravia.taerra.marker;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.evravia.taerra.api.marker.MarkerRegistry;

import org.bukkit.NamespacedKey;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

/** Registry operations beyond the public `MarkerRegistry`, such as draining the collected changes. */
public sealed interface MarkerRegistryInternal extends MarkerRegistry, Listener permits MarkerRegistryImpl {

    @NotNull
    Map<@NotNull NamespacedKey, @NotNull Set<@NotNull String>> drainChangedLayers();

    @NotNull
    Set<@NotNull UUID> drainChangedPlayers();

    @NotNull
    Collection<@NotNull PlayerMarkerLayerImpl> playerLayers();
}
