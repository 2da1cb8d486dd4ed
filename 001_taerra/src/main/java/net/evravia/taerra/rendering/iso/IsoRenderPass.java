package net.evravia.taerra.rendering.iso;

import java.util.Arrays;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.rendering.sample.BiomeBlend;
import net.evravia.taerra.rendering.sample.ColumnHeightField;
import net.evravia.taerra.rendering.style.MapStyle;
import net.evravia.taerra.rendering.tile.PickBuffer;
import net.evravia.taerra.rendering.tile.RenderedImage;
import net.evravia.taerra.util.ImageUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per tile render state of one isometric pass: the pixels, the painted front of every
 * screen column, the water surface per pixel, the optional pick layer and the last
 * traced sun ray.
 */
final class IsoRenderPass {

    /**
     * Marks pixels without a recorded water surface.
     */
    private static final int NO_WATER = Integer.MIN_VALUE;

    /**
     * Sky sampling rays as {outward, along} steps in rotated coordinates.
     */
    private static final int [] @NotNull [] SKY_DIRECTIONS = {
            {0, 0}, {1, 0}, {1, 1}, {1, -1}, {0, 1}, {0, -1}, {2, 1}, {2, -1}};
    private final int size;
    private final ScreenBounds tileBounds;
    private final MapRotation rotation;
    private final ColumnHeightField solids;
    private final BiomeBlend biomes;
    private final int[] pixels;
    /**
     * Per screen column, rows paintedFrom[x] through size - 1 are all painted. A value of size
     * means nothing is painted yet.
     */
    private final int[] paintedFrom;
    private final int[] waterSurface;
    private final int[] waterColor;
    /**
     * Both pick arrays are null when the pass runs without a pick layer.
     */
    private final int @Nullable[] pickDepth;
    private final int @Nullable[] pickHeight;
    private final int[] skyRaysX;
    private final int[] skyRaysZ;
    private final int sunStepX;
    private final int sunStepZ;
    /**
     * Starts at Integer.MIN_VALUE so that the first isLastSun check misses unless a caller passes
     * that x.
     */
    private int lastSunX = Integer.MIN_VALUE;
    private int lastSunY;
    private int lastSunZ;
    private boolean lastSunBlocked;

    IsoRenderPass(
            final int size,
            final ScreenBounds tileBounds,
            final MapRotation rotation,
            final ColumnHeightField solids,
            final BiomeBlend biomes,
            final boolean withPick
    ) {
        this.size = size;
        this.tileBounds = tileBounds;
        this.rotation = rotation;
        this.solids = solids;
        this.biomes = biomes;
        // A pixel value of 0 means unpainted throughout this class. A colour of exactly 0
        // therefore never counts as painted.
        this.pixels = new int[size * size];
        this.paintedFrom = new int[size];
        Arrays.fill(this.paintedFrom, size);
        this.waterSurface = new int[size * size];
        Arrays.fill(this.waterSurface, NO_WATER);
        this.waterColor = new int[size * size];
        this.pickDepth = withPick ? new int[size * size] : null;
        this.pickHeight = withPick ? new int[size * size] : null;
        if (this.pickDepth != null) {
            // Pixels that are never painted keep PickBuffer.UNPAINTED as their pick depth.
            Arrays.fill(this.pickDepth, PickBuffer.UNPAINTED);
        }
        this.skyRaysX = skyRays(rotation, true);
        this.skyRaysZ = skyRays(rotation, false);
        // Fixed horizontal sun step, turned into world coordinates for this rotation.
        this.sunStepX = rotation.worldDeltaX(MapStyle.SUN_STEP_X, MapStyle.SUN_STEP_Z);
        this.sunStepZ = rotation.worldDeltaZ(MapStyle.SUN_STEP_X, MapStyle.SUN_STEP_Z);
    }

    /**
     * Flattened as x, z pairs, one pair per entry of SKY_DIRECTIONS, giving 16 ints.
     */
    private static int[] skyRays(final MapRotation rotation, final boolean positiveX) {
        final int[] rays = new int[SKY_DIRECTIONS.length * 2];
        for (int ray = 0; ray < SKY_DIRECTIONS.length; ray++) {
            final int out = SKY_DIRECTIONS[ray][0];
            final int along = SKY_DIRECTIONS[ray][1];
            // Rays step outward along x for the positive-x side, along z otherwise.
            final int rotatedDeltaX = positiveX ? out : along;
            final int rotatedDeltaZ = positiveX ? along : out;
            rays[ray * 2] = rotation.worldDeltaX(rotatedDeltaX, rotatedDeltaZ);
            rays[ray * 2 + 1] = rotation.worldDeltaZ(rotatedDeltaX, rotatedDeltaZ);
        }
        return rays;
    }

    int size() {
        return this.size;
    }

    ScreenBounds tileBounds() {
        return this.tileBounds;
    }

    MapRotation rotation() {
        return this.rotation;
    }

    ColumnHeightField solids() {
        return this.solids;
    }

    BiomeBlend biomes() {
        return this.biomes;
    }

    int[] skyRays(final boolean positiveX) {
        return positiveX ? this.skyRaysX : this.skyRaysZ;
    }

    boolean isLastSun(final int blockX, final int openY, final int blockZ) {
        return blockX == this.lastSunX
                && openY == this.lastSunY
                && blockZ == this.lastSunZ;
    }

    boolean lastSunBlocked() {
        return this.lastSunBlocked;
    }

