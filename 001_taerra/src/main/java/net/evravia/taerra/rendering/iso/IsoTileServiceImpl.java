/*
 * Works out which base isometric tiles, at zoom 0, a changed chunk or a set of top-down tiles
 * touches in each MapRotation, and renders batches of those tiles while adding to counters.
 * invalidateChunk narrows the vertical range using the cache's known heights when it can, pads the
 * chunk's area for each rotation, and projects that area onto the tile grid. tilesCovering
 * projects each chunk under the given top-down tiles that has columns. renderBatch reads columns
 * through a cached source built on a region provider that lives only for the batch. stats sums the
 * counters on request.
 */
package net.evravia.taerra.rendering.iso;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.sample.CachedChunkColumnsSource;
import net.evravia.taerra.rendering.sample.ChunkColumns;
import net.evravia.taerra.rendering.sample.ChunkColumnsCache;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.source.RegionFileChunkSourceProvider;
import net.evravia.taerra.rendering.style.MapStyle;
import net.evravia.taerra.rendering.style.SunShadow;
import net.evravia.taerra.rendering.tile.RenderedImage;
import net.evravia.taerra.rendering.tile.RenderedTile;
import net.evravia.taerra.util.ImageUtils;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation permitted by the sealed IsoTileService. Its state is the shared column cache, the
 * renderer and counters that only grow.
 */
public final class IsoTileServiceImpl implements IsoTileService {

	/**
	 * invalidateChunk reads known heights from this cache, renderBatch wraps each batch's region
	 * provider in a source built from it, and stats reports its size.
	 */
	private final @NotNull ChunkColumnsCache columns;
	private final @NotNull IsoTileRenderer renderer;
	/**
	 * Fixed from MapStyle; it sets the padding on the shadow side and how far invalidation reaches
	 * below the lowest terrain top.
	 */
	private final int shadowDistance = MapStyle.ISO_SHADOW_DISTANCE;

	/// Number of base isometric tiles rendered.
	private final @NotNull LongAdder renderedBaseTiles = new LongAdder();
	/**
	 * Nanoseconds spent inside renderTile, counted for every tile, including fully transparent
	 * ones that renderBatch drops.
	 */
	private final @NotNull LongAdder renderNanos = new LongAdder();
	/// Time spent sampling chunk columns.
	private final @NotNull LongAdder sampleNanos = new LongAdder();
	/**
	 * These chunk counts are copied from each batch's source only after that batch's loop
	 * finishes.
	 */
	private final @NotNull LongAdder sampledChunks = new LongAdder();
	private final @NotNull LongAdder reusedChunks = new LongAdder();
	/**
	 * Total entries returned by invalidateChunk across calls, with each rotation's tiles counted
	 * separately.
	 */
	private final @NotNull LongAdder invalidatedTiles = new LongAdder();

	public IsoTileServiceImpl(final @NotNull ChunkColumnsCache columns, final @NotNull IsoTileRenderer renderer) {
		this.columns = columns;
		this.renderer = renderer;
	}

