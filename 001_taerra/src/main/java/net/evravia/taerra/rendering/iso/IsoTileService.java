package net.evravia.taerra.rendering.iso;

import java.util.List;

import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.tile.RenderedTile;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Works out which isometric tiles need (re)rendering, renders batches of base tiles and reports what that
 * work cost.
 */
public sealed interface IsoTileService permits IsoTileServiceImpl {

	/**
	 * Lists base-zoom isometric tiles, in every rotation, that a change in this chunk can reach; a
	 * non-null blockY narrows the vertical range when heights are known.
	 */
	@NotNull
	List<TileCoordinate> invalidateChunk(@NotNull World world, int chunkX, int chunkZ, @Nullable Integer blockY);

	@NotNull
	List<TileCoordinate> tilesCovering(
		@NotNull World world,
		@NotNull List<TileCoordinate> topDownTiles,
		@NotNull ChunkColumnsSource source
	);

	/**
	 * Tiles that render fully transparent are left out of the returned list.
	 */
	@NotNull
	List<RenderedTile> renderBatch(@NotNull World world, @NotNull List<TileCoordinate> tileCoordinates) throws Exception;

	@NotNull
	IsoRenderStats stats();
}
