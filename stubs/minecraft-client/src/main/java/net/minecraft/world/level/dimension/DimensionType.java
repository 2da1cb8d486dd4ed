// Stand-in for Minecraft's DimensionType: only what TAERRA's mod reads.
package net.minecraft.world.level.dimension;

/** Properties of a dimension. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256);
    public static final DimensionType END = new DimensionType(false, false, 0, 256);
}