	/**
	 * Lists the isometric tiles in every rotation that a changed chunk affects, including the area its shadow can reach.
	 * When {@code blockY} is given and the chunk's heights are known, the vertical range is narrowed to the known tops;
	 * otherwise the full world height is used.
	 */
	@Override
	public @NotNull List<TileCoordinate> invalidateChunk(
		final @NotNull World world,
		final int chunkX,
		final int chunkZ,
		final @Nullable Integer blockY
	) {
		// 1. Vertical range to check: the whole world unless the chunk's heights are known.
		int topY = world.getMaxHeight() - 1;
		int bottomY = world.getMinHeight();
		// ChunkColumns reads the min and max tops from this long. Long.MIN_VALUE, Long.MAX_VALUE
		// and a min top of Integer.MIN_VALUE all keep the full height range.
		final long known = this.columns.knownHeights(WorldKeys.id(world), chunkX, chunkZ);
		if (
			blockY != null
			&& known != Long.MIN_VALUE
			&& known != Long.MAX_VALUE
			&& ChunkColumns.minTopOf(known) != Integer.MIN_VALUE
		) {
			// The low end also takes in the eight neighbours and the changed block. For example,
			// own min top 64, a neighbour at 58 and blockY 70 give lowestTop 58, and a max top of
			// 90 gives topY 90.
			final int lowestTop = Math.min(lowestTopAround(world, chunkX, chunkZ, ChunkColumns.minTopOf(known)), blockY);
			topY = Math.max(ChunkColumns.maxTopOf(known), blockY);
			// Reach down by the shadow's drop, at least 12 blocks
			final int drop = Math.max(SunShadow.isoDrop(this.shadowDistance), 12) + 1;
			// With isoDrop at most 12 the drop is 13, so lowestTop 58 gives bottomY 45 unless the
			// world floor is higher.
			bottomY = Math.max(bottomY, lowestTop - drop);
		}

		// 2. Collect the covered tiles independently in every rotation.
		final @NotNull List<TileCoordinate> affected = new ArrayList<>();
		for (final @NotNull MapRotation rotation : MapRotation.values()) {
			// Both delta pairs are turned by the rotation. padding() only uses their signs,
			// comparing each against the side it pads.
			final int worldDx = rotation.worldDeltaX(-809, 627);
			final int worldDz = rotation.worldDeltaZ(-809, 627);
			final int backDx = rotation.worldDeltaX(-1, -1);
			final int backDz = rotation.worldDeltaZ(-1, -1);
			// The left paddings move the area's origin on X and Z. The right paddings only add to
			// its size.
			final int leftPadding = padding(backDx, worldDx, -1);
			final int leftPaddingZ = padding(backDz, worldDz, -1);
			// One square side covers both axes. For example, paddings of 25 and 12 on X and 12 and
			// 12 on Z give CHUNK_SIZE plus 37.
			final int size = IsoTileGeometry.CHUNK_SIZE + Math.max(
				leftPadding + padding(backDx, worldDx, 1),
				leftPaddingZ + padding(backDz, worldDz, 1)
			);
			// Screen bounds of the padded chunk area, mapped to the base tile grid
			final @NotNull ScreenBounds bounds = IsoTileGeometry.blockAreaScreenBounds(
				(long) chunkX * IsoTileGeometry.CHUNK_SIZE - leftPadding,
				(long) chunkZ * IsoTileGeometry.CHUNK_SIZE - leftPaddingZ,
				size,
				bottomY,
				topY,
				rotation
			);
			// Both end tiles of the range are included on each axis, so every tile between the
			// screen bounds' first and last tile is listed.
			final int maxTileX = IsoTileGeometry.screenToTileX(bounds.maxX(), 0);
			final int maxTileY = IsoTileGeometry.screenToTileY(bounds.maxY(), 0);
			for (int tileX = IsoTileGeometry.screenToTileX(bounds.minX(), 0); tileX <= maxTileX; tileX++) {
				for (int tileY = IsoTileGeometry.screenToTileY(bounds.minY(), 0); tileY <= maxTileY; tileY++) {
					affected.add(TileCoordinate.isometric(WorldKeys.id(world), rotation, 0, tileX, tileY));
				}
			}
		}

		this.invalidatedTiles.add(affected.size());
		return affected;
	}

	/**
	 * Projects every chunk under the given top-down tiles into each rotation, from the world floor
	 * to one above the chunk's tallest column. The base isometric tiles reached are collected.
	 */
	@Override
	public @NotNull List<TileCoordinate> tilesCovering(
		final @NotNull World world,
		final @NotNull List<TileCoordinate> topDownTiles,
		final @NotNull ChunkColumnsSource source
	) {
		// Integer division. Each top-down tile covers a square of chunksPerTile by chunksPerTile
		// chunks; with 4 per tile, tile x 3 covers chunks 12 to 15.
		final int chunksPerTile = TileGeometry.TILE_SIZE / IsoTileGeometry.CHUNK_SIZE;
		// The LinkedHashSet drops tiles reached from several chunks while keeping the order in
		// which they were first found.
		final @NotNull Set<TileCoordinate> tiles = new LinkedHashSet<>();
		for (final @NotNull TileCoordinate tile : topDownTiles) {
			for (int chunkOffsetX = 0; chunkOffsetX < chunksPerTile; chunkOffsetX++) {
				for (int chunkOffsetZ = 0; chunkOffsetZ < chunksPerTile; chunkOffsetZ++) {
					final int chunkX = tile.x() * chunksPerTile + chunkOffsetX;
					final int chunkZ = tile.z() * chunksPerTile + chunkOffsetZ;
					final @Nullable ChunkColumns columns = source.columnsFor(chunkX, chunkZ);
					// A chunk with no columns, or only empty ones, adds nothing in any rotation.
					if (columns == null || columns.isEmpty()) {
						continue;
					}
					for (final @NotNull MapRotation rotation : MapRotation.values()) {
						IsoTileGeometry.forEachTileCovering(
							(long) chunkX * IsoTileGeometry.CHUNK_SIZE,
							(long) chunkZ * IsoTileGeometry.CHUNK_SIZE,
							IsoTileGeometry.CHUNK_SIZE,
							world.getMinHeight(),
							// One above the tallest column
							columns.maxTopY() + 1,
							rotation,
							// Base zoom level
							(tileX, tileY) -> tiles.add(TileCoordinate.isometric(WorldKeys.id(world), rotation, 0, tileX, tileY))
						);
					}
				}
			}
		}
		return new ArrayList<>(tiles);
	}

