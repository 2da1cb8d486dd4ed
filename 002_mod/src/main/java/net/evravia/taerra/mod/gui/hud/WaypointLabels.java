/*
 * Draws floating labels in the world above the web map's point markers, as a Fabric level-render
 * submit callback. Each call walks the current dimension's marker layers and keeps the shown
 * waypoint layers and the markers in range. For each marker it builds a camera-facing pose and
 * submits a text line with the name and distance, then a larger icon above it. The map comes from
 * the session and can be absent, and the settings toggle can switch the labels off.
 */
package net.evravia.taerra.mod.gui.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.map.MapIcons;
import net.evravia.taerra.mod.session.MapSession;
import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.util.Dimensions;
import net.evravia.taerra.mod.util.Distances;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Layer;
import net.evravia.taerra.mod.web.model.Marker;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.objects.AtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class WaypointLabels implements LevelRenderEvents.CollectSubmits {

  // Map marker rendering.
  private static final float PIXEL = 0.025f;
  /**
   * Distances are in blocks: markers nearer than CLOSE are skipped, and beyond STEADY the scale
   * grows with distance.
   */
  private static final double CLOSE = 2.0;
  private static final double STEADY = 10.0;
  /**
   * The icon is drawn at twice the text's scale.
   */
  private static final float ICON = 2.0f;

  private final MapSession session;
  private final Settings settings;

  public WaypointLabels(final MapSession session, final Settings settings) {
    this.session = session;
    this.settings = settings;
  }

  @Override
  public void collectSubmits(final LevelRenderContext context) {
    final @Nullable WebMap map = session.map();
    if (!settings.waypointLabels() || map == null) {
      return;
    }
    final CameraRenderState camera = context.levelState().cameraRenderState;
    final double reach = camera.fogData.renderDistanceEnd;
    final Font font = Minecraft.getInstance().font;
    final PoseStack pose = context.poseStack();
    for (final Layer layer : map.markers(Dimensions.current())) {
      if (!layer.waypoints() || !map.shown(layer)) {
        continue;
      }
      for (final Marker marker : layer.markers()) {
        final @Nullable List<Double> at = marker.position();
        // Only point markers that have at least x, y and z are labeled.
        if (!marker.type().equals("point") || at == null || at.size() < 3) {
          continue;
        }
        // Anchors at the center of the marker's block and one block up, relative to the camera.
        // For example, (10.7, 64.2, -3.4) anchors at (10.5, 65.0, -3.5).
        final Vec3 offset = new Vec3(
          Math.floor(at.get(0)) + 0.5,
          Math.floor(at.get(1)) + 1.0,
          Math.floor(at.get(2)) + 0.5
        ).subtract(camera.pos);
        final double distance = offset.length();
        // The upper bound is the fog's render-distance end.
        if (distance < CLOSE || distance > reach) {
          continue;
        }
        // Up to STEADY blocks the scale stays at PIXEL, so the label grows on screen as it nears.
        // Past that, the scale rises in proportion to distance, which keeps its on-screen size
        // constant: 0.025 at 5 blocks, 0.1 at 40 blocks.
        final float scale = (float) (PIXEL * Math.max(distance, STEADY) / STEADY);
        pose.pushPose();
        pose.translate(offset);
        // The camera orientation turns the label to face the viewer, and the negative y scale
        // flips it because text y grows downward.
        pose.rotate(camera.orientation);
        pose.scale(scale, -scale, scale);
        submit(context, pose, font, text(marker, distance), -font.lineHeight, true);
        pose.scale(ICON, ICON, ICON);
        // In the doubled icon space this y puts the icon's bottom 2 text units above the text's
        // top. With a line height of 9, the icon spans -29 to -11 in text units, and the text
        // spans -9 to 0.
        submit(context, pose, font, icon(layer, marker),
          -(font.lineHeight + 2) / ICON - font.lineHeight, false);
        pose.popPose();
      }
    }
  }

  // Submits the component horizontally centered at the given height, at full brightness.
  private static void submit(final LevelRenderContext context, final PoseStack pose,
    final Font font, final Component component, final float y, final boolean shadow) {
    // Subtracting half the measured width from x centers the text on the pose origin.
    final FormattedCharSequence text = component.getVisualOrderText();
    context.submitNodeCollector().submitText(pose, -font.width(text) / 2.0f, y, text, shadow,
      Font.DisplayMode.NORMAL, 15728880, 0xFFFFFFFF, 0, 0);
  }

  // Personal layers get a diamond in the marker's color, others a banner sprite.
  private static Component icon(final Layer layer, final Marker marker) {
    if (layer.personal()) {
      // Masking with 0xFFFFFF keeps only the RGB channels of the marker's color.
      return Component.literal("◆").withColor(Colors.argb(marker.color()) & 0xFFFFFF);
    }
    // The sprite name in the map decorations atlas comes from MapIcons for the marker's color.
    return Component.object(new AtlasSprite(AtlasIds.MAP_DECORATIONS, Identifier
      .withDefaultNamespace(MapIcons.bannerName(Colors.argb(marker.color())))));
  }

  // The label and distance. Markers without a label are named by their ID.
  private static Component text(final Marker marker, final double distance) {
    return Component
      .literal((marker.label() == null ? marker.id() : marker.label()) + " ")
      .append(Component.literal(Distances.format(distance)).withStyle(ChatFormatting.GRAY));
  }
}
