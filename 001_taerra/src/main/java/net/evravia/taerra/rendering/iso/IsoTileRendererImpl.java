package net.evravia.taerra.rendering.iso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.rendering.block.BlockTypes;
import net.evravia.taerra.rendering.block.Fluids;
import net.evravia.taerra.rendering.color.BlockColors;
import net.evravia.taerra.rendering.color.MapColorResolver;
import net.evravia.taerra.rendering.color.TintColors;
import net.evravia.taerra.rendering.sample.BiomeBlend;
import net.evravia.taerra.rendering.sample.ChunkColumns;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.sample.ColumnHeightField;
import net.evravia.taerra.rendering.style.Lighting;
import net.evravia.taerra.rendering.style.MapStyle;
import net.evravia.taerra.rendering.style.SunShadow;
import net.evravia.taerra.rendering.tile.RenderedImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draws one tile of the isometric view from a {@link ChunkColumnsSource}: for every column of every
 * candidate chunk, the exposed tops and the two camera-facing side faces are rasterized into the
 * tile's buffers, nearest the camera first.
 *
 * <p>Buffers and shade state live in an {@link IsoRenderPass}; the pixels land in a {@link
 * RenderedImage}.
 *
 * <p>Chunks are skipped when their projected footprint lies off-tile, lies behind already painted
 * pixels, or has no surface blocks — these checks read only {@link ChunkColumnsSource#knownHeights}
 * before the chunk's columns are loaded.
 */
@SuppressWarnings("ClassCanBeRecord")
public final class IsoTileRendererImpl implements IsoTileRenderer {

  private static final int CHUNK_SIZE = 16;
  private static final int LAST_LOCAL = CHUNK_SIZE - 1;
  // The largest local x + z sum inside a chunk.
  private static final int MAX_LOCAL_SUM = 2 * LAST_LOCAL;

  // How many steps the sky-exposure rays of {@code enclosure} march outward.
  static final int SKY_REACH = 12;

  @NotNull
  private final IsoProjection projection = IsoTileGeometry.projection();
  @NotNull
  private final MapColorResolver colors;

  // Sun-shadow reach (0 = off) and the blend weight of fluid top faces.
  private final int shadowDistance;
  private final float topFaceWeight;

  /**
   * Renderer with sun shadows off and the default top-face weight.
   *
   * @param colors per-block colors
   */
  public IsoTileRendererImpl(@NotNull final MapColorResolver colors) {
    // Sun shadows off, with fluid tops weighted MapStyle.TOP_FACE_WEIGHT against their sides.
    this(
        colors,
        0,
        MapStyle.TOP_FACE_WEIGHT);
  }

  /** Renderer with explicit render settings. */
  public IsoTileRendererImpl(
      @NotNull final MapColorResolver colors,
      final int shadowDistance,
      final float topFaceWeight) {
    this.colors = colors;
    this.shadowDistance = shadowDistance;
    this.topFaceWeight = topFaceWeight;
  }

  /**
   * The column index, inside its own chunk, of the rotated local position (localX, localZ), which
   * may lie in a neighboring chunk.
   */
  private static int columnIndexAt(
      @NotNull final MapRotation rotation,
      final int localX,
      final int localZ) {
    // Wraps the position into its own chunk. For example, -1 becomes 15 and 16 becomes 0.
    int insideX = Math.floorMod(localX, CHUNK_SIZE);
    int insideZ = Math.floorMod(localZ, CHUNK_SIZE);
    return ChunkColumns.columnIndex(
        rotation.localX(insideX, insideZ),
        rotation.localZ(insideX, insideZ));
  }

  /**
   * The bed height at the rotated local position (localX, localZ), read from the 3×3 chunk grid;
   * Integer.MIN_VALUE where that chunk is missing.
   */
  private static int bedYAt(
      @NotNull final MapRotation rotation,
      final ChunkColumns @NotNull [] @NotNull [] around,
      final int localX,
      final int localZ) {
    @Nullable
    ChunkColumns columns = columnsAt(around, localX, localZ);
    return columns == null ? Integer.MIN_VALUE : columns.bedY(columnIndexAt(rotation, localX, localZ));
  }

  /**
   * The chunk holding the rotated local position (localX, localZ), from the 3×3 neighbor grid —
   * missing chunks read as null.
   */
  @Nullable
  private static ChunkColumns columnsAt(
      final ChunkColumns @NotNull [] @NotNull [] around,
      final int localX,
      final int localZ) {
    // Adding 1 maps chunk offsets -1..1 to indices 0..2. Positions must lie within -16..31. For
    // example, localX -1 gives floorDiv -1, which is index 0.
    return around[Math.floorDiv(localX, CHUNK_SIZE) + 1][Math.floorDiv(localZ, CHUNK_SIZE) + 1];
  }

  /**
   * Fills {@code into} — length 8, the neighboring bed heights of the 3×3 neighborhood minus the
   * center — for the rotated local position (localX, localZ), read across chunk borders via the
   * 3×3 chunk grid. Missing chunks read Integer.MIN_VALUE.
   */
  private static void neighborTops(
      @NotNull final MapRotation rotation,
      final ChunkColumns @NotNull [] @NotNull [] around,
      final int localX,
      final int localZ,
      final int @NotNull [] into) {
    // Slots fill with offsetX as the outer loop and offsetZ as the inner one, skipping the center,
    // for eight entries.
    int slot = 0;
    for (int offsetX = -1; offsetX <= 1; offsetX++) {
      for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
        if (offsetX == 0 && offsetZ == 0) {
          continue;
        }
        into[slot] = bedYAt(rotation, around, localX + offsetX, localZ + offsetZ);
        slot++;
      }
    }
  }

  /**
   * Counts the neighbors whose surface sits above a block at {@code topY}.
   *
   * @param neighborTops the surface heights per {@link #neighborTops}
   * @param topY the block's surface height
   * @return how many neighbors sit higher
   */
  private static int tallerThan(final int @NotNull [] neighborTops, final int topY) {
    int taller = 0;
    for (final int neighborTop : neighborTops) {
      // Missing neighbors never count as taller.
      if (neighborTop != Integer.MIN_VALUE && neighborTop > topY) {
        taller++;
      }
    }
    return taller;
  }

  /**
   * The height step from the bed at the rotated local position (localX, localZ) to the bed one
   * offset further. Used for fluid top face shading.
   *
   * @param offsetX the neighbor's offset along rotated local x
   * @param offsetZ the neighbor's offset along rotated local z
   * @return the step in Y coordinates, or 0 where either chunk is missing
   */
  private static int bedDrop(
      @NotNull final MapRotation rotation,
      final ChunkColumns @NotNull [] @NotNull [] around,
      final int localX,
      final int localZ,
      final int offsetX,
      final int offsetZ) {
    int here = bedYAt(rotation, around, localX, localZ);
    int there = bedYAt(rotation, around, localX + offsetX, localZ + offsetZ);
    // A positive step means the neighbor's bed is lower.
    return here == Integer.MIN_VALUE || there == Integer.MIN_VALUE ? 0 : here - there;
  }

  /**
   * Renders one tile of the view from a {@link ChunkColumnsSource}.
   *
   * @param rotation the active map orientation
   * @param tileX the tile column
   * @param tileY the tile row
   * @param minWorldY the lowest rendered world y
   * @param maxWorldY the highest rendered world y
   * @param source the chunk height source — nothing is drawn from a chunk it cannot deliver
   * @return the tile's rendering
   */
  @SuppressWarnings("SameParameterValue")
  @Override
  @NotNull
  public RenderedImage renderTile(
      @NotNull final MapRotation rotation,
      final int tileX,
      final int tileY,
      final int minWorldY,
      final int maxWorldY,
      @NotNull final ChunkColumnsSource source,
      final boolean withPick) {
    int size = IsoTileGeometry.TILE_SIZE;
    @NotNull
    ScreenBounds tileBounds = IsoTileGeometry.tileBounds(tileX, tileY, 0);
    @NotNull
    IsoRenderPass pass =
        new IsoRenderPass(
            size,
            tileBounds,
            rotation,
            new ColumnHeightField(source),
            new BiomeBlend(source, colors),
            withPick);
    for (long chunk : candidateChunks(pass, minWorldY, maxWorldY)) {
      // This early exit is valid only because chunks arrive nearest first: every later chunk lies
      // behind what is already painted.
      if (pass.isFullyPainted()) {
        break; // every pixel of the tile is already covered
      }
      int chunkX = ChunkCoordinate.keyX(chunk);
      int chunkZ = ChunkCoordinate.keyZ(chunk);
      long known = source.knownHeights(chunkX, chunkZ);
      // A Long.MAX_VALUE summary means nothing is drawn for this chunk. Long.MIN_VALUE means its
      // heights are unknown, which is handled below.
      if (known == Long.MAX_VALUE) {
        continue;
      }
      // A chunk with no surface blocks renders nothing — skip it before loading its columns.
      if (known != Long.MIN_VALUE && ChunkColumns.maxTopOf(known) == Integer.MIN_VALUE) {
        continue;
      }
      // Unknown heights: assume the chunk reaches the top of the world.
      int maxTopY = known == Long.MIN_VALUE ? maxWorldY - 1 : ChunkColumns.maxTopOf(known);
      @NotNull
      ScreenBounds bounds = IsoTileGeometry.chunkScreenBounds(
          chunkX, chunkZ, minWorldY, maxTopY, rotation);
      // Skip chunks off the tile or entirely behind already painted pixels.
      if (!bounds.intersects(tileBounds) || pass.isHidden(bounds)) {
        continue;
      }
      @Nullable
      ChunkColumns columns = source.columnsFor(chunkX, chunkZ);
      if (columns == null || columns.isEmpty()) {
        continue;
      }
      renderChunk(pass, columns, source);
    }
    return pass.finish();
  }

  /**
   * The chunks whose footprint may intersect the tile, nearest the camera first, using the same
   * depth order as the column loop — sorting up front lets {@link IsoRenderPass#isHidden} and
   * {@link IsoRenderPass#isFullyPainted} skip chunks and end the search early.
   *
   * @param pass the render pass — tile bounds and map orientation
   * @param minWorldY the lowest rendered world y
   * @param maxWorldY the highest rendered world y
   * @return the candidate chunk keys, nearest the camera first
   */
  private static long @NotNull [] candidateChunks(
      @NotNull final IsoRenderPass pass, final int minWorldY, final int maxWorldY) {
    @NotNull
    MapRotation rotation = pass.rotation();
    @NotNull
    List<@NotNull Long> chunks = new ArrayList<>();
    IsoTileGeometry.forEachCandidateChunk(pass.tileBounds(), minWorldY, maxWorldY, rotation,
        (chunkX, chunkZ) -> chunks.add(ChunkCoordinate.key(chunkX, chunkZ)));
    // A larger rotated x + z lies nearer the camera, so sort descending.
    chunks.sort(Comparator.comparingInt((@NotNull final Long chunk) -> {
      int chunkX = ChunkCoordinate.keyX(chunk);
      int chunkZ = ChunkCoordinate.keyZ(chunk);
      return rotation.rotatedX(chunkX, chunkZ) + rotation.rotatedZ(chunkX, chunkZ);
    }).reversed());
    return chunks.stream()
        .mapToLong(Long::longValue)
        .toArray();
  }

  /**
   * How many sky rays are blocked above the block — the sky-exposure term of {@link
   * Lighting#face}. Each ray is marched up to {@link #SKY_REACH} steps outward, rising one block
   * per step, and counts as blocked at the first solid block it meets.
   *
   * @param pass the render pass — solid grid and detected ceiling
   * @param rays the horizontal directions, (dx, dz) pairs
   * @param x the block's x
   * @param y the block's y
   * @param z the block's z
   * @return the number of blocked rays
   */
  private static int enclosure(
      @NotNull final IsoRenderPass pass, final int @NotNull [] rays, final int x, final int y,
      final int z) {
    @NotNull
    ColumnHeightField solids = pass.solids();
    // Above the ray ceiling no ray can meet a blocker: open sky.
    if (y >= solids.ceilingY()) {
      return 0;
    }
    int blocked = 0;
    // rays holds (dx, dz) pairs, so its length must be even.
    for (int ray = 0; ray < rays.length; ray += 2) {
      int deltaX = rays[ray];
      int deltaZ = rays[ray + 1];
      // Stop the walk once it rises above the highest solid along the ray.
      int lastStep =
          Math.min(SKY_REACH, solids.topYBetween(
              x + deltaX, z + deltaZ, x + deltaX * SKY_REACH, z + deltaZ * SKY_REACH)
              - y);
      for (int step = 1; step <= lastStep; step++) {
        if (solids.isSolidAt(x + deltaX * step, y + step, z + deltaZ * step)) {
          blocked++;
          break;
        }
      }
    }
    return blocked;
  }

  // Renders one chunk's columns nearest the camera first: anti-diagonals of descending local
  // x + z, after gathering the 3×3 neighbor chunks for lookups across chunk borders.
  private void renderChunk(
      @NotNull final IsoRenderPass pass,
      @NotNull final ChunkColumns chunk,
      @NotNull final ChunkColumnsSource source) {
    @NotNull
    MapRotation rotation = pass.rotation();
    int rotatedChunkX = rotation.rotatedX(chunk.chunkX(), chunk.chunkZ());
    int rotatedChunkZ = rotation.rotatedZ(chunk.chunkX(), chunk.chunkZ());
    // The 3×3 neighborhood, indexed by rotated chunk offsets and loaded by world coordinates.
    ChunkColumns @NotNull [] @NotNull [] around = new ChunkColumns[3][3];
    for (int offsetX = -1; offsetX <= 1; offsetX++) {
      for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
        int neighborX = rotatedChunkX + offsetX;
        int neighborZ = rotatedChunkZ + offsetZ;
        around[offsetX + 1][offsetZ + 1] = source.columnsFor(
            rotation.worldX(neighborX, neighborZ), rotation.worldZ(neighborX, neighborZ));
      }
    }
    // The pass is shared by all chunks, so the ceiling is reset for each chunk before its columns
    // are drawn.
    pass.solids().limitRaysTo(rayCeiling(source, chunk.chunkX(), chunk.chunkZ()));
    // This buffer is reused for every column, and neighborTops overwrites all eight slots each
    // time.
    int @NotNull [] neighborTops = new int[8]; // the 3x3 neighborhood minus the center
    // Anti-diagonals run from local sum 30 down to 0. For example, sum 20 covers localX 5..15 with
    // localZ = 20 - localX.
    for (int localSum = MAX_LOCAL_SUM; localSum >= 0; localSum--) {
      int firstLocalX = Math.max(0, localSum - LAST_LOCAL);
      int lastLocalX = Math.min(LAST_LOCAL, localSum);
      for (int localX = firstLocalX; localX <= lastLocalX; localX++) {
        renderColumn(pass, chunk, rotatedChunkX, rotatedChunkZ, around, neighborTops, localX,
            localSum - localX);
      }
    }
  }

  /**
   * The highest known surface in the chunks a ray from this chunk can reach — the bound the ray
   * walk stops at.
   *
   * @param source the chunk height source
   * @param chunkX the chunk's x
   * @param chunkZ the chunk's z
   * @return the ray ceiling Y, or Integer.MAX_VALUE when a reachable chunk has unknown heights
   */
  private int rayCeiling(
      @NotNull final ChunkColumnsSource source,
      final int chunkX,
      final int chunkZ) {
    // The reach is at least 24 blocks beyond the column, and further when the sun-shadow reach is
    // larger.
    int reach = 1 + Math.max(24, SunShadow.reach(shadowDistance) + 1);
    // For example, a reach of 25 gives (15 + 25) / 16 = 2, so a 5×5 block of chunks is scanned.
    int chunks = (LAST_LOCAL + reach) / CHUNK_SIZE; // ceil(reach / CHUNK_SIZE)
    int ceiling = Integer.MIN_VALUE;
    for (int offsetX = -chunks; offsetX <= chunks; offsetX++) {
      for (int offsetZ = -chunks; offsetZ <= chunks; offsetZ++) {
        long known = source.knownHeights(chunkX + offsetX, chunkZ + offsetZ);
        // One chunk with unknown heights makes the ceiling unbounded. enclosure then never takes
        // its open-sky shortcut for this chunk.
        if (known == Long.MIN_VALUE) {
          return Integer.MAX_VALUE;
        }
        // Long.MAX_VALUE chunks add nothing to the ceiling. If every chunk in reach is like that,
        // the ceiling stays Integer.MIN_VALUE and every block counts as open sky.
        if (known != Long.MAX_VALUE) {
          ceiling = Math.max(ceiling, ChunkColumns.maxTopOf(known));
        }
      }
    }
    return ceiling;
  }

  /** One column of a chunk: the exposed tops and both side faces of each run. */
  private void renderColumn(
      @NotNull final IsoRenderPass pass,
      @NotNull final ChunkColumns chunk,
      final int rotatedChunkX, final int rotatedChunkZ,
      final ChunkColumns @NotNull [] @NotNull [] around, final int @NotNull [] neighborTops,
      final int localX, final int localZ) {
    @NotNull
    MapRotation rotation = pass.rotation();
    int columnIndex = columnIndexAt(rotation, localX, localZ);
    int firstRun = chunk.runStart(columnIndex);
    int lastRun = chunk.runEnd(columnIndex);
    // Runs occupy the half-open range [runStart, runEnd), so equal ends mean the column is empty.
    if (firstRun == lastRun) {
      return; // no runs in this column
    }
    int rotatedX = rotatedChunkX * CHUNK_SIZE + localX;
    int rotatedZ = rotatedChunkZ * CHUNK_SIZE + localZ;
    int originColumn = (int) (projection.screenX(rotatedX, rotatedZ) - pass.tileBounds().minX());
    // Skip columns off the left or right tile edge...
    if (originColumn + projection.lastColumnOffset() < 0
        || originColumn + projection.firstColumnOffset() >= pass.size()) {
      return;
    }
    // ...or entirely above or below the tile.
    if (projection.screenY(rotatedX, chunk.runTopY(firstRun) + 1, rotatedZ)
        > pass.tileBounds().maxY()
        || projection.screenY(rotatedX, chunk.runBottomY(lastRun - 1), rotatedZ)
            + projection.blockScreenHeight()
            < pass.tileBounds().minY()) {
      return;
    }
    int firstX = Math.max(0, originColumn + projection.firstColumnOffset());
    int lastX = Math.min(pass.size() - 1, originColumn + projection.lastColumnOffset());
    int blockX = chunk.chunkX() * CHUNK_SIZE + rotation.localX(localX, localZ);
    int blockZ = chunk.chunkZ() * CHUNK_SIZE + rotation.localZ(localX, localZ);
    @Nullable
    TintColors tint = pass.biomes().at(blockX, blockZ);
    // BlockTypes.NONE means the column has no cap block.
    int capBlockId = chunk.capBlockId(columnIndex);
    neighborTops(rotation, around, localX, localZ, neighborTops);
    // World positions one step along rotated x and one step along rotated z.
    int frontXX = blockX + rotation.worldDeltaX(1, 0);
    int frontXZ = blockZ + rotation.worldDeltaZ(1, 0);
    int frontZX = blockX + rotation.worldDeltaX(0, 1);
    int frontZZ = blockZ + rotation.worldDeltaZ(0, 1);
    @Nullable
    ChunkColumns towardX = columnsAt(around, localX + 1, localZ);
    int towardXColumn = columnIndexAt(rotation, localX + 1, localZ);
    @Nullable
    ChunkColumns towardZ = columnsAt(around, localX, localZ + 1);
    int towardZColumn = columnIndexAt(rotation, localX, localZ + 1);
    for (int i = firstRun; i < lastRun; i++) {
      int runTopY = chunk.runTopY(i);
      int runTopRow = (int) (projection.screenY(rotatedX, runTopY + 1, rotatedZ)
          - pass.tileBounds().minY());
      // Once this top's footprint is fully covered, the runs below paint nothing visible.
      if (pass.isPainted(firstX, lastX, Math.max(0, runTopRow))) {
        break;
      }
      int taller = tallerThan(neighborTops, runTopY);
      int blockId = chunk.runBlockId(i);
      boolean water = Fluids.isClearWater(blockId);
      @NotNull
      BlockColors blockColors = colors.colorsOf(blockId);
      boolean glows = blockColors.emitsLight();
      // The cap block colors only the top face of the topmost run; side faces keep the run's block.
      @NotNull
      BlockColors topColors = i == firstRun && capBlockId != BlockTypes.NONE
          ? colors.colorsOf(capBlockId)
          : blockColors;
      int rawSideColor = blockColors.sideColor(tint);
      // The top shows for the topmost run, below a gap, or below clear water when not water itself.
      boolean openAbove = i == firstRun
          || chunk.runBottomY(i - 1) > runTopY + 1
          || !water && Fluids.isClearWater(chunk.runBlockId(i - 1));
      if (openAbove) {
        boolean topGlows = topColors.emitsLight();
        // Glowing tops are never shadowed.
        boolean shadowed = !topGlows && sunBlocked(pass, blockX, runTopY + 1, blockZ);
        // Fluids other than clear water blend top and side by the bed slope and tint by depth.
        int topColor = topColors.topColor(tint);
        int faceColor = Fluids.isFluid(blockId) && !water
            ? MapStyle.depthTinted(
            MapStyle.blendFaces(
                topColor,
                rawSideColor,
                bedDrop(rotation, around, localX, localZ, 1, 0),
                bedDrop(rotation, around, localX, localZ, 0, 1),
                topFaceWeight),
            runTopY - chunk.bedY(columnIndex))
            : topColor;
        // A glowing top uses face EMISSIVE and clear water uses face WATER. Water ignores the count
        // of taller neighbors. Depth is rotated x + z, the same as the side faces.
        drawTopFace(pass, originColumn, runTopRow,
            Lighting.face(faceColor, topGlows ? Lighting.EMISSIVE
                : water ? Lighting.WATER : Lighting.TOP, water ? 0 : taller,
                shadowed, Lighting.NO_CONTACT),
            rotatedX + rotatedZ, runTopY, water);
      }
      int runBottomY = chunk.runBottomY(i);
      // Both camera-facing side faces.
      drawSideFace(pass, originColumn, rotatedX, rotatedZ, runTopY, runBottomY,
          true, towardX, towardXColumn, rawSideColor, taller, water, glows, frontXX, frontXZ);
      drawSideFace(pass, originColumn, rotatedX, rotatedZ, runTopY, runBottomY,
          false, towardZ, towardZColumn, rawSideColor, taller, water, glows, frontZX, frontZZ);
    }
  }

  private void drawTopFace(
      @NotNull final IsoRenderPass pass,
      final int originColumn, final int originRow,
      final int color, final int depth, final int blockY,
      final boolean water) {
    int size = pass.size();
    for (int offset = projection.firstColumnOffset(); offset <= projection.lastColumnOffset();
        offset++) {
      int x = originColumn + offset;
      if (x < 0 || x >= size) {
        continue;
      }
      int firstRow = Math.max(0, originRow + projection.topFaceFirstRow(offset));
      int lastRow = Math.min(size - 1, originRow + projection.topFaceLastRow(offset));
      for (int y = firstRow; y <= lastRow; y++) {
        if (water) {
          pass.wet(y * size + x, color, blockY);
        } else {
          pass.paint(y * size + x, color, depth, blockY, 0);
        }
      }
      // Water marks no coverage, so the runs and chunks behind or below it still draw and show
      // through.
      if (!water) { // water never marks coverage
        pass.markPainted(x, firstRow, lastRow);
      }
    }
  }

  // One camera-facing side face of a run (the rotated +x side if positiveX, else the +z side),
  // skipping the parts covered by the neighboring column's runs. Where a neighbor's top meets the
  // exposed part, its lowest two rows get contact shading with light bounced from that top.
  private void drawSideFace(
      @NotNull final IsoRenderPass pass,
      final int originColumn, final int rotatedX, final int rotatedZ,
      final int runTopY, final int runBottomY,
      final boolean positiveX,
      @Nullable final ChunkColumns neighbor, final int neighborColumn,
      final int rawColor, final int taller, final boolean water, final boolean glows,
      final int frontX, final int frontZ) {
    // The +x face covers column offsets 0..last and the +z face covers first..-1, so together the
    // two faces split the column footprint at offset 0.
    int firstOffset = positiveX ? 0 : projection.firstColumnOffset();
    int lastOffset = positiveX ? projection.lastColumnOffset() : -1;
    // Face ids are POSITIVE_X for the +x side and POSITIVE_Z for the +z side. A glowing block
    // uses EMISSIVE on either side, which gives it one flat shade in drawLitSpan.
    int face = glows ? Lighting.EMISSIVE : positiveX ? Lighting.POSITIVE_X : Lighting.POSITIVE_Z;
    // With no neighbor chunk, both indices are 0, so the occluder loop never runs and the whole
    // face is drawn exposed.
    int lastOccluder = neighbor == null ? 0 : neighbor.runEnd(neighborColumn);
    int occluder = neighbor == null ? 0 : neighbor.runStart(neighborColumn);
    // Walks the face from top to bottom. Each pass either jumps below a neighbor run that covers
    // row y, or draws the exposed part down to just above the next neighbor top. y only decreases,
    // so the occluder index never has to move back.
    for (int y = runTopY; y >= runBottomY; ) {
      // Skip neighbor runs below y, and clear water unless this run is water too.
      while (occluder < lastOccluder
          && (neighbor.runBottomY(occluder) > y
          || !water && Fluids.isClearWater(neighbor.runBlockId(occluder)))) {
        occluder++;
      }
      boolean occluded = occluder < lastOccluder && neighbor.runTopY(occluder) >= y;
      if (occluded) {
        y = neighbor.runBottomY(occluder) - 1;
        continue;
      }
      int exposedBottomY = occluder < lastOccluder
          ? Math.max(runBottomY, neighbor.runTopY(occluder) + 1)
          : runBottomY;
      int spanBottomY = exposedBottomY;
      // Contact shading applies only where the neighbor's top sits directly under the exposed
      // part. For example, a neighbor top at 63 makes exposedBottomY 64: row 64 gets CONTACT_FOOT,
      // row 65 gets CONTACT_NEAR, and the plain span then ends at 66. If y is 64, only one row exists
      // and nothing more is drawn.
      if (!water && !glows && occluder < lastOccluder
          && neighbor.runTopY(occluder) + 1 == exposedBottomY) {
        // The neighbor's top meets this face: shade the two rows above it by contact.
        int ground = groundLight(pass, neighbor, neighborColumn, occluder, positiveX,
            frontX, exposedBottomY, frontZ);
        drawLitSpan(pass, originColumn, rotatedX, rotatedZ, exposedBottomY, exposedBottomY,
            firstOffset, lastOffset, rawColor, face, taller, Lighting.CONTACT_FOOT, ground, false, frontX, frontZ);
        if (y > exposedBottomY) {
          drawLitSpan(pass, originColumn, rotatedX, rotatedZ, exposedBottomY + 1,
              exposedBottomY + 1, firstOffset, lastOffset, rawColor, face, taller, Lighting.CONTACT_NEAR, ground,
              false, frontX, frontZ);
        }
        spanBottomY = exposedBottomY + 2;
      }
      if (y >= spanBottomY) {
        drawLitSpan(pass, originColumn, rotatedX, rotatedZ, y, spanBottomY, firstOffset,
            lastOffset, rawColor, face, taller, Lighting.NO_CONTACT, 0, water, frontX, frontZ);
      }
      // Continues just above the neighbor run that bounded this part. The next pass finds that run
      // covering y and jumps below it.
      y = exposedBottomY - 1;
    }
  }

  // Whether the sun-shadow ray from (blockX, openY, blockZ) is blocked; always false when
  // shadowDistance is 0 or less.
  private boolean sunBlocked(
      @NotNull final IsoRenderPass pass,
      final int blockX, final int openY, final int blockZ) {
    if (shadowDistance <= 0) {
      return false;
    }
    // A repeated lookup of the same block reuses the last answer.
    if (pass.isLastSun(blockX, openY, blockZ)) {
      return pass.lastSunBlocked();
    }
    return pass.rememberSun(
        blockX, openY, blockZ,
        SunShadow.isShadowedThrough(
            pass.solids(), blockX, openY, blockZ, shadowDistance,
            pass.sunStepX(), pass.sunStepZ()));
  }

  /**
   * The lit top color of the neighbor run that meets a side face, used as light bounced onto the
   * face's lowest rows. It is shadowed unless it glows or faces the sun unblocked.
   */
  private int groundLight(
      @NotNull final IsoRenderPass pass,
      @NotNull final ChunkColumns neighbor,
      final int neighborColumn,
      final int run,
      final boolean sunward,
      final int frontX,
      final int openY,
      final int frontZ) {
    // The neighbor's cap block only covers its topmost run.
    int capBlockId = run == neighbor.runStart(neighborColumn)
        ? neighbor.capBlockId(neighborColumn)
        : BlockTypes.NONE;
    @NotNull
    BlockColors blockColors = colors.colorsOf(capBlockId == BlockTypes.NONE ? neighbor.runBlockId(run) : capBlockId);
    boolean glows = blockColors.emitsLight();
    return Lighting.face(
        blockColors.topColor(pass.biomes().at(frontX, frontZ)), glows ? Lighting.EMISSIVE : Lighting.TOP, 0,
        !glows && (!sunward || sunBlocked(pass, frontX, openY, frontZ)), Lighting.NO_CONTACT);
  }

  // Draws a side-face span. Lit faces get a shade per row from sky exposure, sun shadow and
  // bounced ground light, and consecutive rows of equal color are drawn as one span.
  private void drawLitSpan(
      @NotNull final IsoRenderPass pass, final int originColumn, final int rotatedX, final int rotatedZ,
      final int topY, final int bottomY, final int firstOffset, final int lastOffset,
      final int rawColor, final int face, final int taller, final int contact, final int ground,
      final boolean water, final int frontX, final int frontZ) {
    // Water and glowing faces get one flat shade.
    if (water || face == Lighting.EMISSIVE) {
      drawSideSpan(pass, originColumn, rotatedX, rotatedZ, topY, bottomY, firstOffset, lastOffset,
          Lighting.face(rawColor, face, taller, false, contact), water);
      return;
    }
    int firstX = Math.max(0, originColumn + firstOffset);
    int lastX = Math.min(pass.size() - 1, originColumn + lastOffset);
    @SuppressWarnings("SuspiciousNameCombination")
    int @NotNull [] rays = pass.skyRays(face == Lighting.POSITIVE_X);
    int spanTopY = topY;
    int spanColor = 0;
    for (int y = topY; y >= bottomY; y--) {
      int bandRow = (int) (projection.screenY(rotatedX, y + 1, rotatedZ) - pass.tileBounds().minY());
      // Rows move down the screen as y falls. Once one row is below the tile or already covered,
      // every lower row is too.
      if (bandRow >= pass.size() || pass.isPainted(firstX, lastX, Math.max(0, bandRow))) {
        drawRemainingSpan(pass, originColumn, rotatedX, rotatedZ, spanTopY, y + 1,
            firstOffset, lastOffset, spanColor);
        return; // the rest lies below the tile or is already covered
      }
      // Rows entirely above the tile reuse the previous color.
      int color = bandRow + projection.blockScreenHeight() < 0 && y != topY
          ? spanColor
          : Lighting.bounce(
              Lighting.face(rawColor, face, enclosure(pass, rays, frontX, y, frontZ),
                  face == Lighting.POSITIVE_X && sunBlocked(pass, frontX, y, frontZ), contact),
              rawColor, ground, ground == 0 ? Lighting.NO_CONTACT : contact);
      if (y == topY) {
        spanColor = color;
      } else if (color != spanColor) {
        drawSideSpan(pass, originColumn, rotatedX, rotatedZ, spanTopY, y + 1, firstOffset,
            lastOffset, spanColor, false);
        spanTopY = y;
        spanColor = color;
      }
    }
    drawRemainingSpan(pass, originColumn, rotatedX, rotatedZ, spanTopY, bottomY, firstOffset,
        lastOffset, spanColor);
  }

  private void drawRemainingSpan(
      @NotNull final IsoRenderPass pass, final int originColumn, final int rotatedX,
      final int rotatedZ, final int topY, final int bottomY, final int firstOffset,
      final int lastOffset, final int color) {
    // The range is empty when the span stopped at its very first row, because then bottomY is topY
    // + 1.
    if (topY >= bottomY) {
      drawSideSpan(pass, originColumn, rotatedX, rotatedZ, topY, bottomY, firstOffset,
          lastOffset, color, false);
    }
  }

  // Paints the rows of blocks topY..bottomY of a side face across the given column offsets,
  // clipped to the tile, with depth rotated-x + rotated-z. Water is wetted instead of painted and
  // marks no coverage.
  private void drawSideSpan(
      @NotNull final IsoRenderPass pass, final int originColumn, final int rotatedX, final int rotatedZ,
      final int topY, final int bottomY, final int firstOffset, final int lastOffset,
      final int color, final boolean water) {
    int size = pass.size();
    int topOriginRow = (int) (projection.screenY(rotatedX, topY + 1, rotatedZ) - pass.tileBounds().minY());
    int bandHeight = projection.halfWidth();
    // For example, blocks 66..64 with a halfWidth of h cover 3h rows.
    int spanHeight = (topY - bottomY + 1) * bandHeight;
    int depth = rotatedX + rotatedZ;
    for (int offset = firstOffset; offset <= lastOffset; offset++) {
      int x = originColumn + offset;
      if (x < 0 || x >= size) {
        continue;
      }
      int spanStart = topOriginRow + projection.sideFaceFirstRow(offset);
      int firstRow = Math.max(0, spanStart);
      int lastRow = Math.min(size - 1, spanStart + spanHeight - 1);
      for (int y = firstRow; y <= lastRow; y++) {
        if (water) {
          pass.wet(y * size + x, color, topY);
        } else {
          // Each block spans bandHeight rows. For example, with bandHeight 8, row spanStart + 10
          // belongs to block topY - 1. The offset counts from the unclipped spanStart, so clipping
          // at the tile edge keeps the block y correct.
          pass.paint(y * size + x, color, depth, topY - (y - spanStart) / bandHeight,
              1);
        }
      }
      if (!water) { // water never marks coverage
        pass.markPainted(x, firstRow, lastRow);
      }
    }
  }
}
