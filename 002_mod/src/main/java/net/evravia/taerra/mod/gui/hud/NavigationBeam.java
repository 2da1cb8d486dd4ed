package net.evravia.taerra.mod.gui.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import net.evravia.taerra.mod.navigation.Navigation;
import net.evravia.taerra.mod.util.Dimensions;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the navigation target as a beacon beam. A target farther away than the fog's start is drawn in its direction
 * at that distance, widened so it stays visible.
 */
public final class NavigationBeam implements LevelRenderEvents.CollectSubmits {

	/** The fraction of the fog's start distance the beam is pulled in to at most. */
	private static final float FOG_MARGIN = 0.8F;

	/** The distance in blocks beyond which the beam is widened to keep its apparent thickness. */
	private static final float BEAM_SCALE_DISTANCE = 96;

	/** The length of the beam's animation cycle, in ticks. */
	private static final int ANIMATION_TICKS = 40;

	private final Navigation navigation;

	public NavigationBeam(final Navigation navigation) {
		this.navigation = navigation;
	}

	@Override
	public void collectSubmits(final LevelRenderContext context) {
		Navigation.@Nullable Target target = navigation.target();
		@Nullable ClientLevel level = Minecraft.getInstance().level;
		// The target's position in the current dimension, or null when it has none here
		double @Nullable [] at = target == null ? null : target.in(Dimensions.current());
		// Nothing is drawn without a target, without a position for it in this dimension, or
		// without a level.
		if (at == null || level == null) {
			return;
		}
		@NotNull CameraRenderState camera = context.levelState().cameraRenderState;
		@NotNull Vec3 eye = camera.pos;
		double dx = at[0] - eye.x;
		double dz = at[2] - eye.z;
		// Pulled in short of the fog's start, so the beam stays visible when the target is farther away
		double distance = Math.hypot(dx, dz);
		double reach = camera.fogData.renderDistanceStart * FOG_MARGIN;
		// The distance > 0 check avoids a division by zero. Scaling dx and dz together keeps the
		// direction: at 400 blocks with a reach of 160, both shrink to 0.4.
		if (distance > reach && distance > 0) {
			dx *= reach / distance;
			dz *= reach / distance;
		}
		// Without a known height the beam rises from the bottom of the world
		double bottom = Double.isNaN(at[1]) ? level.getMinY() : Math.floor(at[1]);
		float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		PoseStack pose = context.poseStack();
		pose.pushPose();
		// Offset by half a block so the beam is centred on the target
		pose.translate(dx - 0.5, bottom - eye.y, dz - 0.5);
		// Widened with distance so the beam keeps its apparent thickness far away
		float scale = (float) Math.max(1, Math.min(distance, reach) / BEAM_SCALE_DISTANCE);
		// Wrapping the game time keeps the float small, so the added partialTick is not lost to
		// rounding on long-running worlds.
		BeaconRenderer.submitBeaconBeam(pose, context.submitNodeCollector(), BeaconRenderer.BEAM_LOCATION, 1,
				Math.floorMod(level.getGameTime(), ANIMATION_TICKS) + partialTick, 0, 2048,
				target.color(), 0.2F * scale, 0.25F * scale);
		pose.popPose();
	}

}
