/*
 * Renders a tile by sampling a SurfaceGrid widened by the sun-shadow reach, then shading each
 * pixel in turn: top colour from the cap block or the block itself with biome tint,
 * neighbour-count darkening, an optional sun-shadow test, blending toward side faces where the
 * ground drops toward +x or +z, and a depth tint for underwater columns. Underwater columns shade
 * against bed heights rather than surface heights. Each painted pixel also records depth 0 and its
 * surface height in a pick buffer returned with the image. renderBatch renders every coordinate at
 * the fixed tile size and keeps only tiles with visible pixels.
 */
package net.evravia.taerra.rendering.topdown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;
import net.evravia.taerra.rendering.block.BlockTypes;
import net.evravia.taerra.rendering.block.Fluids;
import net.evravia.taerra.rendering.color.BlockColors;
import net.evravia.taerra.rendering.color.MapColorResolver;
import net.evravia.taerra.rendering.color.TintColors;
import net.evravia.taerra.rendering.sample.BiomeBlend;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.style.Lighting;
import net.evravia.taerra.rendering.style.MapStyle;
import net.evravia.taerra.rendering.style.SunShadow;
import net.evravia.taerra.rendering.tile.PickBuffer;
import net.evravia.taerra.rendering.tile.RenderedImage;
import net.evravia.taerra.rendering.tile.RenderedTile;
import net.evravia.taerra.util.ImageUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TopDownTileRendererImpl implements TopDownTileRenderer {

    private final @NotNull MapColorResolver colors;
    /**
     * Weight handed to MapStyle.blendFaces when mixing the lit top with the side faces.
     */
    private final float topFaceWeight;
    /**
     * Only a value above zero enables the sun-shadow test in render; zero or negative skips it.
     */
    private final int shadowDistance;

    public TopDownTileRendererImpl(final @NotNull MapColorResolver colors) {
        // Defaults to MapStyle.TOP_FACE_WEIGHT and shadow distance 0, which skips the sun-shadow test.
        this(colors, MapStyle.TOP_FACE_WEIGHT, 0);
    }

    public TopDownTileRendererImpl(
        final @NotNull MapColorResolver colors,
        final float topFaceWeight,
        final int shadowDistance
    ) {
        this.colors = colors;
        this.topFaceWeight = topFaceWeight;
        this.shadowDistance = shadowDistance;
    }

    @Override
    public @NotNull RenderedImage render(
        final @NotNull ChunkColumnsSource source,
        final int startBlockX,
        final int startBlockZ,
        final int tileSize
    ) {
        // The halo is SunShadow.reach(shadowDistance), so shadow and neighbour lookups near the
        // tile edge can read blocks outside the tile; hasData guards reads past the halo.
        final @NotNull SurfaceGrid surface =
            SurfaceGrid.sample(source, startBlockX, startBlockZ, tileSize, SunShadow.reach(this.shadowDistance));
        final @NotNull BiomeBlend biomes = new BiomeBlend(source, this.colors);
        final int[] pixels = new int[tileSize * tileSize];
        final int[] pickDepth = new int[tileSize * tileSize];
        final int[] pickHeight = new int[tileSize * tileSize];
        // Pixels with no data keep pick depth PickBuffer.UNPAINTED and height 0. Drawn pixels get
        // depth 0 and their surface height.
        Arrays.fill(pickDepth, PickBuffer.UNPAINTED);
        // Pixels are stored row-major as z * tileSize + x, while surface data is read through
        // surface.index, which adds the halo offset.
        for (int x = 0; x < tileSize; x++) {
            for (int z = 0; z < tileSize; z++) {
                final int index = surface.index(x, z);
                final int blockId = surface.blockId(index);
                // A -1 block id means no loaded chunk covered this column; the pixel stays 0 and
                // its pick entry stays UNPAINTED with height 0.
                if (blockId == -1) {
                    pixels[z * tileSize + x] = 0;
                    continue;
                }
                final int capBlockId = surface.capBlockId(index);
                final @NotNull BlockColors blockColors = this.colors.colorsOf(blockId);
                // With a cap block the top colour and emission come from the cap, while side
                // colours still come from the base block.
                final @NotNull BlockColors topColors = capBlockId == BlockTypes.NONE ? blockColors : this.colors.colorsOf(capBlockId);
                final @Nullable TintColors tint = biomes.at(startBlockX + x, startBlockZ + z);
                final int baseRgb = topColors.topColor(tint);
                // The column counts as underwater when its top run lies above the bed, e.g.
                // surfaceY 64 and floorY 60 give depth 4 at the line below.
                final boolean underwater = surface.surfaceY(index) > surface.floorY(index);
                final int[] shadingHeights = underwater ? surface.floorHeights() : surface.surfaceHeights();
                final int taller = surface.tallerNeighbors(shadingHeights, x, z);
                final boolean glows = topColors.emitsLight();
                // Emitting blocks are never shadowed, and the short-circuit keeps
                // SunShadow.isShadowed from running when shadowDistance is zero or less.
                final boolean shadowed = !glows && this.shadowDistance > 0
                    && SunShadow.isShadowed(surface, x, z, surface.surfaceY(index), this.shadowDistance);
                // The top face is EMISSIVE for emitting blocks, WATER for clear water, and TOP
                // otherwise. Emitting blocks also pass EMISSIVE as their side face.
                final int topFace = glows ? Lighting.EMISSIVE
                    : Fluids.isClearWater(blockId) ? Lighting.WATER : Lighting.TOP;
                int shaded = applyEdgeShading(
                    Lighting.face(baseRgb, topFace, taller, shadowed, Lighting.NO_CONTACT),
                    blockColors.sideColor(tint),
                    taller,
                    glows ? Lighting.EMISSIVE : -1,
                    shadowed,
                    surface,
                    shadingHeights,
                    x,
                    z
                );
                // Depth is darkened first by depthTinted, then adjusted by shallow using the same
                // depth, so both steps see the raw height difference.
                if (underwater) {
                    final int depth = surface.surfaceY(index) - surface.floorY(index);
                    shaded = MapStyle.shallow(MapStyle.depthTinted(shaded, depth), depth);
                }
                pixels[z * tileSize + x] = shaded;
                pickDepth[z * tileSize + x] = 0;
                pickHeight[z * tileSize + x] = surface.surfaceY(index);
            }
        }
        return new RenderedImage(
            ImageUtils.fromPixels(tileSize, pixels),
            new PickBuffer(tileSize, pickDepth, pickHeight)
        );
    }

    @Override
    public @NotNull List<RenderedTile> renderBatch(
        final @NotNull ChunkColumnsSource source,
        final @NotNull List<TileCoordinate> tileCoordinates
    ) {
        // Sized for the worst case; tiles without visible pixels are dropped, so the result may be
        // shorter than the input, with order kept.
        final @NotNull List<RenderedTile> renderedTiles = new ArrayList<>(tileCoordinates.size());
        for (final @NotNull TileCoordinate tileCoordinate : tileCoordinates) {
            // Multiplying a tile coordinate by TILE_SIZE gives its first block, e.g. tile x 3 with
            // size 512 starts at block 1536.
            final RenderedImage image =
                this.render(source, tileCoordinate.x() * TileGeometry.TILE_SIZE, tileCoordinate.z() * TileGeometry.TILE_SIZE, TileGeometry.TILE_SIZE);
            if (ImageUtils.hasVisiblePixels(image.image())) {
                renderedTiles.add(new RenderedTile(tileCoordinate, image));
            }
        }
        return renderedTiles;
    }

    /**
     * Keeps the lit top where the surface doesn't drop toward +x or +z, and
     * otherwise blends it with the two side faces by the size of each drop.
     * A negative {@code sideFace} picks the default side faces.
     */
    private int applyEdgeShading(
        final int litTop,
        final int sideRgb,
        final int taller,
        final int sideFace,
        final boolean shadowed,
        final @NotNull SurfaceGrid surface,
        final int[] heights,
        final int x,
        final int z
    ) {
        // Only drops toward +x and +z count; a neighbour without data gives a drop of 0. For
        // example current 70 and +x neighbour 67 give dropX 3, and with no +z data dropZ is 0.
        final int current = heights[surface.index(x, z)];
        final int dropX = surface.hasData(x + 1, z) ? current - heights[surface.index(x + 1, z)] : 0;
        final int dropZ = surface.hasData(x, z + 1) ? current - heights[surface.index(x, z + 1)] : 0;
        // Flat or rising ground in both directions returns the lit top unchanged, with no
        // blending.
        if (dropX <= 0 && dropZ <= 0) {
            return litTop;
        }
        // A negative sideFace selects the POSITIVE_X and POSITIVE_Z faces; emitting blocks pass
        // EMISSIVE, so both side faces are lit as emissive too.
        return MapStyle.blendFaces(
            litTop,
            Lighting.face(sideRgb, sideFace < 0 ? Lighting.POSITIVE_X : sideFace, taller, shadowed, Lighting.NO_CONTACT),
            Lighting.face(sideRgb, sideFace < 0 ? Lighting.POSITIVE_Z : sideFace, taller, shadowed, Lighting.NO_CONTACT),
            dropX,
            dropZ,
            this.topFaceWeight
        );
    }
}