	/**
	 * Renders each coordinate at its rotation and x/z over the full world height. All tiles share
	 * one cached column source, whose reuse count is recorded.
	 */
	@Override
	public @NotNull List<RenderedTile> renderBatch(
		final @NotNull World world,
		final @NotNull List<TileCoordinate> tileCoordinates
	) throws Exception {
		final @NotNull List<RenderedTile> rendered = new ArrayList<>(tileCoordinates.size());
		// The provider is closed when the batch ends, including when renderTile throws. In that
		// case the source's sample counters are not added.
		try (
			final @NotNull RegionFileChunkSourceProvider provider = new RegionFileChunkSourceProvider(world)
		) {
			final @NotNull CachedChunkColumnsSource source = this.columns.sourceFor(world, provider);
			for (final @NotNull TileCoordinate coordinate : tileCoordinates) {
				final long renderStartedAt = System.nanoTime();
				final @NotNull RenderedImage result = this.renderer.renderTile(
					coordinate.rotation(),
					coordinate.x(),
					coordinate.z(),
					world.getMinHeight(),
					world.getMaxHeight(),
					source,
					true
				);
				this.renderNanos.add(System.nanoTime() - renderStartedAt);
				this.renderedBaseTiles.increment();
				// Fully transparent tiles are not returned
				if (ImageUtils.hasVisiblePixels(result.image())) {
					rendered.add(new RenderedTile(coordinate, result));
				}
			}
			this.sampleNanos.add(source.sampleNanos());
			this.sampledChunks.add(source.sampledChunks());
			this.reusedChunks.add(source.reusedChunks());
		}
		return rendered;
	}

	/**
	 * Padding for one side (-1 or 1) of an axis. It is 25 when backDelta's sign matches the side
	 * and shadowDistance when sideDelta's does, and never below 12. For example, backDelta -1,
	 * sideDelta 1 and side -1 give max(12, 25, 0) = 25.
	 */
	private int padding(final int backDelta, final int sideDelta, final int side) {
		final int hill = backDelta * side > 0 ? 25 : 0;
		final int shadow = sideDelta * side > 0 ? this.shadowDistance : 0;
		return Math.max(12, Math.max(hill, shadow));
	}

	/**
	 * The lowest known terrain top among the eight neighbouring chunks, starting from {@code ownTop}.
	 * Returns the world's minimum height as soon as a neighbour's heights are unknown.
	 */
	private int lowestTopAround(final @NotNull World world, final int chunkX, final int chunkZ, final int ownTop) {
		// Starts from the chunk's own top and skips the centre cell. A neighbour at MAX_VALUE or
		// without a min top is ignored rather than lowering the result.
		int lowest = ownTop;
		for (int offsetX = -1; offsetX <= 1; offsetX++) {
			for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
				if (offsetX == 0 && offsetZ == 0) {
					continue;
				}
				final long known = this.columns.knownHeights(
					WorldKeys.id(world),
					chunkX + offsetX,
					chunkZ + offsetZ
				);
				if (known == Long.MIN_VALUE) {
					return world.getMinHeight();
				}
				if (known == Long.MAX_VALUE || ChunkColumns.minTopOf(known) == Integer.MIN_VALUE) {
					continue;
				}
				lowest = Math.min(lowest, ChunkColumns.minTopOf(known));
			}
		}
		return lowest;
	}

	/**
	 * Each adder is summed separately, so under concurrent updates the figures may come from
	 * slightly different moments.
	 */
	@Override
	public @NotNull IsoRenderStats stats() {
		return new IsoRenderStats(
			this.renderedBaseTiles.sum(),
			this.renderNanos.sum(),
			this.sampleNanos.sum(),
			this.sampledChunks.sum(),
			this.reusedChunks.sum(),
			this.invalidatedTiles.sum(),
			this.columns.size()
		);
	}
}
