package net.evravia.taerra.mod.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.web.model.Layer;
import net.evravia.taerra.mod.web.model.Marker;
import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Map-space projection, bounds and tooltip data for one marker. */
final class MarkerShape {
  /** Ground height used for full-height areas where no terrain height is known. */
  private static final double FALLBACK_GROUND = 64.0;

  /** Marker color in ARGB. */
  final int color;
  /** Projected area top plane. */
  double @Nullable [][] face;
  /** Projected wall strips of an area. */
  final List<double[][]> walls = new ArrayList<>();
  /** Shaded color per wall strip, parallel to {@link #walls}. */
  int[] wallColors = new int[0];
  /** Projected line vertices in draw order. */
  double @Nullable [][] path;
  /** Projected position of a point marker. */
  double @Nullable [] point;
  /** Projected area rim on the terrain. */
  double @Nullable [][] ground;
  @Nullable String groundKey;

  /**
   * Bounds start inverted so the first include sets them; until then near and reaches are false
   * for finite input. -Double.MAX_VALUE is the lowest double, unlike the positive
   * Double.MIN_VALUE.
   */
  private double minX = Double.MAX_VALUE;
  private double minY = Double.MAX_VALUE;
  private double maxX = -Double.MAX_VALUE;
  private double maxY = -Double.MAX_VALUE;
  private double length;
  private @Nullable TextureAtlasSprite banner;
  private @Nullable List<Component> tooltip;

  /** Projects the marker; an area's ground rim and walls are added later by {@link #stand}. */
  MarkerShape(final @NotNull Marker marker, final @NotNull Projection projection) {
    this.color = Colors.argb(marker.color());
    // A malformed marker leaves point, path and face null, and OverlayItem.of then returns null
    // for it.
    switch (marker.type()) {
      case "point" -> {
        final @Nullable List<Double> at = marker.position();
        if (at != null && at.size() >= 3) {
          this.point = include(projection.toMap(at.get(0), at.get(1), at.get(2)));
        }
      }
      case "line" -> {
        if (marker.points() != null && marker.points().size() >= 2) {
          @NotNull List<double[]> points = marker.points().stream()
                                            .map(point -> new double[]{point.get(0), point.get(1),
                                                                       point.get(2)})
                                            .toList();
          // Smoothing comes before measuring, so the tooltip length follows the curve.
          if (marker.smooth()) {
            points = Spline.through(points);
          }
          for (int i = 1; i < points.size(); i++) {
            // Length is summed in world units, before projection.
            this.length += Spline.distance(points.get(i - 1), points.get(i));
          }
          this.path = points.stream()
                            .map(point -> include(projection.toMap(point[0], point[1], point[2])))
                            .toArray(double[][]::new);
        }
      }
      // Area points are (x, z) pairs; heights come from minY and maxY.
      case "area" -> {
        final @Nullable List<List<Double>> outline = marker.points();
        if (outline == null || outline.size() < 3) {
          break;
        }
        if (projection.isometric()) {
          // The lower outline is projected only to grow the bounds and its result is discarded;
          // the face is the top at maxY.
          outline(projection, outline, marker.minY());
          this.face = outline(projection, outline, marker.maxY());
        } else {
          // Non-isometric views take the footprint flat at y 0.
          this.face = outline(projection, outline, 0.0);
        }
      }
      default -> {}
    }
  }

  /** Clamps a ground height into the marker's y range, falling back when it is unknown. */
  private static double standing(final @NotNull Marker marker, final double ground) {
    // With minY 10 and maxY 40: ground 5 gives 10, ground 55 gives 40, unknown gives 10; an
    // unknown ground under a full-height marker gives 64, clamped into range.
    final double fallback = marker.fullHeight() ? FALLBACK_GROUND : marker.minY();
    return Math.min(marker.maxY(), Math.max(marker.minY(), Double.isNaN(ground) ? fallback : ground));
  }

