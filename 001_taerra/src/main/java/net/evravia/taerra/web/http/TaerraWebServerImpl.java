/*
 * Builds a Javalin server on each start from one fixed list of route groups, the classpath console
 * behind StaticEtagFilter, a CORS rule and the /ws endpoint, then schedules two repeating tasks.
 * The asynchronous task pushes render progress and marker changes every 20 ticks; the
 * server-thread task publishes the world list and the skies every 20 ticks from the first tick on.
 * The synchronized start, stop and restart share the app and task fields, and stop clears each
 * one. WorldList, SkyList and the route groups are built once in the constructor and reused by
 * every restart.
 */
package net.evravia.taerra.web.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;
import io.javalin.plugin.bundled.CorsPluginConfig;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.evravia.taerra.chat.RenderFeedback;
import net.evravia.taerra.config.ConfigEditor;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.marker.MarkerRegistryInternal;
import net.evravia.taerra.rendering.RenderService;
import net.evravia.taerra.rendering.pipeline.TileGeneratorService;
import net.evravia.taerra.storage.TileStorage;
import net.evravia.taerra.waypoint.PersonalWaypoints;
import net.evravia.taerra.waypoint.WaypointEditor;
import net.evravia.taerra.waypoint.Waypoints;
import net.evravia.taerra.web.auth.ModHandshake;
import net.evravia.taerra.web.auth.WebSessions;
import net.evravia.taerra.web.http.route.AccountRoutes;
import net.evravia.taerra.web.http.route.ActionRoutes;
import net.evravia.taerra.web.http.route.MapRoutes;
import net.evravia.taerra.web.http.route.NavigationRoutes;
import net.evravia.taerra.web.http.route.Routes;
import net.evravia.taerra.web.http.route.SettingsRoutes;
import net.evravia.taerra.web.http.route.WaypointRoutes;
import net.evravia.taerra.web.player.PlayerAvatars;
import net.evravia.taerra.web.player.PlayerPositionBroadcaster;
import net.evravia.taerra.web.socket.MapWebSocketHandler;
import net.evravia.taerra.web.socket.MapWebSocketHandlerImpl;
import net.evravia.taerra.web.stats.RenderStatsPayloadSerializer;
import net.evravia.taerra.world.Teleports;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TaerraWebServerImpl implements TaerraWebServer {
	
	/** Outgoing frames each web socket may queue before further writes fail. */
	private static final int MAX_QUEUED_FRAMES = 64;
	
	private final @NotNull Plugin plugin;
	private final @NotNull TaerraConfig taerraConfig;
	private final @NotNull WebSettings web;
	private final @NotNull MapWebSocketHandler wsHandler;
	private final @NotNull TileGeneratorService generatorService;
	private final @NotNull MarkerRegistryInternal markers;
	private final @NotNull WorldList worldList;
	private final @NotNull SkyList skyList;
	/**
	 * Registered into the config of each new Javalin instance on every start, so any state these
	 * groups hold carries over across restarts.
	 */
	private final @NotNull List<Routes> routes;
	
	private final @NotNull ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Set right after Javalin.create and before app.start, so when listening fails the instance is
	 * still kept and a later stop shuts it down.
	 */
	private @Nullable Javalin app;
	/**
	 * Both task fields are null whenever nothing is scheduled, which is what stop checks for.
	 */
	private @Nullable BukkitTask progressTask;
	private @Nullable BukkitTask worldsTask;
	
	public TaerraWebServerImpl(
			final @NotNull Plugin plugin, final @NotNull TaerraConfig taerraConfig,
			final @NotNull WebSettings web, final @NotNull TileStorage tileStorage,
			final @NotNull MapWebSocketHandler wsHandler, final @NotNull TileGeneratorService generatorService,
			final @NotNull MarkerRegistryInternal markers, final @NotNull PlayerPositionBroadcaster players,
			final @NotNull WebSessions sessions, final @NotNull ModHandshake modHandshake,
			final @NotNull Waypoints waypoints, final @NotNull PersonalWaypoints personalWaypoints,
			final @NotNull RenderService renders, final @NotNull RenderFeedback renderFeedback,
			final @NotNull Teleports teleports, final @NotNull WaypointEditor waypointEditor,
			final @NotNull ConfigEditor configEditor
	) {
		this.plugin = plugin;
		this.taerraConfig = taerraConfig;
		this.web = web;
		this.wsHandler = wsHandler;
		this.generatorService = generatorService;
		this.markers = markers;
		// One Requests and one PlayerAvatars are shared by the route groups that take them, so
		// they resolve sessions and avatars the same way.
		final @NotNull Requests requests = new Requests(sessions, taerraConfig);
		final @NotNull PlayerAvatars avatars = new PlayerAvatars();
		this.worldList = new WorldList(plugin, taerraConfig, generatorService, wsHandler);
		this.skyList = new SkyList(plugin, taerraConfig, wsHandler);
		this.routes = List.of(
				new MapRoutes(plugin, requests, taerraConfig, web, tileStorage, markers, players, avatars, this.worldList, this.skyList),
				new AccountRoutes(plugin, requests, sessions, web, avatars),
				new WaypointRoutes(plugin, requests, taerraConfig, waypoints, personalWaypoints, waypointEditor),
				new NavigationRoutes(requests, taerraConfig, wsHandler),
				new ActionRoutes(plugin, requests, taerraConfig, modHandshake, teleports, renders, renderFeedback),
				new SettingsRoutes(requests, configEditor, wsHandler)
		);
	}
	
	
	@Override
	public synchronized void start() {
		// The context class loader is switched to the plugin's loader for the duration of the
		// setup and is restored in finally, even when startup fails.
		final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(this.plugin.getClass().getClassLoader());
		try {
			final @NotNull Javalin app = Javalin.create(config -> {
				config.jetty.modifyServletContextHandler(handler -> {
					handler.setClassLoader(this.plugin.getClass().getClassLoader());
					handler.addFilter(
							new StaticEtagFilter(this.plugin.getClass().getClassLoader()),
							"/*", EnumSet.of(DispatcherType.REQUEST));
				});
				// A socket that already has 64 frames queued fails its further writes instead of
				// buffering without limit.
				config.jetty.modifyWebSocketServletFactory(
						factory -> factory.setMaxOutgoingFrames(MAX_QUEUED_FRAMES));
				config.staticFiles.add(staticFiles -> {
					staticFiles.directory = "web";
					staticFiles.location = Location.CLASSPATH;
					// Revalidate all assets every time; StaticEtagFilter answers with a 304
					// while the file's hash still matches.
					staticFiles.headers = java.util.Map.of("Cache-Control", "no-cache");
				});
				// The rule accepts requests from any host.
				config.bundledPlugins.enableCors(cors -> cors.addRule(CorsPluginConfig.CorsRule::anyHost));
				this.routes.forEach(group -> group.register(config.routes));
				config.routes.ws("/ws", this.wsHandler::configure);
			});
			this.app = app;
			// Only a warning: startup goes on with the rejected name ignored.
			if (this.web.nameRejected()) {
				this.plugin.getLogger().warning("Ignoring web.name: names are up to 32 letters, digits, spaces and - _ . , : ' & ( ) # ! ? +");
			}
			final @NotNull String host = this.web.host();
			final int port = this.web.port();
			// If this throws, the catch logs it at SEVERE and neither task below is scheduled.
			app.start(host, port);
			// Runs off the server thread, first after 20 ticks and then every 20 ticks.
			this.progressTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this.plugin, () -> {
				this.publishProgress();
				this.publishMarkerChanges();
			}, 20L, 20L);
			// Runs on the server thread, where SkyList.publish reads each level's timelines,
			// clocks, game rules and weather.
			this.worldsTask = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
				this.worldList.publish();
				this.skyList.publish();
			}, 0L, 20L);
			this.plugin.getLogger().info("Web server listening on " + host + ":" + port);
			// Always names localhost, whatever host was bound above.
			this.plugin.getLogger().info("Open the map at http://localhost:" + port);
		} catch (final Exception e) {
			this.plugin.getLogger().log(Level.SEVERE, "Failed to start the web server: " + e.getMessage(), e);
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}
	
	@Override
	public synchronized void stop() {
		// Each field is nulled after cancelling, so a second stop, or a stop after a failed start,
		// does nothing more.
		if (this.progressTask != null) {
			this.progressTask.cancel();
			this.progressTask = null;
		}
		if (this.worldsTask != null) {
			this.worldsTask.cancel();
			this.worldsTask = null;
		}
		if (this.app != null) {
			this.app.stop();
			this.app = null;
			this.plugin.getLogger().info("Web server stopped");
		}
	}
	
	@Override
	public synchronized void restart() {
		this.stop();
		this.start();
	}
	
	@Override
	public void refreshMarkers() {
		for (final @NotNull String world : this.taerraConfig.enabledWorlds()) {
			this.wsHandler.broadcastToWorld(world, MapWebSocketHandlerImpl.markersMessage(world));
		}
	}
	
	private void publishProgress() {
		try {
			final @NotNull Map<String, Object> progress =
					RenderStatsPayloadSerializer.progress(this.generatorService.statusSnapshot());
			// Two payloads are sent: the full one, and a copy without the render entry. With a
			// render entry of {world: "w", ...}, "w" is passed as the render's world; when the
			// entry is missing or not a map, null is passed.
			final @NotNull Map<String, Object> withoutWorld = new LinkedHashMap<>(progress);
			withoutWorld.remove("render");
			this.wsHandler.publishProgress(
					progress.get("render") instanceof final @NotNull Map<?, ?> render ? (String) render.get("world") : null,
					this.mapper.writeValueAsString(progress),
					this.mapper.writeValueAsString(withoutWorld));
		} catch (final JsonProcessingException e) {
			this.plugin.getLogger().log(Level.WARNING, "Failed to serialize render progress", e);
		}
	}
	
	private void publishMarkerChanges() {
		// Each drained world gets one markers message, built once. A viewer receives it only when
		// it may see at least one of that world's changed layers; for the others the function
		// yields null.
		this.markers.drainChangedLayers().forEach((world, layers) -> {
			final @NotNull String message = MapWebSocketHandlerImpl.markersMessage(world.asString());
			this.wsHandler.broadcastToWorld(world.asString(), viewer ->
					layers.stream().anyMatch(layer -> viewer.canSeeLayer(this.taerraConfig, layer)) ? message : null);
		});
		// Players whose markers changed are drained separately and refreshed one by one through
		// the socket handler.
		this.markers.drainChangedPlayers().forEach(this.wsHandler::refreshMarkers);
	}
	
}
