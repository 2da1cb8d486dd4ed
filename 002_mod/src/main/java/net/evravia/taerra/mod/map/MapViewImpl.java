/*
 * Renders one map panel per frame and answers pointer queries against it. The panel draws tiles, a
 * marker overlay, point icons with labels, the selected drawing, the navigation target and
 * players, and can be rotated by a spin. `draw` recomputes the panel centre, scale, pixel-snapped
 * origin and sub-pixel remainder. `placeAt`, `pathSegmentAt` and `pathPointAt` reuse those values,
 * so they answer for the frame last drawn. Marker shapes, the overlay scene, surface heights and
 * drapes are cached across frames and rebuilt when their inputs change identity or value.
 */
package net.evravia.taerra.mod.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.evravia.taerra.mod.TaerraClient;
import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.navigation.Navigation;
import net.evravia.taerra.mod.pick.PickCache;
import net.evravia.taerra.mod.tile.TileKey;
import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.util.Dimensions;
import net.evravia.taerra.mod.util.PlayerInfos;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Layer;
import net.evravia.taerra.mod.web.model.MapConfig;
import net.evravia.taerra.mod.web.model.Marker;
import net.evravia.taerra.mod.web.model.Player;
import net.evravia.taerra.mod.web.model.World;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/** {@link MapView} engine, shared with the minimap. */
public final class MapViewImpl implements MapView {
    /**
     * Alpha given to a drawing's own colour for its filled area when the drawing has a colour.
     */
    private static final int MARKER_FILL = 80;
    /**
     * Half side of the square, in panel units, within which the pointer hovers a point icon, a
     * player or a path handle.
     */
    private static final int HOVER_RADIUS = 5;
    /**
     * Pointer reach in panel units for shapes, path segments and the tiny-shape test; it is
     * divided by `unitPixels` wherever map units are needed.
     */
    private static final int HIT_PIXELS = 3;
    /**
     * Minimum time between overlay rebuilds that are caused only by newly arrived grounds.
     */
    private static final long GROUND_DEBOUNCE_MILLIS = 250L;
    /**
     * Extra panel units kept around the visible area when culling markers, so shapes overlapping
     * the edge are still tested.
     */
    private static final int CULL_MARGIN = 64;
    private static final int LABEL_GAP = 3;
    /**
     * How many parent zoom levels are searched for a loaded tile to stand in for one not yet
     * loaded.
     */
    private static final int FALLBACK_LEVELS = 4;
    /**
     * Rate of the exponential zoom ease, per second.
     */
    private static final double ZOOM_EASE = 18.0;
    /**
     * Rate at which glide velocity decays, per second.
     */
    private static final double GLIDE_FRICTION = 6.0;
    private final Settings settings;
    private final boolean minimap;
    /**
     * Keyed by marker instance, not by equality, and rebuilt whenever the layer list instance or
     * the projection changes.
     */
    private final Map<Marker, MarkerShape> shapes = new IdentityHashMap<>();
    /**
     * Boxes of labels already drawn this frame, as left, top, right, bottom, used to skip
     * overlapping labels.
     */
    private final List<double[]> labels = new ArrayList<>();
    private final MarkerOverlay overlay = new MarkerOverlay();
    private @Nullable String world;
    private boolean isometric;
    /**
     * Rotation step passed to the projection; tiles use it only in isometric mode.
     */
    private int rotation;
    /**
     * Free rotation of the whole panel in radians, applied as a pose rotation about the panel
     * centre.
     */
    private double spin;
    /**
     * View centre in map units, the frame the projection maps blocks into.
     */
    private double centerX;
    private double centerY;
    /**
     * Block height that conversions between block and map positions use for the view centre.
     */
    private double centerHeight = 64;
    /**
     * Panel centre in screen units, set at the start of each draw.
     */
    private double screenX;
    private double screenY;
    /**
     * Screen units per map unit, 2^zoom divided by the GUI scale.
     */
    private double unitPixels = 1.0;
    private double zoom;
    private double targetZoom;
    /**
     * Screen point kept fixed while the zoom eases toward its target.
     */
    private double zoomAnchorX;
    private double zoomAnchorY;
    /**
     * Glide velocity in screen units per second, decayed by `animate`.
     */
    private double velocityX;
    private double velocityY;
    /**
     * `System.nanoTime` of the previous frame, or 0 before the first, which makes the first
     * frame's time step zero.
     */
    private long lastFrame;
    /**
     * GUI scale, i.e. device pixels per GUI unit, used to snap to the device-pixel grid.
     */
    private double pixels = 1;
    /**
     * Fractional part of the pixel-snapped origin; it is re-added through the pose so shapes can
     * be placed in a whole-pixel frame.
     */
    private double subPixelX;
    private double subPixelY;
    /**
     * Whole-pixel part of the origin; `toScreen` places map points relative to it.
     */
    private double offsetX;
    private double offsetY;
    private int maxZoom;
    private Look look = Look.COLOR;
    private @Nullable List<Component> tooltip;
    private @Nullable MarkerHover hover;
    /**
     * Surface height per block, keyed by packed block coordinates, stored only once the picker has
     * answered.
     */
    private final Map<Long, Integer> surfaces = new HashMap<>();
    /**
     * Median level per chunk, keyed by packed chunk coordinates, stored only once every sample is
     * known.
     */
    private final Map<Long, Integer> levels = new HashMap<>();
    /**
     * Draped outlines from the picker, keyed by the text form of the outline's points.
     */
    private final Map<String, List<List<double[]>>> drapes = new HashMap<>();
    private @Nullable Drawing drawing;
    private @Nullable List<Layer> hiddenFrom;
    private @Nullable String hiddenId;
    private List<Layer> withoutHidden = List.of();
    /**
     * Screen positions of the drawing's handles from the last draw, in the frame of `toScreen`;
     * the hit queries read them.
     */
    private final List<double[]> pathScreen = new ArrayList<>();
    /**
     * Projection and layer list that `shapes` was built for.
     */
    private @Nullable Projection shaped;
    private @Nullable List<Layer> shapedLayers;
    /**
     * Last overlay scene, with the layer list, visibility flags, ground count and build time it
     * was built from.
     */
    private @Nullable OverlayScene scene;
    private @Nullable List<Layer> sceneLayers;
    private boolean[] sceneShown = new boolean[0];
    private int sceneGrounds;
    private long sceneBuilt;
    /**
     * Count of grounds stood on shapes so far; a change from `sceneGrounds` asks for an overlay
     * rebuild.
     */
    private int grounds;

    /**
     * Zoom and target start equal, so no easing runs on the first frame.
     */
    public MapViewImpl(final Settings settings, final double zoom, final boolean minimap) {
        this.settings = settings;
        this.zoom = zoom;
        this.targetZoom = zoom;
        this.minimap = minimap;
    }

    private static boolean hovers(final double[] at, final double mouseX, final double mouseY) {
        // A square test, not a circle: at (100, 100) a pointer at (104, 95) hovers, since both
        // offsets are at most 5.
        return Math.abs(mouseX - at[0]) <= HOVER_RADIUS && Math.abs(mouseY - at[1]) <= HOVER_RADIUS;
    }