  /** Summary for the tooltip: coordinates, length or dimensions, depending on the marker type. */
  private static @Nullable Component facts(final @NotNull Marker marker, final double length) {
    return switch (marker.type()) {
      // Floor rather than a cast, so -0.5 shows as -1.
      case "point" -> marker.position() != null && marker.position().size() >= 3
                      ? Component.literal((long) Math.floor(marker.position().get(0)) + ", "
                                          + (long) Math.floor(marker.position().get(1)) + ", "
                                          + (long) Math.floor(marker.position().get(2)))
                      : null;
      case "line" -> Component.translatable(Math.round(length) == 1
                                                ? "taerra.marker.block" : "taerra.marker.blocks",
                                            Math.round(length));
      case "area" -> {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (final @NotNull List<Double> point : marker.points()) {
          minX = Math.min(minX, point.get(0));
          maxX = Math.max(maxX, point.get(0));
          minZ = Math.min(minZ, point.get(1));
          maxZ = Math.max(maxZ, point.get(1));
        }
        // A whole maxY is taken as exclusive: maxY 70 shows top 69, while 70.5 shows 70.
        final double top = marker.maxY() == Math.rint(marker.maxY()) ? marker.maxY() - 1
                                                                     : Math.floor(marker.maxY());
        yield Component.literal(Math.round(maxX - minX) + " × "
                                + Math.round(marker.maxY() - marker.minY()) + " × "
                                + Math.round(maxZ - minZ)
                                + "\nY " + Math.round(marker.minY()) + " – " + Math.round(top));
      }
      default -> null;
    };
  }

  /** The larger side of the bounds in map units. */
  double extent() {
    return Math.max(this.maxX - this.minX, this.maxY - this.minY);
  }

  /** The shape's map-space bounds {@code [minX, minY, maxX, maxY]}. */
  double[] bounds() {
    return new double[]{this.minX, this.minY, this.maxX, this.maxY};
  }

  /** Whether the point lies inside the bounds padded by {@code reach}. */
  boolean near(final double x, final double y, final double reach) {
    return x >= this.minX - reach && x <= this.maxX + reach
           && y >= this.minY - reach && y <= this.maxY + reach;
  }

  /** Whether the view rectangle {@code [minX, minY, maxX, maxY]} reaches the bounds. */
  boolean reaches(final double @NotNull [] view) {
    return this.maxX >= view[0] && this.minX <= view[2]
           && this.maxY >= view[1] && this.minY <= view[3];
  }

  /** Banner sprite in this marker's color, built on first use. */
  @NotNull TextureAtlasSprite banner() {
    if (this.banner == null) {
      this.banner = MapIcons.banner(this.color);
    }
    return this.banner;
  }

