package net.evravia.taerra.mod.tile;

import net.evravia.taerra.mod.util.Urls;

import org.jetbrains.annotations.NotNull;

/// The address of one tile.
public record TileKey(String world, boolean isometric, int rotation, int zoom, int x, int y) {
	/// The coarser tile covering this one.
	public @NotNull TileKey parent() {
		// floorDiv keeps negative coordinates right: x = −1 has parent −1, where plain division
		// would give 0.
		return new TileKey(this.world, this.isometric, this.rotation, this.zoom - 1, Math.floorDiv(this.x, 2), Math.floorDiv(this.y, 2));
	}

	/// `dx`/`dy` is the finer tile's quadrant (0/1 each) within this one.
	public @NotNull TileKey child(final int dx, final int dy) {
		// The inverse of parent(): child(1, 0) of (3, 5) is (7, 10), whose parent is (3, 5) again.
		return new TileKey(this.world, this.isometric, this.rotation, this.zoom + 1, 2 * this.x + dx, 2 * this.y + dy);
	}

	/// The map server's fixed path layout.
	public @NotNull String path() {
		// The world name is escaped as a single path segment.
		String world = Urls.segment(this.world);
		return this.isometric
			? "/api/iso/%s/%d/%d/%d/%d.png".formatted(world, this.rotation, this.zoom, this.x, this.y)
			: "/api/tiles/%s/%d/%d/%d.png".formatted(world, this.zoom, this.x, this.y);
	}
}
