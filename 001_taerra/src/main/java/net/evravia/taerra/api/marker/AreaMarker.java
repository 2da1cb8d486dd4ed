package net.evravia.taerra.api.marker;

import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A polygon marker that can be filled or drawn as an outline on top of TAERRA's map.
 *
 * <p>Cuboids are represented as four horizontal outline points with {@link #minY()} and {@link #maxY()}.</p>
 */
@ApiStatus.NonExtendable
public sealed interface AreaMarker extends Marker permits AreaMarkerImpl {
  /**
   * Returns the Minecraft coordinates of the polygon outline in order.
   *
   * @return a copy of the outline points.
   */
  @NotNull List<Vector> outline();

  /**
   * Returns the lowest Y coordinate of the area marker.
   *
   * @return the minimum Y coordinate.
   */
  double minY();

  /**
   * Returns the highest Y coordinate of the area marker.
   *
   * @return the maximum Y coordinate.
   */
  double maxY();

  /**
   * Returns whether only the polygon outline is drawn.
   *
   * @return {@code true} when the area is hollow.
   */
  boolean hollow();

  /**
   * Returns a copy that draws only the polygon outline.
   *
   * @return the hollow area marker.
   */
  @NotNull AreaMarker hollowed();

  /**
   * These overrides narrow the return type to AreaMarker, so chained calls keep outline, minY,
   * maxY and hollow reachable without a cast.
   */
  @Override
  @NotNull AreaMarker withColor(@NotNull Color color);

  @Override
  @NotNull AreaMarker withDetails(@NotNull Map<String, String> details);

  /**
   * A null description clears it; every other field, including hollow, carries over unchanged.
   */
  @Override
  @NotNull AreaMarker withDescription(@Nullable String description);
}
