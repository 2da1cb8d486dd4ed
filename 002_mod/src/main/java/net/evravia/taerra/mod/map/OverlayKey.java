package net.evravia.taerra.mod.map;

/** Identifies one tile of the marker overlay by zoom level and tile position. */
record OverlayKey(int level, int x, int y) {
}
