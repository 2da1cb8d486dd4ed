package net.evravia.taerra.web.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.socket.MapWebSocketHandler;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Minecraft sky of each enabled world, broadcast to the map viewers that may see
 * the world whenever it changes, so they can darken their view along with the light
 * of the world.
 */
public final class SkyList {
	
	// The ticks within a vanilla day at which sunset, night and sunrise begin, and the
	// length of that day.
	private static final int SUNSET = 12000;
	private static final int NIGHT = 13000;
	private static final int SUNRISE = 23000;
	private static final int DAY_TICKS = 24000;
	
	private final @NotNull Plugin plugin;
	private final @NotNull TaerraConfig taerraConfig;
	private final @NotNull MapWebSocketHandler wsHandler;
	
	private final @NotNull ObjectMapper mapper = new ObjectMapper();
	
	/** The per-world sky entries broadcast last, so an unchanged sky is not broadcast again. */
	private volatile @NotNull Map<String, String> published = Map.of();
	
	public SkyList(
			final @NotNull Plugin plugin, final @NotNull TaerraConfig taerraConfig,
			final @NotNull MapWebSocketHandler wsHandler
	) {
		this.plugin = plugin;
		this.taerraConfig = taerraConfig;
		this.wsHandler = wsHandler;
	}
	
	/**
	 * The phase of the time of day for the map: the phase name, the fraction in it
	 * between 0 and 1, and the time of day in ticks.
	 */
	static @NotNull Map<String, Object> phase(final long ticks) {
		// Expects a time within one day, 0 to 23999. The branches test the latest phase start
		// first.
		final int time = (int) ticks;
		final @NotNull String phase;
		final double progress;
		if (time >= SUNRISE) {
			phase = "sunrise";
			// Sunrise runs the last 1000 ticks, so 23500 gives a progress of 0.5.
			progress = (time - SUNRISE) / (double) (DAY_TICKS - SUNRISE);
		} else if (time >= NIGHT) {
			phase = "night";
			// The night length works out to 24000 - 1000 - 13000 = 10000 ticks, so 18000 gives
			// 0.5.
			progress = (time - NIGHT) / (double) (DAY_TICKS - (DAY_TICKS - SUNRISE) - NIGHT);
		} else if (time >= SUNSET) {
			phase = "sunset";
			progress = (time - SUNSET) / (double) (NIGHT - SUNSET);
		} else {
			phase = "day";
			progress = time / (double) SUNSET;
		}
		final @NotNull Map<String, Object> sky = new LinkedHashMap<>();
		sky.put("phase", phase);
		sky.put("progress", Math.round(progress * 100) / 100.0);
		sky.put("time", time);
		return sky;
	}
	
	/** @return the sky of the given world, or {@code null} for a world without a vanilla day */
	private static @Nullable Map<String, Object> sky(final @NotNull World world) {
		final @NotNull ServerLevel level = ((CraftWorld) world).getHandle();
		final @Nullable Holder<Timeline> day = level.dimensionType().timelines().stream()
				.filter(timeline -> timeline.is(Timelines.OVERWORLD_DAY)).findFirst().orElse(null);
		// The phase boundaries assume a 24000-tick day. Any other period, or no overworld day
		// timeline, gives no sky.
		if (day == null || day.value().periodTicks().orElse(0) != DAY_TICKS) {
			return null;
		}
		final @NotNull ClockInstance clock = level.clockManager().getInstance(day.value().clock());
		final @NotNull Map<String, Object> sky = phase(day.value().getCurrentTicks(level.clockManager()));
		sky.put("day", day.value().getPeriodCount(level.clockManager()));
		sky.put("advancing", level.getGameRules().get(GameRules.ADVANCE_TIME) && !clock.isPaused() && clock.rate() > 0.0f);
		sky.put("weather", level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear");
		return sky;
	}
	
	/**
	 * The sky data for some viewer: a JSON object of the published skies of every world
	 * it {@link Viewer#canSee}, keyed by world.
	 */
	public @NotNull String visibleTo(final @NotNull Viewer viewer) {
		final @NotNull StringJoiner skies = new StringJoiner(",", "{", "}");
		// The field is read once, so a concurrent publish cannot mix two snapshots into one reply.
		this.published.forEach((world, entry) -> {
			if (viewer.canSee(this.taerraConfig, world)) {
				skies.add(entry);
			}
		});
		return skies.toString();
	}
	
	/** Publishes the skies of all enabled worlds, skipping the broadcast while nothing changes. */
	public void publish() {
		final @NotNull Map<String, String> skies = new LinkedHashMap<>();
		try {
			for (final @NotNull World world : Bukkit.getWorlds()) {
				final @NotNull String name = WorldKeys.id(world);
				final @Nullable Map<String, Object> sky = this.taerraConfig.worldEnabled(name) ? sky(world) : null;
				if (sky != null) {
					// Entries are stored as finished name:sky JSON members, so each viewer's reply
					// is just a join. The name is serialized so that it gets escaped.
					skies.put(name, this.mapper.writeValueAsString(name) + ":" + this.mapper.writeValueAsString(sky));
				}
			}
		} catch (final JsonProcessingException e) {
			// One failing world drops the whole round and leaves published unchanged, so the next
			// call retries.
			this.plugin.getLogger().log(Level.WARNING, "Failed to serialize the sky", e);
			return;
		}
		// Map equality ignores order, so only a changed entry or a changed set of worlds triggers
		// a broadcast.
		if (skies.equals(this.published)) {
			return;
		}
		// The immutable copy is in place before broadcasting, because visibleTo builds each
		// viewer's message from this field.
		this.published = Map.copyOf(skies);
		this.wsHandler.broadcast(
				viewer -> "{\"type\":\"sky\",\"data\":" + this.visibleTo(viewer) + "}"
		);
	}
	
}
