package net.evravia.taerra.mod.tile;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.util.Texture;
import net.evravia.taerra.mod.web.WebClient;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class TileCacheImpl implements TileCache {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Beyond this many textures, the least recently used lose theirs but keep the PNG.
	 */
	private static final int MAX_TEXTURES = 512;
	/**
	 * A 64 MiB budget for the cached PNG bytes, not for GPU memory.
	 */
	private static final long MAX_BYTES = 64L * 1024 * 1024;
	// Entries whose pixels were already dropped still hold their ETag and the
	// missing flag; without a ceiling, panning over a long-mapped world grows
	// the map without bound.
	private static final int MAX_ENTRIES = 16_384;
	private static final int MAX_IN_FLIGHT = 8;
	/**
	 * Each failed fetch doubles the global pause from here: 5 s, 10 s, 20 s, 40 s, then 60 s at
	 * most.
	 */
	private static final long RETRY_MILLIS = 5_000L;
	private static final long MAX_BACKOFF_MILLIS = 60_000L;

	private final WebClient client;
	private final Settings settings;

	/// Access-ordered, so iteration starts at the least recently used tile.
	private final LinkedHashMap<TileKey, Tile> cache = new LinkedHashMap<>(256, 0.75f, true);
	/// Active fetches, at most `MAX_IN_FLIGHT`.
	private int inFlight;
	private int textures;
	private long bytes;
	/// A failed fetch pauses all fetches for a growing delay; any responsive answer
	/// resets it.
	private long backoff;
	private long pausedUntil;

	public TileCacheImpl(final WebClient client, final Settings settings) {
		this.client = client;
		this.settings = settings;
	}

	private static @Nullable NativeImage decode(final TileKey key, final byte @NotNull [] png, final boolean gray) {
		try {
			NativeImage image = NativeImage.read(png);
			if (gray)
				for (int y = 0; y < image.getHeight(); y++)
					for (int x = 0; x < image.getWidth(); x++)
						image.setPixel(x, y, GrayStyle.apply(image.getPixel(x, y)));
			return image;
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("TAERRA: unreadable tile {}: {}", key, e.toString());
			return null;
		}
	}

	@Override
	public @Nullable GpuTextureView peek(final TileKey key) {
		// Under access order this lookup still marks the tile as recently used, though nothing is
		// added.
		Tile tile = this.cache.get(key);
		return tile == null || tile.texture == null ? null : tile.texture.view();
	}

	@Override
	public @Nullable GpuTextureView get(final TileKey key) {
		Tile tile = this.cache.computeIfAbsent(key, k -> new Tile());
		// Skipped while a decode is pending, so repeated frames start only one; a texture styled
		// before a gray toggle is rebuilt.
		if (tile.png != null && !tile.decoding && (tile.texture == null || tile.gray != this.settings.grayMap()))
			decodeLocally(key, tile);
		return tile.texture == null ? null : tile.texture.view();
	}

	@Override
	public boolean wanted(final TileKey key) {
		Tile tile = this.cache.get(key);
		long now = System.currentTimeMillis();
		// Tiles never registered through get() are not wanted; a missing tile is fetched again
		// only once marked stale.
		return tile != null && !tile.loading && now >= tile.retryAt && now >= this.pausedUntil
			&& (tile.stale || tile.png == null && !tile.missing);
	}

	@Override
	public boolean request(final @NotNull TileKey key) {
		// Only the limit returns false; an unknown or already loading tile still returns true
		// without a fetch.
		if (this.inFlight >= MAX_IN_FLIGHT)
			return false;
		Tile tile = this.cache.get(key);
		if (tile != null && !tile.loading)
			load(key, tile);
		return true;
	}

	@Override
	public void refresh(final TileKey key) {
		Tile tile = this.cache.get(key);
		if (tile != null)
			tile.stale = true;
	}

	@Override
	public void refreshAll() {
		this.cache.values().forEach(t -> t.stale = true);
	}

	@Override
	public void refreshWorld(final String world) {
		this.cache.forEach((key, tile) -> {
			if (key.world().equals(world))
				tile.stale = true;
		});
	}

	@Override
	public void close() {
		this.cache.values().forEach(this::releaseTexture);
		this.cache.clear();
		this.bytes = 0;
	}

	private void load(final @NotNull TileKey key, final @NotNull Tile tile) {
		// Captured now so the texture records the style it was decoded with, even if the setting
		// changes mid-fetch.
		boolean gray = this.settings.grayMap();
		tile.loading = true;
		// Cleared before the fetch, so a refresh arriving while it is in flight marks the tile
		// again.
		tile.stale = false;
		this.inFlight++;
		this.client.get(key.path(), tile.etag).handle((response, error) -> {
			// Status 0 stands for a transport error and falls into the retry branch of loaded().
			int status = error == null ? response.statusCode() : 0;
			byte[] png = status == 200 ? response.body() : null;
			@Nullable NativeImage image = png == null ? null : decode(key, png, gray);
			String etag = status == 200 ? response.headers().firstValue("ETag").orElse(null) : null;
			// Decoded off the main thread; the upload happens on it.
			Minecraft.getInstance().execute(() -> loaded(key, tile, status, png, image, etag, gray));
			return null;
		});
	}

	private void loaded(
		final TileKey key,
		final @NotNull Tile tile,
		final int status,
		final byte @Nullable [] png,
		final @Nullable NativeImage image,
		final @Nullable String etag,
		final boolean gray
	) {
		// Decremented before the check below, so a discarded result still frees its slot.
		this.inFlight--;
		tile.loading = false;
		// The cache was cleared or the tile replaced while in flight.
		if (this.cache.get(key) != tile) {
			if (image != null)
				image.close();
			return;
		}
		// A cheap status from the server is proof enough that it is responsive again.
		if (status == 200 || status == 304 || status == 404)
			this.backoff = 0;
		if (status == 200 && png != null && image != null) {
			tile.missing = false;
			setPng(tile, png, etag);
			upload(key, tile, image, gray);
		} else if (status == 404 || status == 200) {
			// A 200 whose body could not be decoded is treated like not there rather
			// than retried in a loop.
			releaseTexture(tile);
			setPng(tile, null, null);
			tile.missing = true;
		} else if (status == 304) {
			// Unchanged: whatever is cached is still the truth, only more recently.
		} else {
			if (image != null)
				image.close();
			tile.stale = true;
			// wanted() waits for both the tile's own retry time and the global pause.
			tile.retryAt = System.currentTimeMillis() + RETRY_MILLIS;
			this.backoff = Math.min(MAX_BACKOFF_MILLIS, Math.max(RETRY_MILLIS, this.backoff * 2));
			this.pausedUntil = System.currentTimeMillis() + this.backoff;
		}
		// Runs after every result, since a new PNG or texture may have pushed a limit over.
		trim();
	}

	/// Rebuilds the texture from the cached PNG, after eviction or a change of the
	/// gray flag, without a fetch.
	private void decodeLocally(final TileKey key, final @NotNull Tile tile) {
		byte[] png = tile.png;
		boolean gray = this.settings.grayMap();
		tile.decoding = true;
		CompletableFuture.supplyAsync(() -> decode(key, png, gray), Util.backgroundExecutor())
			.thenAccept(image -> Minecraft.getInstance().execute(() -> {
				tile.decoding = false;
				// Compared by identity: a PNG replaced or dropped while decoding makes this image
				// outdated.
				if (this.cache.get(key) != tile || tile.png != png || image == null) {
					if (image != null)
						image.close();
					return;
				}
				upload(key, tile, image, gray);
				trim();
			}));
	}

	private void setPng(final @NotNull Tile tile, final byte @Nullable [] png, final @Nullable String etag) {
		// The difference keeps `bytes` equal to the sum of all cached PNGs; replacing 3,000 bytes
		// with 5,000 adds 2,000.
		this.bytes += (png == null ? 0 : png.length) - (tile.png == null ? 0 : tile.png.length);
		tile.png = png;
		tile.etag = etag;
	}

	private void upload(final TileKey key, final @NotNull Tile tile, final @NotNull NativeImage image, final boolean gray) {
		// Released before uploading, so `textures` counts each tile at most once.
		releaseTexture(tile);
		tile.texture = Texture.upload("TAERRA tile " + key, image);
		tile.gray = gray;
		this.textures++;
	}

	private void releaseTexture(final @NotNull Tile tile) {
		if (tile.texture != null) {
			tile.texture.close();
			tile.texture = null;
			this.textures--;
		}
	}

	/// LRU eviction until every limit is met again.
	private void trim() {
		Iterator<Map.Entry<TileKey, Tile>> entries = this.cache.entrySet().iterator();
		// Stops when the iterator runs out even if a limit is still exceeded, as when every
		// remaining tile is busy.
		while (entries.hasNext() && (this.textures > MAX_TEXTURES || this.bytes > MAX_BYTES || this.cache.size() > MAX_ENTRIES)) {
			Tile tile = entries.next().getValue();
			// Tiles being fetched or decoded are skipped; their callbacks still expect
			// them in the cache.
			if (tile.loading || tile.decoding)
				continue;
			// Over the texture budget only: drop the GPU texture; the local PNG copy
			// stays and the tile returns without a fetch. Over the byte budget or the
			// entry ceiling the whole entry goes.
			if (this.bytes > MAX_BYTES || this.cache.size() > MAX_ENTRIES) {
				releaseTexture(tile);
				setPng(tile, null, null);
				// Removed through the iterator; removing from the map itself would break the
				// iteration.
				entries.remove();
			} else {
				releaseTexture(tile);
			}
		}
	}

	/**
	 * `missing` records a 404 or undecodable body, so the tile is not fetched again until stale.
	 */
	private static final class Tile {
		private @Nullable Texture texture;
		private byte @Nullable [] png;
		private @Nullable String etag;
		private boolean gray;
		private boolean loading;
		private boolean decoding;
		private boolean missing;
		private boolean stale;
		private long retryAt;
	}
}