    /**
     * Returns the blocked flag so callers can store and return it in one expression.
     */
    boolean rememberSun(
            final int blockX,
            final int openY,
            final int blockZ,
            final boolean blocked
    ) {
        this.lastSunX = blockX;
        this.lastSunY = openY;
        this.lastSunZ = blockZ;
        this.lastSunBlocked = blocked;
        return blocked;
    }

    int sunStepX() {
        return this.sunStepX;
    }

    int sunStepZ() {
        return this.sunStepZ;
    }

    /**
     * Reports whether every pixel of the tile is painted.
     *
     * @return {@code true} when the tile is finished
     */
    boolean isFullyPainted() {
        // Checking column 0 first rejects most unfinished tiles before scanning every column.
        if (this.paintedFrom[0] != 0) {
            return false;
        }
        return this.isPainted(0, this.size - 1, 0);
    }

    /**
     * Reports whether the painted front already covers the top row of the given bounds
     * across all of their columns within the tile.
     *
     * @param bounds the screen bounds to test
     * @return {@code true} when the bounds are fully covered
     */
    boolean isHidden(final ScreenBounds bounds) {
        // Converts the bounds to tile-local coordinates, clamped to the tile. If the bounds miss
        // the tile's columns, left exceeds right and the result is true.
        final int left = (int) Math.max(0, bounds.minX() - this.tileBounds.minX());
        final int right = (int) Math.min(this.size - 1, bounds.maxX() - this.tileBounds.minX());
        // Bounds that start below the tile give a row of at least size, which even an untouched
        // column satisfies.
        final int front = (int) Math.max(0, bounds.minY() - this.tileBounds.minY());
        return this.isPainted(left, right, front);
    }

    boolean isPainted(final int firstX, final int lastX, final int row) {
        for (int x = firstX; x <= lastX; x++) {
            if (this.paintedFrom[x] > row) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the painted front of one column up when a newly painted run reaches it,
     * including any painted pixels directly above the run.
     *
     * @param x    the screen column
     * @param low  the first row of the painted run
     * @param high the last row of the painted run
     */
    void markPainted(final int x, final int low, final int high) {
        // Ignores a run that starts at or below the front, since those rows are already covered.
        // Also ignores a run that ends more than one row above the front, since that would leave a
        // gap.
        if (low >= this.paintedFrom[x] || high + 1 < this.paintedFrom[x]) {
            return;
        }
        int front = low;
        // Extends the front over pixels painted earlier directly above the run. This relies on
        // painted pixels being non-zero.
        while (front > 0 && this.pixels[(front - 1) * this.size + x] != 0) {
            front--;
        }
        this.paintedFrom[x] = front;
    }

    /**
     * Records the water surface over a pixel that is neither painted nor wet yet.
     *
     * @param index    screen index of the pixel
     * @param color    the water colour
     * @param surfaceY the block y of the water surface
     */
    void wet(final int index, final int color, final int surfaceY) {
        // The first recorded water surface wins. Water arriving after a pixel is painted is
        // ignored.
        if (this.pixels[index] == 0 && this.waterSurface[index] == NO_WATER) {
            this.waterSurface[index] = surfaceY;
            this.waterColor[index] = color;
        }
    }

    /**
     * Paints a pixel unless it is painted already, shading it as underwater when a water
     * surface is recorded over it.
     *
     * @param index          screen index of the pixel
     * @param color          the terrain colour
     * @param depth          depth for the pick buffer
     * @param height         the block y of the painted block
     * @param submergedExtra extra water depth added to the shading, {@code 0} applies
     *                       shallow shading instead
     */
    void paint(
            final int index,
            final int color,
            final int depth,
            final int height,
            final int submergedExtra
    ) {
        // The first paint of a pixel wins. Later calls for the same index do nothing.
        if (this.pixels[index] != 0) {
            return;
        }
        final int surfaceY = this.waterSurface[index];
        // The water depth is surfaceY minus the block height; a surface at 62 over a block at 60
        // gives 2. Only a submergedExtra of 0 adds the shallow shading.
        this.pixels[index] = surfaceY == NO_WATER
                ? color
                : submergedExtra == 0
                ? MapStyle.shallow(
                        MapStyle.underwater(
                                color,
                                this.waterColor[index],
                                surfaceY - height
                        ),
                        surfaceY - height
                )
                : MapStyle.underwater(
                        color,
                        this.waterColor[index],
                        surfaceY - height + submergedExtra
                );
        // Pick data is written only when the pixel is actually painted here.
        if (this.pickDepth != null && this.pickHeight != null) {
            this.pickDepth[index] = depth;
            this.pickHeight[index] = height;
        }
    }

    /**
     * Fills the remaining wet pixels as endlessly deep water and builds the image.
     *
     * @return the finished rendered image
     */
    RenderedImage finish() {
        // Pixels that have water recorded but no terrain painted get the water colour at maximum
        // depth.
        for (int index = 0; index < this.size * this.size; index++) {
            if (this.pixels[index] == 0 && this.waterSurface[index] != NO_WATER) {
                this.pixels[index] = MapStyle.depthTinted(
                        this.waterColor[index],
                        Integer.MAX_VALUE
                );
            }
        }
        return new RenderedImage(
                ImageUtils.fromPixels(this.size, this.pixels),
                this.pickDepth == null || this.pickHeight == null
                        ? null
                        : new PickBuffer(this.size, this.pickDepth, this.pickHeight, PickBuffer.ISOMETRIC_SCALE, PickBuffer.ISOMETRIC_DEPTH_PER_HEIGHT)
        );
    }
}
