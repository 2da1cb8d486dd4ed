package net.evravia.taerra.mod.map;

import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.MapConfig;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.Nullable;

/**
 * The operations code outside the map view needs of it. Sealed to its one implementation.
 */
public sealed interface MapView permits MapViewImpl {
    /** The map it is showing. */
    @Nullable String world();

    /** Shows another map. */
    void setWorld(@Nullable String world);

    /**
     * Whether the map is drawn isometrically; it is set only together with the rotation, through
     * setView.
     */
    boolean isometric();

    int rotation();

    /** The facing the map is drawn at. */
    double spin();

    /** Sets the facing the map is drawn at. */
    void setSpin(double spin);

    /** The current view of the given map. */
    Projection projection(MapConfig config);

    void centerOn(MapConfig config, double x, double y, double z);

    /**
     * Sets the projection mode and rotation in one call, so isometric() and rotation() change as a
     * pair.
     */
    void setView(MapConfig config, boolean isometric, int rotation);

    void pan(double screenDx, double screenDy);

    void glide(double screenDx, double screenDy);

    void stop();

    void zoomAt(double steps, double screenX, double screenY);

    void zoomToward(double target);

    /** The zoom the map is ending up at. */
    long targetZoom();

    /** The place under this screen position, if any. */
    @Nullable Place placeAt(WebMap context, double mouseX, double mouseY);

    /** The marker under the cursor, if any. */
    @Nullable MarkerHover hover();

    /** Selects a drawing, or none. */
    void select(@Nullable Drawing selected);

    /** The path point under this screen position. */
    int pathPointAt(double mouseX, double mouseY);

    /** The path segment under this screen position. */
    int pathSegmentAt(double mouseX, double mouseY);

    /** Draws the map for one frame. */
    void draw(GuiGraphicsExtractor graphics, WebMap context, int mapLeft, int mapTop, int mapRight, int mapBottom, int mouseX, int mouseY, float partialTick);
}
