package net.evravia.taerra.mod.gui.hud;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.evravia.taerra.mod.config.MinimapInfo;
import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.gui.widget.CompassButton;
import net.evravia.taerra.mod.map.MapView;
import net.evravia.taerra.mod.map.MapViewImpl;
import net.evravia.taerra.mod.map.Projection;
import net.evravia.taerra.mod.session.MapSession;
import net.evravia.taerra.mod.util.Dimensions;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.MapConfig;
import net.evravia.taerra.mod.web.model.World;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The minimap in a top corner of the screen: a square of the rendered map around the player with a compass needle,
 * over a widget frame, with the configured information lines underneath.
 */
public final class Minimap implements HudElement {

	/** The frame sprite behind the minimap, the inventory's effect background reused as a generic widget frame. */
	private static final Identifier FRAME = Identifier.withDefaultNamespace("container/inventory/effect_background");

	/** The distance from the screen edge to the frame. */
	private static final int MARGIN = 4;

	/** The border inset from the frame to the map inside it. */
	private static final int INSET = 3;

	/** The space between the frame and the information lines. */
	private static final int GAP = 3;

	/** The space between two information lines. */
	private static final int LINE = 10;

	/** The gap between the information block and the text's backdrop. */
	private static final int PADDING = 2;

	/** The needle's distance from the map's right edge. */
	private static final int NEEDLE_INSET = 9;

	/** The session providing the web map. */
	private final MapSession session;

	/** The settings the minimap follows. */
	private final @NotNull Settings settings;

	/** The view the minimap renders from. */
	private final @NotNull MapView view;

	/**
	 * The view starts at the configured zoom; each frame then eases it toward the setting again,
	 * so later changes are followed.
	 */
	public Minimap(final MapSession session, final @NotNull Settings settings) {
		this.session = session;
		this.settings = settings;
		view = new MapViewImpl(settings, settings.minimapZoom(), true);
	}

	/** The closest zoom level the minimap may use for the map, between 0 and 6; 6 when the map has no config. */
	public static int closestZoom(final @Nullable WebMap map) {
		@Nullable MapConfig config = map == null ? null : map.config();
		if (config == null) {
			return 6;
		}
		// Floors the projection's fractional zoom before clamping, so 4.7 gives 4 and anything
		// below zero gives 0.
		return Math.clamp(
				(long) Math.floor(Projection.closestZoom(config, false, Minecraft.getInstance().getWindow().getGuiScale())),
				0, 6);
	}

	/** The farthest zoom level the minimap may use in the current dimension, at most the closest one. */
	public static int farthestZoom(final @Nullable WebMap map) {
		@Nullable MapConfig config = map == null ? null : map.config();
		@Nullable World world = map == null ? null : map.world(Dimensions.current());
		if (config == null || world == null) {
			return 0;
		}
		// One level beyond the world's smallest zoom, but never closer than closestZoom. A minZoom
		// of 3 gives 2, or 1 when the closest zoom is 1.
		return Math.clamp(world.minZoom(config, false, 0) - 1, 0, closestZoom(map));
	}

	public @NotNull HudElement below(final @NotNull HudElement effects) {
		return (graphics, deltaTracker) -> {
			// On the right the minimap takes the status effects' place, so they move below it and its information lines
			int shift = shown() && !settings.minimapLeft() ? MARGIN + settings.minimapSize() + 2 * INSET + infoHeight() : 0;
			graphics.pose().pushMatrix();
			graphics.pose().translate(0, shift);
			effects.extractRenderState(graphics, deltaTracker);
			graphics.pose().popMatrix();
		};
	}

