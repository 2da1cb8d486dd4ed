/*
 * Starts and stops the map plugin on a Paper server. onEnable first rejects a server whose
 * Minecraft version differs from the plugin's declared API version. It then builds the components
 * in dependency order, hands the same instances to every consumer, and starts them. Components
 * needed at shutdown are kept in nullable fields, and onDisable stops whichever of them were
 * assigned, in a fixed order. Any exception during enable is logged and the plugin disables
 * itself. Callbacks created before the web server exists reach it through onWebServer, which does
 * nothing until the field is set.
 */
package net.evravia.taerra.bootstrap;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.evravia.taerra.api.TaerraApi;
import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.chat.RenderFeedback;
import net.evravia.taerra.command.ConfigSubCommand;
import net.evravia.taerra.command.DevicesSubCommand;
import net.evravia.taerra.command.ImportSubCommand;
import net.evravia.taerra.command.LimitSubCommand;
import net.evravia.taerra.command.LoginSubCommand;
import net.evravia.taerra.command.LogoutSubCommand;
import net.evravia.taerra.command.ModSubCommand;
import net.evravia.taerra.command.RenderSubCommand;
import net.evravia.taerra.command.StatusSubCommand;
import net.evravia.taerra.command.TaerraCommands;
import net.evravia.taerra.command.WaypointSubCommand;
import net.evravia.taerra.config.ConfigEditor;
import net.evravia.taerra.config.LiveSettings;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.integration.ChunkyGeneration;
import net.evravia.taerra.limit.HiddenAreaMarkers;
import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.listener.JoinHint;
import net.evravia.taerra.listener.world.WorldChangeListener;
import net.evravia.taerra.marker.MarkerRegistryImpl;
import net.evravia.taerra.marker.MarkerRegistryInternal;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.rendering.RenderService;
import net.evravia.taerra.rendering.block.Fluids;
import net.evravia.taerra.rendering.color.BiomeTintMapperImpl;
import net.evravia.taerra.rendering.color.BlockDataStore;
import net.evravia.taerra.rendering.color.BlockDataStoreImpl;
import net.evravia.taerra.rendering.color.Colormaps;
import net.evravia.taerra.rendering.color.MapColorResolver;
import net.evravia.taerra.rendering.color.MapColorResolverImpl;
import net.evravia.taerra.rendering.iso.IsoTileRendererImpl;
import net.evravia.taerra.rendering.iso.IsoTileService;
import net.evravia.taerra.rendering.iso.IsoTileServiceImpl;
import net.evravia.taerra.rendering.pipeline.TileGeneratorService;
import net.evravia.taerra.rendering.pipeline.TileGeneratorServiceImpl;
import net.evravia.taerra.rendering.queue.ChangeBuffer;
import net.evravia.taerra.rendering.queue.ChangeBufferImpl;
import net.evravia.taerra.rendering.queue.RenderQueue;
import net.evravia.taerra.rendering.queue.RenderQueueImpl;
import net.evravia.taerra.rendering.queue.RenderQueueStoreImpl;
import net.evravia.taerra.rendering.queue.WorldChanges;
import net.evravia.taerra.rendering.sample.ChunkColumnsCache;
import net.evravia.taerra.rendering.sample.ChunkColumnsCacheImpl;
import net.evravia.taerra.rendering.topdown.TopDownTileRendererImpl;
import net.evravia.taerra.storage.MapImageExports;
import net.evravia.taerra.storage.TileCache;
import net.evravia.taerra.storage.TileCacheImpl;
import net.evravia.taerra.storage.TileStorage;
import net.evravia.taerra.storage.TileStorageImpl;
import net.evravia.taerra.util.Throwables;
import net.evravia.taerra.waypoint.DynmapImport;
import net.evravia.taerra.waypoint.PersonalWaypoints;
import net.evravia.taerra.waypoint.WaypointEditor;
import net.evravia.taerra.waypoint.Waypoints;
import net.evravia.taerra.waypoint.WaypointsImpl;
import net.evravia.taerra.web.auth.ModHandshake;
import net.evravia.taerra.web.auth.WebGrants;
import net.evravia.taerra.web.auth.WebSessions;
import net.evravia.taerra.web.http.TaerraWebServer;
import net.evravia.taerra.web.http.TaerraWebServerImpl;
import net.evravia.taerra.web.player.PlayerPositionBroadcaster;
import net.evravia.taerra.web.player.PlayerPositionBroadcasterImpl;
import net.evravia.taerra.web.socket.MapWebSocketHandler;
import net.evravia.taerra.web.socket.MapWebSocketHandlerImpl;
import net.evravia.taerra.web.socket.TileUpdateBroadcaster;
import net.evravia.taerra.web.socket.TileUpdateBroadcasterImpl;
import net.evravia.taerra.world.Teleports;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.Translator;

