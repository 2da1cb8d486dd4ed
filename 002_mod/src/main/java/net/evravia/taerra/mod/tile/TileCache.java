package net.evravia.taerra.mod.tile;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

/// Decoded map tiles between the server and the screen: bounded memory, one
/// fetch at a time per tile, stale tiles revalidated and refetched only when they
/// changed.
public sealed interface TileCache permits TileCacheImpl {
	/// The tile's uploaded texture, or `null`; does not add the tile to the cache.
	@Nullable GpuTextureView peek(TileKey key);

	/// Like [#peek], but registers the tile and rebuilds its texture from the cached
	/// PNG when it is missing or was styled differently.
	@Nullable GpuTextureView get(TileKey key);

	/// Whether [#request] has anything to do for the tile right now.
	boolean wanted(TileKey key);

	/// Start the tile's fetch unless the concurrent limit is reached; `false` only
	/// when at the limit.
	boolean request(TileKey key);

	/// Mark a tile changed since it was fetched; it is refetched (conditionally) when
	/// it is next requested.
	void refresh(TileKey key);

	/**
	 * Every cached tile is revalidated with its ETag the next time it is requested.
	 */
	void refreshAll();

	/// Marks every cached tile of one world as stale.
	void refreshWorld(String world);

	/**
	 * Releases every texture; fetches still in flight find their tile gone and discard the result.
	 */
	void close();
}