  /** Tooltip lines, built once and cached. */
  @NotNull List<Component> tooltip(final @NotNull Layer layer, final @NotNull Marker marker) {
    // Built once; later changes to the marker or layer are not picked up.
    if (this.tooltip == null) {
      @NotNull List<Component> lines = new ArrayList<>();
      lines.add(Component.literal(marker.label() == null ? marker.id() : marker.label()));
      final @Nullable Component facts = facts(marker, this.length);
      if (facts != null) {
        for (final @NotNull String line : facts.getString().split("\n")) {
          lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
      }
      if (marker.description() != null) {
        for (final @NotNull String line : marker.description().split("\n")) {
          lines.add(Component.literal(line));
        }
      }
      if (marker.details() != null) {
        for (final @NotNull List<String> row : marker.details()) {
          // Rows with fewer than two cells are skipped; cells beyond two are ignored.
          if (row.size() >= 2) {
            lines.add(Component.literal(row.get(0) + ": " + row.get(1)).withStyle(ChatFormatting.GRAY));
          }
        }
      }
      @NotNull MutableComponent where = layer.displayName().copy()
                                             .withStyle(ChatFormatting.DARK_GRAY);
      if (layer.personal()) {
        where.append(Component.literal(" ◆").withStyle(ChatFormatting.GOLD));
      }
      lines.add(where);
      this.tooltip = lines;
    }
    return this.tooltip;
  }

  /**
   * Sets the area's ground rim from the sampled terrain under each side and builds the visible
   * wall strips, each running from the ground up to the marker's {@code maxY}.
   * {@code sides} runs parallel to the marker's points.
   */
  void stand(final @NotNull Marker marker,
             final @NotNull List<List<double[]>> sides,
             final @NotNull Projection projection) {
    // Each side is projected at its sampled ground, clamped into the marker's y range.
    @NotNull List<double[][]> base = new ArrayList<>();
    for (final @NotNull List<double[]> side : sides) {
      base.add(side.stream().map(p -> projection.toMap(p[0], standing(marker, p[1]), p[2]))
                   .toArray(double[][]::new));
    }
    // Bounds are recomputed from the ground rim and, unless full height, the top face.
    this.minX = Double.MAX_VALUE;
    this.minY = Double.MAX_VALUE;
    this.maxX = -Double.MAX_VALUE;
    this.maxY = -Double.MAX_VALUE;
    this.ground = base.stream().flatMap(Arrays::stream).map(this::include)
                      .toArray(double[][]::new);
    // Full-height areas get only the rim: the top face stays out of the bounds and no walls are
    // built.
    if (marker.fullHeight()) {
      return;
    }
    // Needs face from the constructor, so stand applies only to areas with at least three points.
    Arrays.stream(this.face).forEach(this::include);
    // Only sides whose strip winds like the footprint face the viewer and get a wall.
    final double @NotNull [][] flat = marker.points().stream()
                                           .map(point -> projection.toMap(point.get(0), 0, point.get(1)))
                                           .toArray(double[][]::new);
    final double winding = Math.signum(Geometry.signedArea(flat));
    @NotNull List<Integer> colors = new ArrayList<>();
    for (int i = 0; i < sides.size(); i++) {
      // The last side wraps to the first point; sides must not outnumber the points.
      final int next = (i + 1) % flat.length;
      final double[] first = sides.get(i).getFirst();
      final double[] last = sides.get(i).getLast();
      // Quad of this side's footprint edge and its ends projected at y 1; it winds like the
      // footprint only when the side faces the viewer.
      final double[][] slice = {flat[i], flat[next], projection.toMap(last[0], 1, last[2]),
                                projection.toMap(first[0], 1, first[2])};
      if (Math.signum(Geometry.signedArea(slice)) != winding) {
        continue;
      }
      // Sides facing left get the darker shade.
      final boolean facesLeft = (flat[next][1] - flat[i][1]) * (flat[next][0] - flat[i][0]) > 0;
      // The strip runs along the ground and back along the top at maxY.
      @NotNull List<double[]> crest = new ArrayList<>(sides.get(i)).reversed();
      // Rim forward then crest backward closes the strip into one outline.
      this.walls.add(Stream.concat(
        Arrays.stream(base.get(i)),
        crest.stream().map(p -> projection.toMap(p[0], marker.maxY(), p[2])))
                                     .toArray(double[][]::new));
      colors.add(Colors.shade(this.color, facesLeft ? 0.55 : 0.8));
    }
    // One color per wall added above, in the same order.
    this.wallColors = colors.stream().mapToInt(Integer::intValue).toArray();
  }

  /** Grows the bounds over the point and returns it. */
  private double[] include(final double @NotNull [] point) {
    this.minX = Math.min(this.minX, point[0]);
    this.minY = Math.min(this.minY, point[1]);
    this.maxX = Math.max(this.maxX, point[0]);
    this.maxY = Math.max(this.maxY, point[1]);
    return point;
  }

  /** Projects an outline at one height and grows the bounds over it. */
  private double[][] outline(final @NotNull Projection projection,
                             final @NotNull List<List<Double>> points,
                             final double y) {
    return points.stream()
                 .map(point -> include(projection.toMap(point.get(0), y, point.get(1))))
                 .toArray(double[][]::new);
  }

}