import org.bukkit.World;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin entry point: wires the render queue, tile pipeline and the HTTP/WebSocket serving layer.
 */
public final class Taerra extends JavaPlugin {

    /**
     * This value is both the initial delay and the period of the timer below, so the first save
     * happens one interval after enable rather than right away.
     */
    private static final long QUEUE_SAVE_INTERVAL_TICKS = 6000; // persist the queue every 5 min
    /**
     * This is the delay in ticks before an asynchronous web server restart requested by live
     * settings, about one second at the normal 20 ticks per second.
     */
    private static final long WEB_RESTART_DELAY = 20;

    /**
     * These fields exist only so that onDisable can reach the components. Each stays null until
     * onEnable gets to its assignment, so after a failed version check or a partial enable
     * onDisable skips the missing ones.
     */
    private @Nullable TileCache tileCache;
    private @Nullable RenderQueue renderQueue;
    private @Nullable TileGeneratorService generatorService;
    private @Nullable TaerraWebServer webServer;
    private @Nullable TileUpdateBroadcaster tileUpdateBroadcaster;
    private @Nullable PlayerPositionBroadcaster playerBroadcaster;
    private @Nullable ChangeBuffer changeBuffer;
    private @Nullable Translator translations;

    static String trimVersion(final String version) {
        return version.replaceFirst("(\\.0)+$", "");
    }

