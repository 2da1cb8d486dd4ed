// Stand-in server: a small deterministic terrain of our own (no vanilla generator): hills, water, trees; nether; end island.
package standin.server.world;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.bukkit.World;

final class Terrain {
    static final int SEA_LEVEL = 62;

    private final World.Environment environment;
    private final int minY;

    Terrain(World.Environment environment, int minY) {
        this.environment = environment;
        this.minY = minY;
    }

    /** Fills the sections (all air and plains before) of chunk (cx, cz). */
    void generate(int cx, int cz, LevelChunkSection[] sections) {
        Chunk chunk = new Chunk(sections, minY);
        switch (environment) {
            case NETHER -> nether(cx, cz, chunk);
            case THE_END -> end(cx, cz, chunk);
            default -> overworld(cx, cz, chunk);
        }
    }

    private void overworld(int cx, int cz, Chunk chunk) {
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                chunk.biome(qx, qz, overworldBiome((cx << 4) + qx * 4 + 2, (cz << 4) + qz * 4 + 2));
            }
        }
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = (cx << 4) + lx;
                int z = (cz << 4) + lz;
                String biome = overworldBiome(x & ~3 | 2, z & ~3 | 2);
                int h = height(x, z);
                chunk.set(lx, minY, lz, "bedrock");
                for (int y = minY + 1; y < Math.min(0, h - 3); y++) {
                    chunk.set(lx, y, lz, "deepslate");
                }
                for (int y = 0; y < h - 3; y++) {
                    chunk.set(lx, y, lz, "stone");
                }
                boolean sandy = biome.equals("desert") || biome.equals("beach") || h < SEA_LEVEL;
                for (int y = Math.max(minY + 1, h - 3); y < h; y++) {
                    chunk.set(lx, y, lz, biome.equals("desert") ? "sandstone" : sandy ? "sand" : "dirt");
                }
                if (h < SEA_LEVEL) {
                    chunk.set(lx, h, lz, h < SEA_LEVEL - 3 ? "gravel" : "sand");
                    for (int y = h + 1; y <= SEA_LEVEL; y++) {
                        chunk.set(lx, y, lz, "water");
                    }
                    continue;
                }
                if (sandy) {
                    chunk.set(lx, h, lz, "sand");
                    continue;
                }
                if (biome.equals("snowy_plains")) {
                    chunk.set(lx, h, lz, "snow_block");
                    chunk.set(lx, h + 1, lz, "snow");
                    continue;
                }
                chunk.set(lx, h, lz, "grass_block");
                int roll = (int) (hash(7, x, z) % 100);
                boolean trees = biome.contains("forest") || biome.equals("swamp");
                if (lx >= 2 && lx <= 13 && lz >= 2 && lz <= 13 && roll < (trees ? 3 : 0)) {
                    tree(chunk, lx, h + 1, lz);
                } else if (roll < 12) {
                    chunk.set(lx, h + 1, lz, roll < 10 ? "short_grass" : roll == 10 ? "poppy" : "dandelion");
                }
            }
        }
        if (cx == 0 && cz == 0) {
            // A small paved square with a torch, a glass block and a plank stack near the spawn.
            int h = height(5, 5);
            for (int lx = 3; lx <= 7; lx++) {
                for (int lz = 3; lz <= 7; lz++) {
                    chunk.set(lx, h, lz, "cobblestone");
                    for (int y = h + 1; y < h + 4; y++) {
                        chunk.set(lx, y, lz, "air");
                    }
                }
            }
            chunk.set(5, h + 1, 5, "torch");
            chunk.set(3, h + 1, 3, "glass");
            chunk.set(7, h + 1, 7, "oak_planks");
            chunk.set(7, h + 2, 7, "oak_planks");
        }
    }

    private static void tree(Chunk chunk, int lx, int y, int lz) {
        for (int dy = 0; dy < 5; dy++) {
            chunk.set(lx, y + dy, lz, "oak_log");
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 3; dy <= 5; dy++) {
                    int reach = dy == 5 ? 1 : 2;
                    if (Math.abs(dx) <= reach && Math.abs(dz) <= reach && !(dx == 0 && dz == 0 && dy < 5)
                            && !(Math.abs(dx) == 2 && Math.abs(dz) == 2)) {
                        chunk.set(lx + dx, y + dy, lz + dz, "oak_leaves");
                    }
                }
            }
        }
    }

    /** The overworld surface height: rolling hills, carved rivers, land guaranteed around the spawn. */
    static int height(int x, int z) {
        // Unlike vanilla generation, which draws on the world seed, these noise calls use fixed
        // seeds, so the height depends only on x and z, and every overworld with the same minimum
        // height gets the same terrain.
        double n = noise(1, x / 40.0, z / 40.0) * 8 + noise(2, x / 12.0, z / 12.0) * 3;
        double land = Math.max(0, 6 - Math.sqrt(x * x + z * z) / 4);
        int h = (int) Math.round(67 + n + land);
        if (Math.abs(noise(3, x / 48.0, z / 48.0)) < 0.08 && land == 0) {
            h = Math.min(h, SEA_LEVEL - 3);
        }
        return h;
    }

    private static String overworldBiome(int x, int z) {
        int h = height(x, z);
        if (Math.abs(noise(3, x / 48.0, z / 48.0)) < 0.08 && h < SEA_LEVEL) {
            return "river";
        }
        if (h < SEA_LEVEL - 2) {
            return "ocean";
        }
        if (h <= SEA_LEVEL + 1) {
            return "beach";
        }
        if (h >= 79) {
            return "snowy_plains";
        }
        double t = noise(4, x / 24.0, z / 24.0);
        return t < -0.3 ? "desert" : t < 0.0 ? "plains" : t < 0.2 ? "forest" : t < 0.35 ? "birch_forest"
                : t < 0.5 ? "dark_forest" : "swamp";
    }

    private void nether(int cx, int cz, Chunk chunk) {
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                chunk.biome(qx, qz, "nether_wastes");
            }
        }
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = (cx << 4) + lx;
                int z = (cz << 4) + lz;
                int floor = (int) Math.round(32 + noise(5, x / 20.0, z / 20.0) * 7
                        + Math.max(0, 4 - Math.sqrt(x * x + z * z) / 4));
                int ceiling = (int) Math.round(108 + noise(6, x / 16.0, z / 16.0) * 8);
                // Bedrock is one flat layer at y 0 here and at y 127 below, whereas the vanilla
                // nether spreads it unevenly over its lowest and highest few layers.
                chunk.set(lx, 0, lz, "bedrock");
                for (int y = 1; y <= floor; y++) {
                    chunk.set(lx, y, lz, "netherrack");
                }
                if (noise(7, x / 10.0, z / 10.0) > 0.35) {
                    chunk.set(lx, floor, lz, "soul_sand");
                }
                for (int y = floor + 1; y <= 31; y++) {
                    chunk.set(lx, y, lz, "lava");
                }
                for (int y = ceiling; y < 127; y++) {
                    chunk.set(lx, y, lz, "netherrack");
                }
                if (hash(8, x, z) % 29 == 0) {
                    chunk.set(lx, ceiling - 1, lz, "glowstone");
                }
                chunk.set(lx, 127, lz, "bedrock");
            }
        }
    }

    private void end(int cx, int cz, Chunk chunk) {
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                int x = (cx << 4) + qx * 4 + 2;
                int z = (cz << 4) + qz * 4 + 2;
                chunk.biome(qx, qz, x * x + z * z < 48 * 48 ? "the_end" : "small_end_islands");
            }
        }
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = (cx << 4) + lx;
                int z = (cz << 4) + lz;
                double edge = 26 + noise(9, x / 10.0, z / 10.0) * 4 - Math.sqrt(x * x + z * z);
                if (edge <= 0) {
                    continue;
                }
                int top = 60 + (int) Math.round(noise(10, x / 8.0, z / 8.0) * 2);
                for (int y = top - (int) Math.min(30, 2 + edge * 1.2); y <= top; y++) {
                    chunk.set(lx, y, lz, "end_stone");
                }
                // This single 3 by 3 obsidian column, 14 blocks tall, is all that stands in for
                // the ring of obsidian pillars that vanilla places around the main end island.
                if (x >= 9 && x <= 11 && z >= -9 && z <= -7) {
                    for (int y = top + 1; y <= top + 14; y++) {
                        chunk.set(lx, y, lz, "obsidian");
                    }
                }
            }
        }
    }

    /** Smooth value noise in about -1..1. */
    static double noise(int seed, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = fade(x - x0);
        double fz = fade(z - z0);
        double a = unit(seed, x0, z0) + (unit(seed, x0 + 1, z0) - unit(seed, x0, z0)) * fx;
        double b = unit(seed, x0, z0 + 1) + (unit(seed, x0 + 1, z0 + 1) - unit(seed, x0, z0 + 1)) * fx;
        return a + (b - a) * fz;
    }

    private static double fade(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double unit(int seed, int x, int z) {
        return (hash(seed, x, z) >>> 10) * 0x1.0p-53 * 2 - 1;
    }

    /** A non-negative hash of a position. */
    private static long hash(int seed, int x, int z) {
        long h = seed * 0x9E3779B97F4A7C15L ^ x * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        return (h ^ h >>> 33) >>> 1;
    }

    /** Writes into the sections of one chunk; writes outside the height range are dropped. */
    private record Chunk(LevelChunkSection[] sections, int minY) {
        void set(int lx, int y, int lz, String block) {
            int index = (y - minY) >> 4;
            if (y >= minY && index < sections.length) {
                sections[index].getStates().set(lx, y & 15, lz, StandInWorlds.block(block).defaultState());
            }
        }

        /** Sets the biome of one 4x4 column of quarter cells, all heights. */
        void biome(int qx, int qz, String biome) {
            var holder = StandInWorlds.biome(biome).holder();
            // Every vertical quarter cell of every section gets the column's one biome, so there
            // are no underground biomes like the cave biomes vanilla places below the surface.
            for (LevelChunkSection section : sections) {
                for (int qy = 0; qy < 4; qy++) {
                    section.getBiomes().set(qx, qy, qz, holder);
                }
            }
        }
    }
}
