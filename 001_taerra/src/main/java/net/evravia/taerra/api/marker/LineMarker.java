package net.evravia.taerra.api.marker;

import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ordered polyline marker on top of TAERRA's map.
 *
 * <p>Lines are drawn as supplied until {@link #smoothed()} explicitly requests renderer smoothing.</p>
 */
@ApiStatus.NonExtendable
public sealed interface LineMarker extends Marker permits LineMarkerImpl {
  /**
   * Returns every line point in order using Minecraft coordinates.
   *
   * @return a copy of the ordered points.
   */
  @NotNull List<Vector> points();

  /**
   * Returns whether TAERRA's renderer should smooth this polyline.
   *
   * @return {@code true} when smoothing is enabled.
   */
  boolean smooth();

  /**
   * Returns a copy with renderer smoothing enabled.
   *
   * @return the smoothed marker.
   */
  @NotNull LineMarker smoothed();

  /**
   * These overrides narrow the return type to LineMarker, so chained calls keep points, smooth and
   * smoothed reachable without a cast.
   */
  @Override
  @NotNull LineMarker withColor(@NotNull Color color);

  @Override
  @NotNull LineMarker withDetails(@NotNull Map<String, String> details);

  @Override
  @NotNull LineMarker withDescription(@Nullable String description);
}