    @Override
    public void onEnable() {
        // This is the API version declared in the plugin metadata. A missing value fails the check
        // below, and after trimming the match must be exact, so a 1.21.1 server is rejected by a
        // build declaring 1.21.
        final var builtFor = this.getPluginMeta().getAPIVersion();
        if (builtFor == null || !trimVersion(this.getServer().getMinecraftVersion()).equals(trimVersion(builtFor))) {
            this.getLogger().severe("This build is for Minecraft " + builtFor + " but the server runs "
                    + this.getServer().getMinecraftVersion() + ", download the matching TAERRA build");
            // Returning here leaves every field null, so the onDisable that follows has nothing to
            // stop.
            this.getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Only the success path logs the elapsed time from this start point.
        final var enableStart = System.currentTimeMillis();
        try {
            Colormaps.load(this.getLogger());
            final var configuration = TaerraConfig.load(this);
            final var webSettings = new WebSettings(this);
            TaerraPermission.registerPermissions(this);
            configuration.registerPermissions(this);
            // Kept in a field so that onDisable can remove the same source from the global
            // translator.
            this.translations = Messages.registerTranslations();
            final BlockDataStore blockDataStore = new BlockDataStoreImpl(this.getLogger());
            final MapColorResolver colorResolver = new MapColorResolverImpl(
                    this.getLogger(), blockDataStore, new BiomeTintMapperImpl());
            final var worldLimits = new WorldLimits(this);
            // This single column cache is shared by the iso service, the tile generator, the
            // render service, world change handling and the status command.
            final var chunkColumnsCache = new ChunkColumnsCacheImpl(
                    this, configuration.maxCacheChunks(), blockDataStore, worldLimits);
            Fluids.reportUnhandled(this);
            // Storage and the cache wrapping it are both sized from maxCacheTiles, and the
            // generator, live settings, exports and the web server all receive this same storage.
            final var tileStorage = new TileStorageImpl(this, configuration.maxCacheTiles());
            final var tileCache = new TileCacheImpl(tileStorage, configuration.maxCacheTiles());
            this.tileCache = tileCache;
            // The queue persists to cache/dirty-tiles.json in the data folder. It is saved by the
            // periodic timer and once more during onDisable.
            final var renderQueue = new RenderQueueImpl(
                    new RenderQueueStoreImpl(this.getDataFolder().toPath().resolve("cache/dirty-tiles.json"), this.getLogger()));
            this.renderQueue = renderQueue;
            final IsoTileService isoTileService = new IsoTileServiceImpl(chunkColumnsCache, new IsoTileRendererImpl(colorResolver, 64, 2.0F));
            final var webSessions = new WebSessions(new File(this.getDataFolder(), "sessions.yml"), this.getLogger());
            // Sessions are loaded from sessions.yml before any consumer is built, so the socket
            // handler, grants and handshake start with the stored state.
            webSessions.load();
            final var webSocketHandler = new MapWebSocketHandlerImpl(this, configuration, webSessions, webSettings);
            // Every later change to the sessions is passed to the socket handler's revalidate.
            webSessions.onChange(webSocketHandler::revalidate);
            WebGrants.start(this, configuration, webSessions);
            final var modHandshake = new ModHandshake(this, configuration, webSettings, webSessions);
            modHandshake.start();
            this.getServer().getPluginManager().registerEvents(new JoinHint(this, configuration, webSettings), this);
            final var tileUpdateBroadcaster = new TileUpdateBroadcasterImpl(this, webSocketHandler);
            this.tileUpdateBroadcaster = tileUpdateBroadcaster;
            // The generator shares the cache, storage, queue and update broadcaster created above,
            // and it uses renderThreads as its thread count. It is only started further down,
            // after the web server.
            final var generatorService = new TileGeneratorServiceImpl(
                    this,
                    new TopDownTileRendererImpl(colorResolver, 2.0F, 32),
                    chunkColumnsCache,
                    isoTileService,
                    tileCache,
                    tileStorage,
                    renderQueue,
                    tileUpdateBroadcaster,
                    configuration.renderThreads()
            );
            this.generatorService = generatorService;
            // This one registry is handed to waypoints, personal waypoints, live settings, the
            // config editor, the web server, the public API, hidden area markers and the config
            // command. It is also registered as an event listener.
            final var markers = new MarkerRegistryImpl();
            this.getServer().getPluginManager().registerEvents(markers, this);
            final var playerBroadcaster = new PlayerPositionBroadcasterImpl(this, configuration, webSocketHandler, worldLimits);
            this.playerBroadcaster = playerBroadcaster;
            final var waypoints = new WaypointsImpl(this, markers, configuration);
            waypoints.load();
            this.getServer().getPluginManager().registerEvents(waypoints, this);
            // The buffer collects world changes and passes them into the render queue, with
            // updateInterval as its cadence.
            final var changeBuffer = new ChangeBufferImpl(this, renderQueue, configuration.updateInterval());
            this.changeBuffer = changeBuffer;
            final var renders = new RenderService(
                    this,
                    generatorService,
                    renderQueue,
                    changeBuffer,
                    chunkColumnsCache,
                    worldLimits,
                    configuration
            );
            final var renderFeedback = new RenderFeedback(this);
            final var personalWaypoints = new PersonalWaypoints(this, markers, new File(this.getDataFolder(), "personal-waypoints"));
            this.getServer().getPluginManager().registerEvents(personalWaypoints, this);
            // the web server is created further down, so these callbacks look it up only when they run
            final var liveSettings = new LiveSettings(
                    this,
                    markers,
                    configuration,
                    worldLimits,
                    generatorService,
                    tileCache,
                    tileStorage,
                    chunkColumnsCache,
                    changeBuffer,
                    () -> this.getServer().getScheduler()
                            .runTaskLaterAsynchronously(this, () -> this.onWebServer(TaerraWebServer::restart), WEB_RESTART_DELAY),
                    () -> this.onWebServer(TaerraWebServer::refreshMarkers),
                    () -> webSocketHandler.broadcast("{\"type\":\"config\"}")
            );
            // The config editor applies changes through liveSettings::apply, refreshes markers
            // through onWebServer, and tells configurers the new revision. A revision of 7, for
            // example, is sent as {"type":"settings","revision":7}.
            final var configEditor = new ConfigEditor(
                    this,
                    configuration,
                    markers,
                    waypoints,
                    worldLimits,
                    renders,
                    liveSettings::apply,
                    () -> this.onWebServer(TaerraWebServer::refreshMarkers),
                    revision -> webSocketHandler.broadcastToConfigurers(
                            "{\"type\":\"settings\",\"revision\":" + revision + "}")
            );
            // Started before the web server exists. Until this.webServer is assigned below, its
            // marker refresh callback is a no-op.
            configEditor.start();
            final var webServer = new TaerraWebServerImpl(
                    this,
                    configuration,
                    webSettings,
                    tileStorage,
                    webSocketHandler,
                    generatorService,
                    markers,
                    playerBroadcaster,
                    webSessions,
                    modHandshake,
                    waypoints,
                    personalWaypoints,
                    renders,
                    renderFeedback,
                    new Teleports(this),
                    new WaypointEditor(this, configuration, waypoints, personalWaypoints),
                    configEditor
            );
            // From this assignment onward, every callback routed through onWebServer reaches the
            // server.
            this.webServer = webServer;
            // The start order is web server, tile broadcaster, generator, periodic queue saving
            // and then the change buffer.
            webServer.start();
            tileUpdateBroadcaster.start();
            generatorService.start();
            // This runs asynchronously, so periodic saves happen off the main server thread.
            this.getServer().getScheduler().runTaskTimerAsynchronously(
                    this, renderQueue::save, QUEUE_SAVE_INTERVAL_TICKS, QUEUE_SAVE_INTERVAL_TICKS
            );
            changeBuffer.start();

            // when Chunky is enabled, world changes learn which worlds it is currently generating in
            final Predicate<World> chunkyGenerating = this.getServer().getPluginManager().isPluginEnabled("Chunky")
                    ? ChunkyGeneration.start(this)
                    : null;
            // When Chunky is not enabled, the fallback predicate answers false for every world, so
            // WorldChanges never treats a world as being generated by it.
            this.getServer().getPluginManager().registerEvents(
                    new WorldChangeListener(new WorldChanges(
                            changeBuffer,
                            chunkColumnsCache,
                            configuration,
                            isoTileService,
                            chunkyGenerating == null ? world -> false : chunkyGenerating
                    )),
                    this
            );
            playerBroadcaster.start();
            // Exposes only the marker registry to other plugins through the services manager, at
            // normal priority.
            this.getServer().getServicesManager().register(TaerraApi.class, new TaerraApiImpl(markers), this, ServicePriority.Normal);
            liveSettings.startLayers();
            HiddenAreaMarkers.start(this, markers, worldLimits);
            // Commands are registered last, once every component they use has been started.
            this.registerCommands(
                    generatorService,
                    renders,
                    renderFeedback,
                    new MapImageExports(this, tileStorage),
                    tileCache,
                    isoTileService,
                    chunkColumnsCache,
                    waypoints,
                    worldLimits,
                    configuration,
                    webSettings,
                    configEditor,
                    webSessions,
                    modHandshake,
                    markers
            );
            final var enableTime = System.currentTimeMillis() - enableStart;
            this.getLogger().info("Enabled in " + enableTime + "ms");
        } catch (final Exception exception) {
            // The message names the exception through Throwables.describe, and the full stack
            // trace is attached as well.
            this.getLogger().log(Level.SEVERE, "Failed to enable: " + Throwables.describe(exception), exception);
            // Fields assigned before the failure remain set, so onDisable's null checks stop only
            // the components that were actually created.
            this.getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Does nothing while no web server is set, which is the case before onEnable assigns
     * this.webServer and after a failed enable.
     */
    private void onWebServer(final Consumer<TaerraWebServer> action) {
        // Reads the field once so that the null check and the call use the same reference.
        final var server = this.webServer;
        if (server != null) {
            action.accept(server);
        }
    }

    @Override
    public void onDisable() {
        // Each field is copied into a local first, so every null check and the call after it work
        // on one value.
        final var playerBroadcaster = this.playerBroadcaster;
        final var changeBuffer = this.changeBuffer;
        final var tileUpdateBroadcaster = this.tileUpdateBroadcaster;
        final var webServer = this.webServer;
        final var generatorService = this.generatorService;
        final var renderQueue = this.renderQueue;
        final var tileCache = this.tileCache;
        final var translations = this.translations;
        // each shutdown step runs on its own so one failure does not skip the remaining steps
        if (playerBroadcaster != null) {
            this.shutdownStep("stop player updates", playerBroadcaster::stop);
        }
        if (changeBuffer != null) {
            // Stopped before the render queue is saved further down.
            this.shutdownStep("queue world changes", changeBuffer::stop);
        }
        if (tileUpdateBroadcaster != null) {
            this.shutdownStep("stop tile updates", tileUpdateBroadcaster::stop);
        }
        if (webServer != null) {
            this.shutdownStep("stop the web server", webServer::stop);
        }
        if (generatorService != null) {
            this.shutdownStep("stop the renderer", generatorService::shutdown);
        }
        // the queue is saved after the renderer has been shut down
        if (renderQueue != null) {
            this.shutdownStep("save the render queue", () -> {
                renderQueue.save();
                // The count is logged only when tiles remain queued. An empty queue is still
                // saved, but it produces no message.
                if (renderQueue.size() > 0) {
                    this.getLogger().info("Saved " + renderQueue.size() + " queued tiles for the next start");
                }
            });
        }
        if (tileCache != null) {
            // Cleared only after the renderer that received it has been shut down.
            tileCache.clear();
        }
        if (translations != null) {
            // Removes the source that onEnable registered, so the global translator no longer
            // holds it once the plugin is disabled.
            GlobalTranslator.translator().removeSource(translations);
        }
    }

    /**
     * Catches Exception, so an Error still propagates. The log line includes the step text, for
     * example "Failed to stop the web server: ...".
     */
    private void shutdownStep(final String step, final Runnable action) {
        try {
            action.run();
        } catch (final Exception exception) {
            this.getLogger().log(Level.SEVERE, "Failed to " + step + ": " + Throwables.describe(exception), exception);
        }
    }

    /**
     * Only components already built in onEnable are passed in. The sole new object is the
     * DynmapImport that wraps waypoints, and the ten subcommands are registered as one group.
     */
    private void registerCommands(
            final TileGeneratorService generatorService,
            final RenderService renders,
            final RenderFeedback renderFeedback,
            final MapImageExports exports,
            final TileCache tileCache,
            final IsoTileService isoTileService,
            final ChunkColumnsCache chunkColumnsCache,
            final Waypoints waypoints,
            final WorldLimits worldLimits,
            final TaerraConfig configuration,
            final WebSettings webSettings,
            final ConfigEditor configEditor,
            final WebSessions webSessions,
            final ModHandshake modHandshake,
            final MarkerRegistryInternal markers
    ) {
        // each subcommand lives in its own class, so this only assembles them into the group
        TaerraCommands.register(this, List.of(
                new StatusSubCommand(generatorService, tileCache, isoTileService, chunkColumnsCache),
                new RenderSubCommand(renders, renderFeedback, exports),
                new LimitSubCommand(configEditor, renderFeedback, worldLimits),
                new WaypointSubCommand(waypoints),
                new ConfigSubCommand(configEditor, configuration, markers),
                new ImportSubCommand(new DynmapImport(this, waypoints)),
                new LoginSubCommand(webSettings, configuration, webSessions),
                new LogoutSubCommand(webSessions),
                new DevicesSubCommand(webSessions),
                new ModSubCommand(modHandshake)
        ));
    }
}
