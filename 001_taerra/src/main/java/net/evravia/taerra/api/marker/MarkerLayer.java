package net.evravia.taerra.api.marker;

import java.util.Collection;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mutable group of markers owned by one Bukkit plugin.
 *
 * <p>{@link #set(Marker)} and {@link #remove(String)} use {@link Marker#id()} as the replacement identity.</p>
 */
@ApiStatus.NonExtendable
public interface MarkerLayer {
  /**
   * Returns the plugin that owns this layer.
   *
   * @return the owning plugin.
   */
  @NotNull Plugin owner();

  /**
   * Returns the layer identifier.
   *
   * @return the stable layer ID.
   */
  @NotNull String id();

  /**
   * Returns the display label of this layer.
   *
   * @return the layer label.
   */
  @NotNull String label();

  /**
   * Returns whether this layer is shown by default.
   *
   * @return {@code true} when the layer is shown by default.
   */
  boolean shownByDefault();

  /**
   * Adds or replaces a marker in this layer.
   *
   * @param marker the marker to store.
   */
  void set(@NotNull Marker marker);

  /**
   * Removes the marker with the supplied ID.
   *
   * @param id the stable marker identifier.
   * @return the removed marker, or {@code null}.
   */
  @Nullable Marker remove(@NotNull String id);

  /**
   * Returns the marker with the supplied ID.
   *
   * @param id the stable marker identifier.
   * @return the matching marker, or {@code null}.
   */
  @Nullable Marker get(@NotNull String id);

  /**
   * Returns all markers in this layer.
   *
   * @return the current markers.
   */
  @NotNull Collection<Marker> markers();

  /**
   * Replaces all markers with the supplied collection.
   *
   * @param markers the next complete marker set.
   */
  void setAll(@NotNull Collection<? extends Marker> markers);

  /** Removes every marker from this layer. */
  void clear();
}
