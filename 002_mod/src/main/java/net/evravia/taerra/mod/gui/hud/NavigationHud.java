package net.evravia.taerra.mod.gui.hud;

import net.evravia.taerra.mod.map.MapIcons;
import net.evravia.taerra.mod.navigation.Navigation;
import net.evravia.taerra.mod.session.MapSession;
import net.evravia.taerra.mod.util.Dimensions;
import net.evravia.taerra.mod.util.Distances;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.World;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * The navigation pointer as a HUD element above the boss bars: an arrow turned toward the target, its label and the
 * distance to it.
 */
public final class NavigationHud {

	/** The label's top edge. */
	private static final int TOP = 6;

	/** How far the boss bars move down while the pointer is shown. */
	private static final int HEIGHT = 17;

	/** The arrow's sprite size. */
	private static final int ARROW = 8;

	/** The space between the arrow and the label. */
	private static final int GAP = 3;

	/** The label's horizontal padding within the backdrop. */
	private static final int PAD_X = 4;

	/** The label's vertical padding within the backdrop. */
	private static final int PAD_Y = 3;

	/** The backdrop's opacity. */
	private static final float OPACITY = 0.4F;

	private final MapSession session;

	private final Navigation navigation;

	public NavigationHud(final MapSession session, final Navigation navigation) {
		this.session = session;
		this.navigation = navigation;
	}

	public @NotNull HudElement above(final @NotNull HudElement bossBars) {
		return (graphics, deltaTracker) -> {
			// Drawn first, because whether the pointer was shown decides how far the boss bars
			// move.
			boolean shown = draw(graphics, deltaTracker);
			graphics.pose().pushMatrix();
			// The boss bars move below the pointer while it is shown
			graphics.pose().translate(0, shown ? HEIGHT : 0);
			bossBars.extractRenderState(graphics, deltaTracker);
			graphics.pose().popMatrix();
		};
	}

	private boolean draw(final @NotNull GuiGraphicsExtractor graphics, final @NotNull DeltaTracker deltaTracker) {
		Navigation.@Nullable Target target = navigation.target();
		@Nullable LocalPlayer self = Minecraft.getInstance().player;
		if (target == null || self == null) {
			return false;
		}
		@NotNull Font font = Minecraft.getInstance().font;
		@NotNull String here = Dimensions.current();
		double @Nullable [] at = target.in(here);
		@NotNull MutableComponent text = Component.literal(target.label());
		if (at == null) {
			// The target has no position in this dimension: no arrow, only the world it is in
			@Nullable WebMap map = session.map();
			@Nullable World world = map == null ? null : map.world(target.world());
			text.append(Component.translatable("taerra.navigation.elsewhere",
					world == null ? target.world() : world.displayName()).withStyle(ChatFormatting.GRAY));
			// Centred on the text alone, since this branch draws no arrow.
			int left = (graphics.guiWidth() - font.width(text)) / 2;
			backdrop(graphics, left, font.width(text));
			graphics.text(font, text, left, TOP, 0xFFFFFFFF, true);
			return true;
		}
		float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
		@NotNull Vec3 position = self.getPosition(partialTick);
		double dx = at[0] - position.x;
		double dz = at[2] - position.z;
		text.append(Component.literal("  " + Distances.format(Math.hypot(dx, dz))).withStyle(ChatFormatting.GRAY));
		// The target belongs to another world but has a position here, so reaching it needs a
		// portal.
		if (!target.world().equals(here)) {
			text.append(Component.literal(" ").append(Component.translatable("taerra.navigation.portal")).withStyle(ChatFormatting.DARK_GRAY));
		}
		// The target's bearing relative to where the player looks
		double turn = Math.toRadians(Math.toDegrees(Math.atan2(-dx, dz)) - self.getViewYRot(partialTick));
		int left = (graphics.guiWidth() - ARROW - GAP - font.width(text)) / 2;
		backdrop(graphics, left, ARROW + GAP + font.width(text));
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		// Rotated about the arrow's center
		pose.translate(left + ARROW / 2.0F, TOP + ARROW / 2.0F);
		pose.rotate((float) turn);
		pose.translate(-ARROW / 2.0F, -ARROW / 2.0F);
		// Tinted with the target's colour, like the beam.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, MapIcons.decoration("player"), 0, 0, ARROW, ARROW, target.color());
		pose.popMatrix();
		graphics.text(font, text, left + ARROW + GAP, TOP, 0xFFFFFFFF, true);
		return true;
	}

	/** A backdrop with cut corners behind the pointer, in the client's text background colour. */
	private static void backdrop(final @NotNull GuiGraphicsExtractor graphics, final int left, final int width) {
		int color = Minecraft.getInstance().options.getBackgroundColor(OPACITY);
		int x0 = left - PAD_X, x1 = left + width + PAD_X;
		graphics.fill(x0 + 1, TOP - PAD_Y, x1 - 1, TOP - PAD_Y + 1, color);
		graphics.fill(x0, TOP - PAD_Y + 1, x1, TOP + ARROW + PAD_Y - 1, color);
		graphics.fill(x0 + 1, TOP + ARROW + PAD_Y - 1, x1 - 1, TOP + ARROW + PAD_Y, color);
	}

}