    /** Whether a face shape renders smaller than the hit radius, so it is picked as a whole. */
    private static boolean tiny(final MarkerShape shape, final double gui) {
        // Only shapes with a face qualify; for example an extent of 0.5 at 4 GUI units per unit
        // gives 2, under 3, so the shape is tiny.
        return shape.face != null && shape.extent() * gui < HIT_PIXELS;
    }

    @Override
    public @Nullable String world() {
        return world;
    }

    @Override
    public void setWorld(final @Nullable String world) {
        this.world = world;
    }

    @Override
    public boolean isometric() {
        return isometric;
    }

    @Override
    public int rotation() {
        return rotation;
    }

    @Override
    public double spin() {
        return spin;
    }

    @Override
    public void setSpin(final double spin) {
        this.spin = spin;
    }

    @Override
    public Projection projection(final MapConfig config) {
        // A fresh projection on every call; callers compare projections by equality, not identity.
        return Projection.of(config, isometric, rotation);
    }

    @Override
    public void centerOn(final MapConfig config, final double x, final double y, final double z) {
        // Stops any glide so momentum does not carry the view away from the new centre.
        final double[] map = projection(config).toMap(x, y, z);
        centerX = map[0];
        centerY = map[1];
        centerHeight = y;
        stop();
    }

    @Override
    public void setView(final MapConfig config, final boolean isometric, final int rotation) {
        // Reads the current centre as a block position under the old projection before the mode
        // changes, then re-centres on it under the new one. When isometric mode toggles, zoom
        // shifts by the rounded log2 of the ratio between an isometric block's width and a
        // top-down block, so a block keeps about the same size on screen. For example a ratio of 8
        // gives an offset of 3, taking zoom 5 to 2 when entering isometric. The target is then
        // rounded to a whole level.
        final double[] center = projection(config).toBlock(centerX, centerY, centerHeight);
        if (isometric != this.isometric) {
            final double isoBlock =
                    Projection.isometric(config, 0).unitsPerBlock() * config.isometric().blockWidth();
            final double offset =
                    Math.round(Math.log(isoBlock / Projection.topDown(config).unitsPerBlock()) / Math.log(2));
            zoom += isometric ? -offset : offset;
            targetZoom = Math.round(zoom);
        }
        this.isometric = isometric;
        this.rotation = rotation;
        centerOn(config, center[0], centerHeight, center[1]);
    }

    @Override
    public void pan(final double dx, final double dy) {
        // Screen deltas become map deltas through the current scale; the centre moves opposite to
        // the drag so content follows the pointer.
        centerX -= dx / unitPixels;
        centerY -= dy / unitPixels;
    }

    @Override
    public void glide(final double dx, final double dy) {
        // Velocities are in screen units per second; `animate` scales them by the frame time.
        velocityX = dx;
        velocityY = dy;
    }

    @Override
    public void stop() {
        velocityX = 0;
        velocityY = 0;
    }

    @Override
    public void zoomAt(final double steps, final double x, final double y) {
        // Rounded so a wheel zoom always settles on a whole level, anchored at the pointer.
        targetZoom = Math.round(targetZoom + steps);
        zoomAnchorX = x;
        zoomAnchorY = y;
    }

    @Override
    public void zoomToward(final double target) {
        // Not rounded, and anchored at the panel centre taken from the last draw.
        targetZoom = target;
        zoomAnchorX = screenX;
        zoomAnchorY = screenY;
    }

    @Override
    public long targetZoom() {
        return Math.round(targetZoom);
    }

    @Override
    public @Nullable Place placeAt(final WebMap map, final double x, final double y) {
        final MapConfig config = map.config();
        if (config == null || world == null) {
            return null;
        }
        // Undoes the spin and sub-pixel shift, then adds the sub-pixel back, so the offset from
        // the panel centre converts straight to map units with the last frame's scale.
        final double[] turned = unturn(x, y);
        final double mapX = centerX + (turned[0] + subPixelX - screenX) / unitPixels;
        final double mapY = centerY + (turned[1] + subPixelY - screenY) / unitPixels;
        final Projection projection = projection(config);
        // Isometric cells are resolved by the picker into a block; a null answer means none is
        // known yet.
        if (isometric) {
            final int[] block = map.picks()
                    .isometric(world, rotation, (int) Math.floor(mapX / projection.unitsPerBlock()),
                            (int) Math.floor(mapY / projection.unitsPerBlock()));
            return block == null ? null : new Place(block[0], block[1], block[2]);
        }
        final int blockX = (int) Math.floor(mapX / projection.unitsPerBlock());
        final int blockZ = (int) Math.floor(mapY / projection.unitsPerBlock());
        // The surface answer is null while unknown and empty where there is no surface; either
        // case gives a place without a height.
        final OptionalInt surface = map.picks().surface(world, blockX, blockZ);
        return new Place(blockX, surface == null || surface.isEmpty() ? null : surface.getAsInt(), blockZ);
    }

    @Override
    public @Nullable MarkerHover hover() {
        return hover;
    }

    @Override
    public void select(final @Nullable Drawing drawing) {
        // Surface and level caches survive only when the new drawing holds the same chunk
        // selection instance; drapes are always dropped.
        if (drawing == null || this.drawing == null || drawing.chunks() != this.drawing.chunks()) {
            surfaces.clear();
            levels.clear();
        }
        drapes.clear();
        this.drawing = drawing;
    }

    @Override
    public int pathSegmentAt(final double x, final double y) {
        final double[] mouse = unturn(x, y);
        final int count = pathScreen.size();
        // A closed path of three or more handles also tests the segment from the last handle back
        // to the first, via the modulo.
        final boolean closed = drawing != null && drawing.closed() && count >= 3;
        // Returns the first segment index i joining handles i and i+1; with four closed handles,
        // segment 3 joins handle 3 to handle 0.
        for (int i = 0; i < count - (closed ? 0 : 1); i++) {
            if (Geometry.near(pathScreen.get(i), pathScreen.get((i + 1) % count), mouse[0], mouse[1], HIT_PIXELS)) {
                return i;
            }
        }
        return -1;
    }

    /** {@code layers} minus the marker with id {@code hidden}, cached for the last input. */
    private List<Layer> without(final List<Layer> layers, final @Nullable String hidden) {
        // Without a hidden id the given list is returned as is, so the identity checks on layers
        // downstream keep holding.
        if (hidden == null) {
            return layers;
        }
        // Rebuilt only when the input list instance or the id changes; otherwise the same filtered
        // list is returned, which keeps the shape and scene caches valid.
        if (layers != hiddenFrom || !hidden.equals(hiddenId)) {
            hiddenFrom = layers;
            hiddenId = hidden;
            withoutHidden = layers.stream()
                    .map(layer -> new Layer(
                            layer.id(),
                            layer.label(),
                            layer.shown(),
                            layer.restricted(),
                            layer.personal(),
                            layer.markers().stream()
                                    .filter(marker -> !marker.id().equals(hidden))
                                    .toList()))
                    .toList();
        }
        return withoutHidden;
    }

