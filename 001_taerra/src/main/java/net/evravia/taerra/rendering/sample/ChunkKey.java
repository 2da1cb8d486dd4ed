package net.evravia.taerra.rendering.sample;

/**
 * Identifies a cached chunk of a specific world.
 *
 * @param worldName the world name
 * @param chunkX the chunk x coordinate
 * @param chunkZ the chunk z coordinate
 */
record ChunkKey(String worldName, int chunkX, int chunkZ) {
}