	/** The lines the HUD is currently showing, in order. */
	private @NotNull List<Component> lines() {
		@NotNull Minecraft minecraft = Minecraft.getInstance();
		@Nullable ClientLevel level = minecraft.level;
		@Nullable LocalPlayer player = minecraft.player;
		@NotNull List<Component> lines = new ArrayList<>();
		if (level == null || player == null) {
			return lines;
		}
		for (@NotNull MinimapInfo info : MinimapInfo.values()) {
			// Disabled sources are skipped, and enabled ones that return null do not apply here,
			// so the list may be shorter than the enabled set.
			@Nullable Component line = settings.minimapInfo(info) ? text(info, minecraft, level, player) : null;
			if (line != null) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** How far the information lines reach below the frame, in gui pixels. */
	private int infoHeight() {
		int lines = lines().size();
		// The last line needs no spacing below it, hence the minus one. The height is rounded up
		// after scaling. Three lines at gui scale 3 with small info give ceil(29 * 2/3) = 20, plus
		// GAP = 23.
		return lines == 0 ? 0 : GAP + (int) Math.ceil((lines * LINE - 1) * infoScale());
	}

	/** The info lines' scale: one gui scale step smaller than the client's own when small info is on. */
	private float infoScale() {
		int gui = Minecraft.getInstance().getWindow().getGuiScale();
		// At gui scale 1 there is no smaller step, so the scale stays 1. Scale 3 gives 2/3.
		return settings.smallInfo() && gui > 1 ? (float) (gui - 1) / gui : 1;
	}

	/**
	 * Has a side effect: it points the view at the current dimension. extractRenderState relies on
	 * this happening before centerOn.
	 */
	private boolean shown() {
		@NotNull Minecraft minecraft = Minecraft.getInstance();
		@Nullable WebMap map = session.map();
		if (!settings.minimap() || map == null || minecraft.player == null || map.config() == null
				|| minecraft.debugEntries.isOverlayVisible()) {
			return false;
		}
		// The minimap follows the player's current dimension and shows only worlds the map knows
		view.setWorld(Dimensions.current());
		return map.world(view.world()) != null;
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
		@NotNull Minecraft minecraft = Minecraft.getInstance();
		@Nullable WebMap map = session.map();
		@Nullable LocalPlayer player = minecraft.player;
		// shown() must be called here, after the null checks, because it updates the view's world
		// before centring.
		if (map == null || player == null || !shown()) {
			return;
		}
		float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
		@NotNull Vec3 position = player.getPosition(partialTick);
		view.centerOn(map.config(), position.x, position.y, position.z);
		view.zoomToward(settings.minimapZoom());
		// Negative of the player's bearing, so the map turns against the player's heading and the
		// facing direction stays up.
		view.setSpin(settings.minimapRotates() ? -Projection.topDown(map.config()).bearing(player.getViewYRot(partialTick)) : 0);

		int top = MARGIN;
		int size = settings.minimapSize() + 2 * INSET;
		int left = settings.minimapLeft() ? MARGIN : graphics.guiWidth() - MARGIN - size;
		int right = left + size;
		int bottom = top + size;
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FRAME, left, top, size, size);
		view.draw(graphics, map, left + INSET, top + INSET, right - INSET, bottom - INSET, -1, -1, partialTick);
		// Minecraft yaw 180 faces north. Adding the view's spin keeps the needle on north when the
		// map rotates.
		CompassButton.drawNeedle(graphics, right - INSET - NEEDLE_INSET, 16,
				Projection.topDown(map.config()).bearing(180) + view.spin());
		drawInfo(graphics, minecraft, (left + right) / 2, bottom + GAP);
	}

	/**
	 * The information lines, centred under the frame, over a backdrop in the client's text background colour where one
	 * is set.
	 */
	private void drawInfo(final @NotNull GuiGraphicsExtractor graphics, final @NotNull Minecraft minecraft, final int center, final int top) {
		@NotNull List<Component> lines = lines();
		if (lines.isEmpty()) {
			return;
		}
		@NotNull Font font = minecraft.font;
		float scale = infoScale();
		// Measured in scaled units, because the lines are drawn after the pose is scaled.
		int screen = (int) (graphics.guiWidth() / scale);
		int width = lines.stream().mapToInt(font::width).max().orElse(0);
		// Rounded up, so an odd width is still fully covered by the backdrop.
		int half = (width + 1) / 2;
		// Clamped to the scaled screen, so a line wider than the frame is never drawn off the screen's edge
		int x = Math.max(PADDING + half, Math.min(screen - PADDING - half, Math.round(center / scale)));
		graphics.pose().pushMatrix();
		// Translated before scaling, so top stays in unscaled gui pixels while the line offsets
		// are scaled.
		graphics.pose().translate(0, top);
		graphics.pose().scale(scale, scale);
		int backdrop = minecraft.options.getBackgroundColor(0);
		// A colour of 0 means no backdrop, so nothing is filled.
		if (backdrop != 0) {
			graphics.fill(x - half - PADDING, -PADDING, x + half + PADDING, lines.size() * LINE - 1 + PADDING, backdrop);
		}
		for (int i = 0; i < lines.size(); i++) {
			graphics.centeredText(font, lines.get(i), x, i * LINE, 0xFFFFFFFF);
		}
		graphics.pose().popMatrix();
	}

	/**
	 * The line an information source shows, or {@code null} when it does not apply here, such as the nether conversion
	 * outside the overworld and the nether.
	 */
	private static @Nullable Component text(final @NotNull MinimapInfo info, final @NotNull Minecraft minecraft, final @NotNull ClientLevel level,
			final @NotNull LocalPlayer player) {
		@NotNull BlockPos at = player.blockPosition();
		return switch (info) {
			case COORDINATES -> Component.literal("%d %d %d".formatted(at.getX(), at.getY(), at.getZ()));
			// Subtracting 180 makes north (yaw 180) sector 0. floorMod folds negative and
			// unbounded yaw into eight 45° sectors. Yaw 90 gives round(-2) → 6.
			case FACING -> Component.translatable("taerra.minimap.facing." + Math.floorMod(Math.round((player.getYRot() - 180) / 45), 8));
			case BIOME -> biome(level.getBiome(at));
			case NETHER -> {
				if (level.dimension() == Level.OVERWORLD) {
					// floorDiv rounds toward negative infinity, so x = -17 maps to -3, matching
					// the nether block the portal math uses; plain division would give -2.
					yield Component.translatable("taerra.minimap.nether", Math.floorDiv(at.getX(), 8), Math.floorDiv(at.getZ(), 8));
				}
				yield level.dimension() == Level.NETHER ? Component.translatable("taerra.minimap.overworld", at.getX() * 8, at.getZ() * 8) : null;
			}
			case FPS -> Component.translatable("taerra.minimap.fps", minecraft.getFps());
			case LIGHT -> Component.translatable("taerra.minimap.light", level.getBrightness(LightLayer.BLOCK, at));
			case CHUNK -> Component.translatable("taerra.minimap.chunk", SectionPos.blockToSectionCoord(at.getX()),
					SectionPos.blockToSectionCoord(at.getZ()));
			case TIME -> day(level).map(ticks -> {
				// Minecraft's clock: tick zero is six in the morning
				long time = ticks.getCurrentTicks(level.clockManager()) + 6000;
				return Component.literal("%d:%02d".formatted((time / 1000) % 24, (time % 1000) * 60 / 1000));
			}).orElse(null);
			case DAY -> day(level).map(ticks -> Component.translatable("taerra.minimap.day", ticks.getPeriodCount(level.clockManager())))
					.orElse(null);
			// The local clock of the machine running the client, not game time.
			case REAL_TIME -> Component.translatable("taerra.minimap.real_time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
			case WEATHER -> weather(level, at);
		};
	}

	/**
	 * The weather where the player stands: "Clear" when it is not raining or the biome has no precipitation, thunder
	 * before the rest, else snow or rain depending on whether it is cold enough to snow there. {@code null} in a
	 * dimension without a sky.
	 */
	private static @Nullable Component weather(final @NotNull ClientLevel level, final @NotNull BlockPos at) {
		if (!level.dimensionType().hasSkyLight()) {
			return null;
		}
		@NotNull Biome biome = level.getBiome(at).value();
		// This check comes first, so a thunderstorm over a biome without precipitation still reads
		// as clear.
		if (!level.isRaining() || !biome.hasPrecipitation()) {
			return Component.translatable("taerra.minimap.weather.clear");
		}
		if (level.isThundering()) {
			return Component.translatable("taerra.minimap.weather.thunder");
		}
		return Component.translatable(biome.coldEnoughToSnow(at, level.getSeaLevel()) ? "taerra.minimap.weather.snow" : "taerra.minimap.weather.rain");
	}

	/** The overworld day timeline, if the registry has one. */
	private static @NotNull Optional<Timeline> day(final @NotNull ClientLevel level) {
		// When the timeline is absent, the TIME and DAY lines are left out.
		return level.registryAccess().get(Timelines.OVERWORLD_DAY).map(Holder::value);
	}

	/** The biome's display name, prettified from its id where no localisation provides one. */
	private static @NotNull Component biome(final @NotNull Holder<Biome> biome) {
		return biome.unwrapKey().map(key -> {
			@NotNull Identifier id = key.identifier();
			// Only the segment after the last slash is used, so nested ids name just their final
			// part.
			@NotNull String path = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
			// Empty pieces from doubled underscores are dropped. "cherry_grove" becomes "Cherry
			// Grove".
			String fallback = Arrays.stream(path.split("_"))
					.filter(word -> !word.isEmpty())
					.map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
					.collect(Collectors.joining(" "));
			return Component.translatableWithFallback(Util.makeDescriptionId("biome", id), fallback);
		}).orElseGet(Component::empty);
	}
}