    @Override
    public int pathPointAt(final double x, final double y) {
        final double[] mouse = unturn(x, y);
        // Walks backwards so that, where handles overlap, the one drawn last, and so on top, is
        // picked.
        for (int i = pathScreen.size() - 1; i >= 0; i--) {
            if (hovers(pathScreen.get(i), mouse[0], mouse[1])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void draw(
            final GuiGraphicsExtractor graphics,
            final WebMap map,
            final int x0,
            final int y0,
            final int x1,
            final int y1,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        // Cleared first so nothing from an earlier frame is left when this draw returns early.
        tooltip = null;
        hover = null;
        final MapConfig config = map.config();
        final World world = map.world(this.world);
        if (config == null || world == null) {
            return;
        }
        final Projection projection = projection(config);
        maxZoom = isometric ? config.isometric().maxZoom() : config.maxZoom();
        look = settings.grayMap() ? Look.GRAY : Look.COLOR;
        // Lowest zoom the world allows for the current mode and rotation.
        final int minZoom = world.minZoom(config, isometric, rotation);
        screenX = (x0 + x1) / 2.0;
        screenY = (y0 + y1) / 2.0;
        pixels = Minecraft.getInstance().getWindow().getGuiScale();
        // The upper limit is raised to at least minZoom - 1, so the clamp range below never
        // inverts.
        final double closest =
                Math.max(minZoom - 1, Projection.closestZoom(config, isometric, Minecraft.getInstance().getWindow().getGuiScale()));
        targetZoom = Math.clamp(targetZoom, minZoom - 1, closest);
        zoom = Math.clamp(zoom, minZoom - 1, closest);
        // Recomputed after the clamp and before `animate`, because `zoomTo` reads the old scale to
        // keep the anchor fixed.
        unitPixels = unitPixels();
        animate();
        // Only the full map is held inside the world bounds; the minimap may show past them.
        if (!minimap && world.bounds() != null) {
            keepInside(world.bounds(), projection);
        }
        // The screen position of the map origin, snapped to device pixels; at GUI scale 2, 10.3
        // becomes 10.5, split into offset 10 and sub-pixel 0.5.
        final double originX = snap(screenX - centerX * unitPixels);
        final double originY = snap(screenY - centerY * unitPixels);
        subPixelX = originX - Math.floor(originX);
        subPixelY = originY - Math.floor(originY);
        offsetX = originX - subPixelX;
        offsetY = originY - subPixelY;
        // Pointer in the unrotated, whole-pixel frame that shapes and handles are placed in.
        final double[] mouse = unturn(mouseX, mouseY);
        // When spun, every side extends to half the panel diagonal so the rotated corners stay
        // covered; a 200 by 100 panel reaches about 111.8.
        final double reach = Math.hypot(x1 - x0, y1 - y0) / 2;
        final double left = spin == 0 ? screenX - x0 : reach;
        final double right = spin == 0 ? x1 - screenX : reach;
        final double up = spin == 0 ? screenY - y0 : reach;
        final double down = spin == 0 ? y1 - screenY : reach;
        // Visible area in map units, as left, top, right, bottom.
        final double[] view = {
            centerX - left / unitPixels,
            centerY - up / unitPixels,
            centerX + right / unitPixels,
            centerY + down / unitPixels
        };
        graphics.enableScissor(x0, y0, x1, y1);
        // Only the minimap paints the world's void colour beneath missing tiles.
        if (minimap) {
            graphics.fill(x0, y0, x1, y1, world.voidColor());
        }
        drawTiles(graphics, map, world, minZoom, view);
        // The marker being edited in the drawing is left out of every layer.
        final List<Layer> layers = without(map.markers(world.name()), drawing == null ? null : drawing.hidden());
        // Shapes are cached per marker instance and rebuilt only when the layer list instance or
        // the projection changes.
        if (layers != shapedLayers || !projection.equals(shaped)) {
            shapes.clear();
            shapedLayers = layers;
            shaped = projection;
            for (final Layer layer : layers) {
                for (final Marker marker : layer.markers()) {
                    shapes.put(marker, new MarkerShape(marker, projection));
                }
            }
        }
        // The overlay accepts levels from one below the minimum to two above the maximum, a wider
        // range than the tiles use.
        final int level = Math.clamp(Math.round(zoom), minZoom - 1, maxZoom + 2);
        final boolean settled = level == Math.clamp(Math.round(targetZoom), minZoom - 1, maxZoom + 2);
        final boolean far = OverlayRaster.far(maxZoom, level);
        final double gui = OverlayRaster.guiPerUnit(level, pixels);
        // The cull margin in map units; 64 panel units at 4 units per map unit gives 16.
        final double margin = CULL_MARGIN / unitPixels;
        final double[] cull = {view[0] - margin, view[1] - margin, view[2] + margin, view[3] + margin};
        // Pointer in map units measured from the origin, ready for shape tests.
        final double pointerX = (mouse[0] - offsetX) / unitPixels;
        final double pointerY = (mouse[1] - offsetY) / unitPixels;
        final double hit = HIT_PIXELS / unitPixels;
        final List<DrawnPoint> points = new ArrayList<>();
        DrawnPoint hovered = null;
        // Point markers are collected for icons drawn later; other shapes are tested against the
        // pointer, and the last one hit in layer and marker order wins.
        for (final Layer layer : layers) {
            if (!map.shown(layer)) {
                continue;
            }
            for (final Marker marker : layer.markers()) {
                final MarkerShape shape = shapes.get(marker);
                if (shape == null || !shape.reaches(cull)) {
                    continue;
                }
                if (shape.point != null) {
                    points.add(new DrawnPoint(layer, marker, shape));
                    continue;
                }
                final boolean tiny = tiny(shape, gui);
                // Grounds are fetched only for isometric faces that still lack one and are large
                // enough to be picked by outline.
                if (isometric && shape.face != null && shape.ground == null && !tiny) {
                    requestGround(map, marker, shape);
                }
                if (hits(shape, marker, pointerX, pointerY, hit, far, tiny)) {
                    hovered = new DrawnPoint(layer, marker, shape);
                }
            }
        }
        // Must run before the overlay draws so it sees the scene for this frame's layers and
        // grounds.
        updateScene(map, world.name(), projection, layers);
        final Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        turn(pose);
        // The origin is passed with its sub-pixel part included, since the overlay draws in the
        // rotated screen frame directly.
        overlay.draw(
                graphics,
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
                level,
                offsetX + subPixelX,
                offsetY + subPixelY,
                unitPixels,
                view,
                settled);
        pose.popMatrix();
        pose.pushMatrix();
        turn(pose);
        // Shifts drawing by the sub-pixel so points from `toScreen` land where the snapped origin
        // places them.
        pose.translate((float) subPixelX, (float) subPixelY);
        if (hovered != null) {
            // With no spin, fills are limited to the panel rows; once rotated, rows cannot be
            // bounded that way, so the whole screen height is used.
            final int top = spin == 0 ? y0 : 0;
            final int bottom = spin == 0 ? y1 : graphics.guiHeight();
            highlight(graphics, hovered, far, tiny(hovered.shape(), gui), top, bottom);
            hovered(hovered.layer(), hovered.marker(), hovered.shape());
        }
        if (drawing != null) {
            drawSelection(
                    graphics, map, drawing, projection, spin == 0 ? y0 : 0, spin == 0 ? y1 : graphics.guiHeight());
        }
        // Point icons draw after the highlight and may take over the hover; players draw last and
        // may replace the tooltip.
        drawPoints(graphics, points, mouse);
        drawTarget(graphics, map, projection, x0, y0, x1, y1);
        drawPlayers(graphics, map, projection, x0, y0, x1, y1, mouse, partialTick);
        pose.popMatrix();
        graphics.disableScissor();
        // The tooltip is shown only while the real pointer lies inside the panel.
        if (tooltip != null && mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1) {
            graphics.setComponentTooltipForNextFrame(Minecraft.getInstance().font, tooltip, mouseX, mouseY);
        }
    }

    /** Clamps the view centre to the world's bounds. */
    private void keepInside(final World.Bounds bounds, final Projection projection) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        // Uses max + 1 so the far edge of the last block counts; bounds 0 to 15 give corners at 0
        // and 16.
        for (final int x : new int[] {bounds.minX(), bounds.maxX() + 1}) {
            for (final int z : new int[] {bounds.minZ(), bounds.maxZ() + 1}) {
                // All four corners are projected, because in isometric views any corner can be the
                // extreme on either axis.
                final double[] corner = projection.toMap(x, centerHeight, z);
                minX = Math.min(minX, corner[0]);
                minY = Math.min(minY, corner[1]);
                maxX = Math.max(maxX, corner[0]);
                maxY = Math.max(maxY, corner[1]);
            }
        }
        centerX = Math.clamp(centerX, minX, maxX);
        centerY = Math.clamp(centerY, minY, maxY);
    }

    private double unitPixels() {
        // For example zoom 3 at GUI scale 2 gives 8 / 2 = 4 screen units per map unit.
        return Math.pow(2, zoom) / Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** Applies a zoom level while keeping the anchor point fixed under the cursor. */
    private void zoomTo(final double zoom) {
        // The map point under the anchor is found with the old scale and the centre is then solved
        // so that point stays under the anchor. With the anchor 40 units right of centre, scale 2
        // puts it at centre + 20; at scale 4 the new centre becomes old centre + 10.
        final double pointX = centerX + (zoomAnchorX - screenX) / unitPixels;
        final double pointY = centerY + (zoomAnchorY - screenY) / unitPixels;
        this.zoom = zoom;
        unitPixels = unitPixels();
        centerX = pointX - (zoomAnchorX - screenX) / unitPixels;
        centerY = pointY - (zoomAnchorY - screenY) / unitPixels;
    }

    /** Eases zoom toward the target and plays momentum until it grinds to rest. */
    private void animate() {
        final long now = System.nanoTime();
        // The step is capped at 0.1 s so a long pause does not jump the animation.
        final double seconds = lastFrame == 0 ? 0 : Math.min((now - lastFrame) / 1_000_000_000.0, 0.1);
        lastFrame = now;
        if (zoom != targetZoom) {
            // Closes a fixed fraction of the remaining gap per unit of time; at 60 fps about 26%
            // of the gap goes each frame.
            final double eased = zoom + (targetZoom - zoom) * (1 - Math.exp(-ZOOM_EASE * seconds));
            // Snaps to the target once within 0.005 so the ease ends exactly on the target level.
            zoomTo(Math.abs(targetZoom - eased) < 0.005 ? targetZoom : eased);
        }
        if (velocityX != 0 || velocityY != 0) {
            pan(velocityX * seconds, velocityY * seconds);
            // At 60 fps each frame keeps about 90% of the velocity; the glide ends below 5 screen
            // units per second.
            final double friction = Math.exp(-GLIDE_FRICTION * seconds);
            velocityX *= friction;
            velocityY *= friction;
            if (Math.hypot(velocityX, velocityY) < 5) {
                stop();
            }
        }
    }

    /** A map point in the screen frame translated by the whole-pixel offset. */
    private double[] toScreen(final double[] map) {
        // Result excludes the sub-pixel part, which the pose adds.
        return new double[] {offsetX + map[0] * unitPixels, offsetY + map[1] * unitPixels};
    }

    /**
     * Projects map points with `toScreen`, keeping a point only if it moves at least one device
     * pixel on some axis from the last kept point; at GUI scale 2 that step is 0.5. The array is
     * trimmed only when points were dropped, and empty input yields an empty array.
     */
    private double[][] screen(final double[][] map) {
        final double step = 1 / pixels; // points that land on the same device pixel add nothing
        final double[][] kept = new double[map.length][];
        int count = 0;
        for (final double[] point : map) {
            final double[] at = toScreen(point);
            if (count == 0
                    || Math.abs(at[0] - kept[count - 1][0]) >= step
                    || Math.abs(at[1] - kept[count - 1][1]) >= step) {
                kept[count] = at;
                count++;
            }
        }
        return count == map.length ? kept : Arrays.copyOf(kept, count);
    }

    /** Rotates the pose by the spin about the panel centre. */
    private void turn(final Matrix3x2fStack pose) {
        if (spin != 0) {
            pose.translate((float) screenX, (float) screenY);
            pose.rotate((float) spin);
            pose.translate((float) -screenX, (float) -screenY);
        }
    }

    /** Maps a screen position back into the viewport's own frame. */
    private double[] unturn(final double x, final double y) {
        // Inverse of `turn` and `onScreen`: rotates back by the spin about the panel centre and
        // removes the sub-pixel shift.
        final double cos = Math.cos(-spin);
        final double sin = Math.sin(-spin);
        final double dx = x - screenX;
        final double dy = y - screenY;
        return new double[] {
            screenX + dx * cos - dy * sin - subPixelX, screenY + dx * sin + dy * cos - subPixelY
        };
    }

    /**
     * Position of a pin at the panel edge for something outside it. Without the direction setting
     * the point is clamped into the panel inset by 4. With it the point is slid along the line
     * from the centre until it meets that inset rectangle, the scale capped at 1. In a 100 by 100
     * panel, an offset of (200, 50) scales by 46/200 = 0.23 to (46, 11.5).
     */
    private double[] offMap(final double[] shown, final int x0, final int y0, final int x1, final int y1) {
        if (!settings.offMapDirection()) {
            return unturn(Math.clamp(shown[0], x0 + 4, x1 - 4), Math.clamp(shown[1], y0 + 4, y1 - 4));
        }
        final double dx = shown[0] - screenX;
        final double dy = shown[1] - screenY;
        final double scale = Math.min(1, Math.min(((x1 - x0) / 2.0 - 4) / Math.abs(dx), ((y1 - y0) / 2.0 - 4) / Math.abs(dy)));
        return unturn(screenX + dx * scale, screenY + dy * scale);
    }

    /**
     * Forward mapping from the whole-pixel frame to real screen coordinates, adding the sub-pixel
     * back and applying the spin.
     */
    private double[] onScreen(final double[] point) {
        final double cos = Math.cos(spin);
        final double sin = Math.sin(spin);
        final double dx = point[0] + subPixelX - screenX;
        final double dy = point[1] + subPixelY - screenY;
        return new double[] {screenX + dx * cos - dy * sin, screenY + dx * sin + dy * cos};
    }

    private double snap(final double value) {
        // Rounds to the nearest multiple of 1 / GUI scale, so 10.3 at scale 2 becomes 10.5.
        return Math.round(value * pixels) / pixels;
    }

    /** Snaps a point already in the translated frame to the device-pixel grid. */
    private double[] snapped(final double x, final double y) {
        // Left unsnapped when spun, since a rotated panel does not line up with the device grid.
        if (spin != 0) {
            return new double[] {x, y};
        }
        // The sub-pixel is added before snapping and removed afterwards, so the snap happens on
        // the real screen position.
        return new double[] {snap(x + subPixelX) - subPixelX, snap(y + subPixelY) - subPixelY};
    }

    private void fill(
            final GuiGraphicsExtractor graphics,
            final double[][] points,
            final int top,
            final int bottom,
            final int color) {
        // Passes the sub-pixel shift and GUI scale so the polygon fill can line up with device
        // pixels.
        Geometry.fillPolygon(graphics, points, top, bottom, color, subPixelX, subPixelY, pixels);
    }

    /**
     * Draws an 8 by 8 icon centred on the point; the angle is reduced by the spin the pose already
     * carries, so angle 0 stays upright on screen and a passed bearing + spin nets out to the
     * bearing.
     */
    private void icon(
            final GuiGraphicsExtractor graphics,
            final double[] point,
            final double angle,
            final Runnable draw) {
        // Only unrotated icons are snapped to the pixel grid.
        final double[] at = angle == 0 ? snapped(point[0], point[1]) : point;
        final Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate((float) at[0], (float) at[1]);
        pose.rotate((float) (angle - spin));
        pose.translate(-4, -4);
        draw.run();
        pose.popMatrix();
    }

    /**
     * Draws the tiles that cover the view at the nearest whole level within the tile range and
     * queues loads for the ones still wanted.
     */
    private void drawTiles(
            final GuiGraphicsExtractor graphics, final WebMap map, final World world, final int minZoom, final double[] view) {
        final int level = Math.clamp(Math.round(zoom), minZoom, maxZoom);
        final boolean settled = level == Math.clamp(Math.round(targetZoom), minZoom, maxZoom);
        // Tile size in map units at this level.
        final int size = (int) Projection.tileUnits(level);
        // The pose is moved to the corner of the centre tile, so tile positions are small integers
        // relative to it.
        final long centerTileX = (long) Math.floor(centerX / size);
        final long centerTileY = (long) Math.floor(centerY / size);
        final int firstX = (int) Math.floor(view[0] / size);
        final int lastX = (int) Math.floor(view[2] / size);
        final int firstY = (int) Math.floor(view[1] / size);
        final int lastY = (int) Math.floor(view[3] / size);
        final GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        final Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        turn(pose);
        // The translation includes the sub-pixel so tiles use the same snapped origin as
        // everything else.
        pose.translate(
                (float) (offsetX + subPixelX + (centerTileX * (double) size) * unitPixels),
                (float) (offsetY + subPixelY + (centerTileY * (double) size) * unitPixels));
        pose.scale((float) unitPixels);
        final List<TileKey> missing = new ArrayList<>();
        for (int x = firstX; x <= lastX; x++) {
            for (int y = firstY; y <= lastY; y++) {
                final TileKey key = new TileKey(
                        world.name(), isometric, isometric ? rotation : 0, level, x, y);
                final int tileLeft = (int) (x - centerTileX) * size;
                final int tileTop = (int) (y - centerTileY) * size;
                final GpuTextureView texture = map.tiles().get(key);
                // Loads are queued only once the zoom has settled on this level.
                if (settled && map.tiles().wanted(key)) {
                    missing.add(key);
                }
                if (texture != null) {
                    graphics.blit(
                            texture,
                            sampler,
                            tileLeft,
                            tileTop,
                            tileLeft + size,
                            tileTop + size,
                            0,
                            1,
                            0,
                            1);
                    continue;
                }
                // Not loaded yet: cover the hole with the nearest loaded ancestor, cropped to the part
                // this tile occupies.
                TileKey above = key;
                boolean covered = false;
                for (int up = 1; up <= FALLBACK_LEVELS && above.zoom() > minZoom && !covered; up++) {
                    above = above.parent();
                    final GpuTextureView fallback = map.tiles().peek(above);
                    if (fallback != null) {
                        // Each level up halves the share of the parent; at up = 1 tile x 5 under
                        // parent x 2 takes u from (5 - 4) × 0.5 = 0.5, the right half.
                        final float part = 1f / (1 << up);
                        final float u = (x - (above.x() << up)) * part;
                        final float v = (y - (above.y() << up)) * part;
                        graphics.blit(
                                fallback, sampler, tileLeft, tileTop, tileLeft + size, tileTop + size, u, u + part, v, v + part);
                        covered = true;
                    }
                }
                // Otherwise show any loaded finer tiles in its place.
                final int half = size / 2;
                // Children are tried only when no ancestor covered the tile and a finer level
                // exists; bit 0 of the index picks the column and bit 1 the row.
                for (int child = 0; child < 4 && !covered && half > 0 && level < maxZoom; child++) {
                    final GpuTextureView fallback = map.tiles().peek(key.child(child & 1, child >> 1));
                    if (fallback != null) {
                        final int childLeft = tileLeft + (child & 1) * half;
                        final int childTop = tileTop + (child >> 1) * half;
                        graphics.blit(fallback, sampler, childLeft, childTop, childLeft + half, childTop + half, 0, 1, 0, 1);
                    }
                }
            }
        }
        pose.popMatrix();
        // Request the tiles nearest the centre first, stopping once the loader takes no more.
        final double middleX = centerX / size - 0.5;
        final double middleY = centerY / size - 0.5;
        missing.sort(Comparator.comparingDouble(key -> Math.hypot(key.x() - middleX, key.y() - middleY)));
        for (final TileKey key : missing) {
            // Stops at the first refusal, leaving the farther tiles for a later frame.
            if (!map.tiles().request(key)) {
                break;
            }
        }
    }

    private void hovered(final Layer layer, final Marker marker, final MarkerShape shape) {
        // The tooltip and the hover are always set together, from the same marker.
        tooltip = shape.tooltip(layer, marker);
        hover = new MarkerHover(layer, marker);
    }

    /**
     * Top-down the face is the outline. Isometric needs a known ground; far away, or for
     * full-height markers, the ground is outlined, otherwise the face.
     */
    private double @Nullable [][] outline(final MarkerShape shape, final Marker marker, final boolean far) {
        if (!isometric) {
            return shape.face;
        }
        if (shape.ground == null) {
            return null;
        }
        return far || marker.fullHeight() ? shape.ground : shape.face;
    }

    /**
     * Whether the pointer covers the marker: paths and hollow outlines within {@code reach}, tiny shapes
     * anywhere near, and filled outlines by containment.
     */
    private boolean hits(
            final MarkerShape shape, final Marker marker, final double x, final double y, final double reach, final boolean far, final boolean tiny) {
        // A cheap proximity check first, so the detailed tests below run only for nearby shapes.
        if (!shape.near(x, y, reach)) {
            return false;
        }
        if (shape.path != null) {
            return Geometry.nearPath(shape.path, x, y, reach);
        }
        if (tiny) {
            return true;
        }
        final double[][] outline = outline(shape, marker, far);
        if (outline == null) {
            return false;
        }
        return marker.hollow() ? Geometry.nearRing(outline, x, y, reach) : Geometry.contains(outline, x, y);
    }

    /** Asks for the ground under a face and stands the shape on it once known. */
    private void requestGround(final WebMap map, final Marker marker, final MarkerShape shape) {
        // The key is computed once and kept on the shape for later frames.
        if (shape.groundKey == null) {
            shape.groundKey = PickCache.groundKey(world, marker);
        }
        // Null until the picker knows the ground; once it does, the shape is stood on it using the
        // projection the shapes were built with.
        final List<List<double[]>> sides = map.picks().ground(shape.groundKey, world, marker);
        if (sides != null) {
            shape.stand(marker, sides, shaped);
            // Bumping the count asks `updateScene` to include the new ground.
            grounds++;
        }
    }

    /**
     * Rebuilds the overlay scene when the world, projection, layers, look, scale or maximum zoom change,
     * or when new grounds arrived, the latter at most every {@link #GROUND_DEBOUNCE_MILLIS}.
     */
    private void updateScene(
            final WebMap map, final String world, final Projection projection, final List<Layer> layers) {
        // Visibility per layer, compared with the flags of the last build.
        final boolean[] shown = new boolean[layers.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = map.shown(layers.get(i));
        }
        final OverlayScene current = scene;
        final boolean changed = current == null
                || !world.equals(current.world())
                || !projection.equals(current.projection())
                || layers != sceneLayers
                || !Arrays.equals(shown, sceneShown)
                || look != current.look()
                || pixels != current.pixels()
                || maxZoom != current.maxZoom();
        final long now = System.currentTimeMillis();
        // With nothing else changed, new grounds rebuild the scene only once the debounce time
        // since the last build has passed.
        if (!changed && (grounds == sceneGrounds || now - sceneBuilt < GROUND_DEBOUNCE_MILLIS)) {
            return;
        }
        final List<OverlayItem> items = new ArrayList<>();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i]) {
                final boolean personal = layers.get(i).personal();
                for (final Marker marker : layers.get(i).markers()) {
                    final MarkerShape shape = shapes.get(marker);
                    final OverlayItem item = shape == null ? null : OverlayItem.of(marker, shape, personal);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        }
        // Each rebuild raises the version by one, starting from 0.
        scene = new OverlayScene(
                current == null ? 0 : current.version() + 1,
                world,
                projection,
                List.copyOf(items),
                look,
                pixels,
                maxZoom);
        // The inputs are recorded so the next frame can tell whether anything changed.
        sceneLayers = layers;
        sceneShown = shown;
        sceneGrounds = grounds;
        sceneBuilt = now;
        overlay.setScene(scene);
    }

    /** Thickens or fills the marker under the pointer so it is identifiable before the click lands. */
    private void highlight(
            final GuiGraphicsExtractor graphics,
            final DrawnPoint hovered,
            final boolean far,
            final boolean tiny,
            final int top,
            final int bottom) {
        final MarkerShape shape = hovered.shape();
        if (shape.path != null) {
            // Paths are thickened to width 3 in their own colour.
            final double[][] path = screen(shape.path);
            for (int i = 0; i + 1 < path.length; i++) {
                Geometry.line(graphics, path[i], path[i + 1], 3, shape.color);
            }
            return;
        }
        // Tiny shapes have no highlight beyond the pointer pick.
        final double[][] outline = tiny ? null : outline(shape, hovered.marker(), far);
        if (outline == null) {
            return;
        }
        final double[][] face = screen(outline);
        if (hovered.marker().hollow()) {
            // Hollow outlines get a ring one wider than usual, 2 far away and 3 near, the far one
            // in the far line alpha.
            Geometry.ring(graphics, face, (far ? 1 : 2) + 1, far ? Colors.withAlpha(OverlayRaster.FAR_LINE, shape.color) : shape.color);
            return;
        }
        // The added alpha brings the existing fill up to the hover fill when composited over it.
        // With a fill of 80 and a hover fill of 140 it is 255 × 60 / 175 ≈ 87, and 80 + 87 × 175 /
        // 255 ≈ 140.
        final int extra = (int) Math.round(255.0 * (look.hoverFill() - look.fill()) / (255 - look.fill()));
        fill(graphics, face, top, bottom, Colors.withAlpha(extra, shape.color));
    }

    private void drawSelection(
            final GuiGraphicsExtractor graphics,
            final WebMap map,
            final Drawing drawing,
            final Projection projection,
            final int top,
            final int bottom) {
        // Without a colour the drawing uses translucent white for both line and area.
        final int line = drawing.color() == null ? 0xC0FFFFFF : drawing.color();
        final int area = drawing.color() == null ? 0x40FFFFFF : Colors.withAlpha(MARKER_FILL, drawing.color());
        final List<int[][]> rings = drawing.chunks().rings();
        if (!rings.isEmpty()) {
            // All rings joined into one polygon through seams back to the first point, so a single fill
            // covers every island; the outlines are drawn per ring.
            final List<double[][]> shapes = new ArrayList<>(rings.size());
            int bridged = 0;
            for (final int[][] ring : rings) {
                final List<List<double[]>> draped =
                        drawing.closed() ? drape(map, projection, ChunkSelection.corners(ring)) : null;
                final double[][] points = draped == null ? new double[ring.length][] : flat(draped);
                for (int i = 0; draped == null && i < ring.length; i++) {
                    points[i] = level(map, projection, ring[i][0], ring[i][1], drawing.chunks());
                }
                final double[][] shape = screen(points);
                shapes.add(shape);
                // Each ring adds its points plus two seam points: the anchor before it and its own
                // first point after it.
                bridged += shape.length + 2;
            }
            // Two rings of 4 and 5 points give 4 + 2 + 5 + 2 = 13 bridge points, all starting from
            // the first ring's first point.
            final double[] anchor = shapes.getFirst()[0];
            final double[][] bridge = new double[bridged][];
            int next = 0;
            for (final double[][] shape : shapes) {
                bridge[next++] = anchor;
                System.arraycopy(shape, 0, bridge, next, shape.length);
                next += shape.length;
                bridge[next++] = shape[0];
            }
            fill(graphics, bridge, top, bottom, area);
            for (final double[][] shape : shapes) {
                Geometry.ring(graphics, shape, 1, line);
            }
        }
        // The stroke currently being drawn, red while erasing.
        final double @Nullable [][] outline = drawing.stroke();
        if (outline != null && outline.length > 1) {
            final double[][] path = new double[outline.length][];
            for (int i = 0; i < outline.length; i++) {
                // Stroke points sit on chunk levels taken from all touching chunks, not only
                // selected ones.
                path[i] = level(map, projection, outline[i][0], outline[i][1], null);
            }
            Geometry.ring(graphics, screen(path), 1, drawing.erasing() ? 0xFFFF5555 : 0xC0FFFFFF);
        }
        // Rebuilt every draw; the hit queries read it until the next draw.
        pathScreen.clear();
        final List<List<double[]>> draped = drawing.closed() ? drape(map, projection, drawing.points()) : null;
        if (draped != null) {
            for (final List<double[]> side : draped) {
                // A draped outline gives one handle per side, at that side's first point.
                pathScreen.add(toScreen(side.getFirst()));
            }
            final double[][] face = screen(flat(draped));
            fill(graphics, face, top, bottom, area);
            Geometry.ring(graphics, face, 2, line);
        } else {
            for (final double[] point : drawing.points()) {
                // Each handle sits one block above the surface under it, or on the flat frame
                // top-down.
                pathScreen.add(toScreen(ground(map, projection, point[0], point[1])));
            }
            // Three or more points in a closed drawing fill and outline as a polygon.
            if (drawing.closed() && pathScreen.size() >= 3) {
                final double[][] face = pathScreen.toArray(double[][]::new);
                fill(graphics, face, top, bottom, area);
                Geometry.ring(graphics, face, 2, line);
            } else if (drawing.smooth() && drawing.points().size() > 2) {
                // Smooth path: a spline through the points, each segment end put on the ground.
                final List<double[]> curve = Spline.through(drawing.points().stream()
                        .map(point -> new double[] {point[0], 0, point[1]})
                        .toList());
                for (int i = 1; i < curve.size(); i++) {
                    Geometry.line(
                            graphics,
                            toScreen(ground(map, projection, curve.get(i - 1)[0], curve.get(i - 1)[2])),
                            toScreen(ground(map, projection, curve.get(i)[0], curve.get(i)[2])),
                            2,
                            line);
                }
            } else {
                for (int i = 1; i < pathScreen.size(); i++) {
                    Geometry.line(graphics, pathScreen.get(i - 1), pathScreen.get(i), 2, line);
                }
            }
        }
        // Each handle is a 6 by 6 black square with a 4 by 4 white one inside.
        for (final double[] at : pathScreen) {
            final int x = (int) Math.round(at[0]);
            final int y = (int) Math.round(at[1]);
            graphics.fill(x - 3, y - 3, x + 3, y + 3, 0xFF000000);
            graphics.fill(x - 2, y - 2, x + 2, y + 2, 0xFFFFFFFF);
        }
    }

    /**
     * The outline draped over the ground as sides in map space, or null when top-down, without a world,
     * with fewer than three points, or when the picker has no drape for it. Heights not known are taken
     * as 64.
     */
    private @Nullable List<List<double[]>> drape(
            final WebMap map, final Projection projection, final List<double[]> outline) {
        if (!isometric || world == null || outline.size() < 3) {
            return null;
        }
        // HashMap does not store a null result from the mapping function, so an outline the picker
        // cannot drape yet is asked for again next frame.
        final List<List<double[]>> sides =
                drapes.computeIfAbsent(Arrays.deepToString(outline.toArray()), key -> map.picks().drape(world, outline));
        return sides == null
                ? null
                : sides.stream()
                        .map(side -> side.stream()
                                .map(at -> projection.toMap(at[0], Double.isNaN(at[1]) ? 64 : at[1], at[2]))
                                .toList())
                        .toList();
    }

    private static double[][] flat(final List<List<double[]>> sides) {
        // Concatenates the sides in order into a single outline.
        return sides.stream().flatMap(Collection::stream).toArray(double[][]::new);
    }

    /**
     * The map position of a point at the average level of the chunks touching it, only those in
     * {@code span} when given, one block above. Top-down it lies on the flat frame.
     */
    private double[] level(
            final WebMap map,
            final Projection projection,
            final double x,
            final double z,
            final @Nullable ChunkSelection span) {
        // Averages the level of each chunk touching the point, optionally limited to chunks inside
        // the span, then lifts it one block.
        if (isometric && world != null) {
            double sum = 0;
            int count = 0;
            for (final int chunkX : ChunkSelection.touching(x)) {
                for (final int chunkZ : ChunkSelection.touching(z)) {
                    // Chunk coordinates shifted by 4 give the chunk's first block, the coordinate
                    // form the span takes.
                    if (span == null || span.contains(chunkX << 4, chunkZ << 4)) {
                        sum += level(map, chunkX, chunkZ);
                        count++;
                    }
                }
            }
            return projection.toMap(x, sum / count + 1, z);
        }
        return projection.toMap(x, 0, z);
    }

    /** A chunk's level: the median of sixteen sampled surface heights, cached once all are known. */
    private int level(final WebMap map, final int chunkX, final int chunkZ) {
        // Samples a 4 by 4 grid at block offsets 2, 6, 10 and 14 in both directions.
        final long key = ChunkSelection.key(chunkX, chunkZ);
        final Integer known = levels.get(key);
        if (known != null) {
            return known;
        }
        final int[] heights = new int[16];
        int count = 0;
        for (int x = 2; x < 16; x += 4) {
            for (int z = 2; z < 16; z += 4) {
                final OptionalInt surface = map.picks().surface(world, (chunkX << 4) + x, (chunkZ << 4) + z);
                if (surface == null) {
                    // One unknown sample makes the result 63 for now and leaves the cache empty,
                    // so the chunk is tried again later.
                    return 63; // not known yet, so not cached
                }
                // An empty sample, where there is no surface, is skipped rather than counted.
                if (surface.isPresent()) {
                    heights[count++] = surface.getAsInt();
                }
            }
        }
        // If every sample was empty the level 63 is cached like any other.
        final int y = count == 0 ? 63 : ChunkSelection.median(heights, count);
        levels.put(key, y);
        return y;
    }

    /**
     * The map position of a point one block above the surface under it, the surface cached per block
     * once known. Top-down it lies on the flat frame.
     */
    private double[] ground(final WebMap map, final Projection projection, final double x, final double z) {
        if (isometric && world != null) {
            final int blockX = (int) Math.floor(x);
            final int blockZ = (int) Math.floor(z);
            // Keyed by block, packed with the same function as chunk keys.
            final long key = ChunkSelection.key(blockX, blockZ);
            Integer y = surfaces.get(key);
            if (y == null) {
                final OptionalInt surface = map.picks().surface(world, blockX, blockZ);
                // Unknown heights use 63 and are not cached; an empty answer also uses 63 but is
                // cached, since the picker has answered.
                y = surface == null || surface.isEmpty() ? 63 : surface.getAsInt();
                if (surface != null) {
                    surfaces.put(key, y);
                }
            }
            return projection.toMap(x, y + 1, z);
        }
        return projection.toMap(x, 0, z);
    }

    private void drawPoints(
            final GuiGraphicsExtractor graphics, final List<DrawnPoint> points, final double[] mouse) {
        // Icons draw first for all points, then labels in a second pass so they lie on top.
        final Font font = Minecraft.getInstance().font;
        labels.clear();
        for (final DrawnPoint drawn : points) {
            final double[] at = toScreen(drawn.shape().point);
            final MarkerShape shape = drawn.shape();
            icon(
                    graphics,
                    at,
                    0,
                    drawn.layer().personal()
                            ? () -> MapIcons.gem(graphics, shape.color)
                            : () -> graphics.blitSprite(
                                            RenderPipelines.GUI_TEXTURED, shape.banner(), 0, 0, 8, 8));
            // Tested after drawing, so a later point under the pointer replaces an earlier hover.
            if (hovers(at, mouse[0], mouse[1])) {
                hovered(drawn.layer(), drawn.marker(), drawn.shape());
            }
        }
        // The minimap draws no labels.
        if (minimap) {
            return;
        }
        // Labels get their own pass on top, skipping any that would overlap one already drawn.
        for (final DrawnPoint drawn : points) {
            final String label = drawn.marker().label();
            if (label == null || label.isEmpty()) {
                continue;
            }
            final double[] at = toScreen(drawn.shape().point);
            final int width = font.width(label);
            // The label box is 2 wider than the text and 10 tall, centred under the icon with its
            // top 5 below the point.
            final double[] corner = snapped(at[0] - width / 2 - 1.0, at[1] + 5);
            final double[] box = {corner[0], corner[1], corner[0] + width + 2, corner[1] + 10};
            // The first label drawn keeps its place; any later box within the gap of it is
            // skipped.
            if (labels.stream().anyMatch(other -> box[0] < other[2] + LABEL_GAP
                    && other[0] < box[2] + LABEL_GAP
                    && box[1] < other[3] + LABEL_GAP
                    && other[1] < box[3] + LABEL_GAP)) {
                continue;
            }
            labels.add(box);
            final Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate((float) corner[0], (float) corner[1]);
            // Integer.MIN_VALUE is 0x80000000, a half-transparent black backing.
            graphics.fill(0, 0, width + 2, 10, Integer.MIN_VALUE);
            graphics.text(font, label, 1, 1, 0xFFFFFFFF, false);
            pose.popMatrix();
        }
    }

    private void drawTarget(
            final GuiGraphicsExtractor graphics,
            final WebMap map,
            final Projection projection,
            final int x0,
            final int y0,
            final int x1,
            final int y1) {
        final Navigation.Target target = TaerraClient.navigation().target();
        // Nothing is drawn without a target position in the current world.
        final double[] at = target == null || world == null ? null : target.in(world);
        if (at == null) {
            return;
        }
        final double[] point = toScreen(
                Double.isNaN(at[1]) ? ground(map, projection, at[0], at[2]) : projection.toMap(at[0], at[1], at[2]));
        final double[] shown = onScreen(point);
        final boolean inside = shown[0] >= x0 && shown[0] < x1 && shown[1] >= y0 && shown[1] < y1;
        // Outside the panel the target is hidden on the full map and pinned to the edge on the
        // minimap.
        if (!inside && !minimap) {
            return;
        }
        final TextureAtlasSprite sprite = MapIcons.decoration(inside ? "target_x" : "target_point");
        icon(graphics, inside ? point : offMap(shown, x0, y0, x1, y1), 0, () ->
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, 0, 0, 8, 8, target.color()));
    }

    private void drawPlayers(
            final GuiGraphicsExtractor graphics,
            final WebMap map,
            final Projection projection,
            final int x0,
            final int y0,
            final int x1,
            final int y1,
            final double[] mouse,
            final float partialTick) {
        if (!map.shown(Layer.PLAYERS)) {
            return;
        }
        final LocalPlayer self = Minecraft.getInstance().player;
        // An empty id when there is no local player, so no other player is skipped as self.
        final String selfId = self == null ? "" : self.getUUID().toString();
        final TextureAtlasSprite arrow = MapIcons.decoration("player");
        for (final Player player : map.players()) {
            // Other worlds are skipped, and the local player is drawn separately at the end.
            if (!player.world().equals(world) || player.uuid().equals(selfId)) {
                continue;
            }
            final double[] position = map.position(player);
            final double[] at = toScreen(projection.toMap(position[0], position[1], position[2]));
            // Hidden players get half alpha; all others are opaque in their own colour.
            final int color = (player.hidden() ? 0x80000000 : 0xFF000000) | Colors.argb(player.color());
            final double[] shown = onScreen(at);
            final boolean inside =
                    shown[0] >= x0 && shown[0] < x1 && shown[1] >= y0 && shown[1] < y1;
            if (inside) {
                final PlayerInfo info = player.anonymous() ? null : PlayerInfos.find(player.uuid());
                // A face is shown only at full zoom for players that are not anonymous and are
                // listed on the client; otherwise a rotated arrow.
                if (info != null && zoom >= maxZoom) {
                    icon(graphics, at, 0, () -> {
                        graphics.fill(-1, -1, 9, 9, 0xFF000000);
                        PlayerFaceExtractor.extractRenderState(graphics, info.getSkin(), 0, 0, 8);
                    });
                } else {
                    icon(graphics, at, projection.bearing(player.yaw()) + spin, () ->
                            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, arrow, 0, 0, 8, 8, color));
                }
                // The player tooltip is kept for later frames' overlap only in the sense that
                // later players in the list overwrite it.
                if (hovers(at, mouse[0], mouse[1])) {
                    final List<Component> lines = new ArrayList<>();
                    lines.add(player.displayName());
                    lines.add(player.coordinates().copy().withStyle(ChatFormatting.GRAY));
                    if (player.hidden()) {
                        lines.add(Component.translatable("taerra.map.hidden").withStyle(ChatFormatting.GRAY));
                    }
                    tooltip = lines;
                    // A player tooltip replaces any marker hover.
                    hover = null;
                }
                continue;
            }
            // Off-panel players get an edge pin only on the minimap.
            if (minimap) {
                final double[] pin = offMap(shown, x0, y0, x1, y1);
                final TextureAtlasSprite offMap = MapIcons.decoration("player_off_map");
                icon(graphics, pin, projection.bearing(player.yaw()) + spin, () ->
                        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, offMap, 0, 0, 8, 8, color));
            }
        }
        // The viewer's own arrow, drawn last.
        if (self != null && Dimensions.current().equals(world)) {
            // Position and view rotation are both interpolated, so the arrow moves smoothly
            // between ticks.
            final Vec3 position = self.getPosition(partialTick);
            icon(
                    graphics,
                    toScreen(projection.toMap(position.x, position.y, position.z)),
                    projection.bearing(self.getViewYRot(partialTick)) + spin,
                    () -> graphics.blitSprite(RenderPipelines.GUI_TEXTURED, arrow, 0, 0, 8, 8));
        }
    }

    /** A marker resolved for drawing, grouped with its shape. */
    private record DrawnPoint(Layer layer, Marker marker, MarkerShape shape) {}
}
