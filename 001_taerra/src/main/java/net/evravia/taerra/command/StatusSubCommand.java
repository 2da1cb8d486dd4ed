/*
 * Builds the chat reply for `/taerra status` from one status snapshot of the tile generator, plus
 * figures from the tile cache, the isometric tile service and the chunk column cache. The handler
 * adds lines in a fixed order: a header, the renderer state, and the manual render progress while
 * a session is active. Next come the tile counts, the live update throughput when there is any,
 * and the last completed render only while no manual session is active. Each helper returns one
 * Component line, and most attach a hover tooltip with a finer breakdown. Helpers that read the
 * injected services are instance methods, while the pure formatters are static.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.List;

import net.evravia.taerra.chat.Formats;
import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.rendering.iso.IsoRenderStats;
import net.evravia.taerra.rendering.iso.IsoTileService;
import net.evravia.taerra.rendering.pipeline.LiveRenderTiming;
import net.evravia.taerra.rendering.pipeline.RenderStatusSnapshot;
import net.evravia.taerra.rendering.pipeline.TileGeneratorService;
import net.evravia.taerra.rendering.sample.ChunkColumnsCache;
import net.evravia.taerra.rendering.session.CompletedRender;
import net.evravia.taerra.rendering.session.ManualRenderSessionSnapshot;
import net.evravia.taerra.rendering.session.ManualRenderTimingSnapshot;
import net.evravia.taerra.storage.TileCache;
import net.evravia.taerra.storage.TileCacheStats;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.NotNull;

/// Shows the server's rendering activity: live renders, progress, throughput and recent history.
public final class StatusSubCommand implements TaerraSubCommand {

    /**
     * Source of the per-call status snapshot, the live update timing and the render history.
     */
    private final @NotNull TileGeneratorService generator;
    /**
     * The next three fields are read only by tiles(), each time the command runs.
     */
    private final @NotNull TileCache tileCache;
    private final @NotNull IsoTileService isoTileService;
    private final @NotNull ChunkColumnsCache chunkColumnsCache;

    public StatusSubCommand(final @NotNull TileGeneratorService generator,
                            final @NotNull TileCache tileCache,
                            final @NotNull IsoTileService isoTileService,
                            final @NotNull ChunkColumnsCache chunkColumnsCache) {
        this.generator = generator;
        this.tileCache = tileCache;
        this.isoTileService = isoTileService;
        this.chunkColumnsCache = chunkColumnsCache;
    }

    @Override
    public @NotNull @KeyPattern.Value String name() {
        return "status";
    }

    @Override
    public @NotNull TaerraPermission permission() {
        return TaerraPermission.COMMAND_STATUS;
    }

    /**
     * Returning true makes TaerraCommands also register this sub-command's node as a root command
     * with its aliases, besides the `/taerra` child.
     */
    @Override
    public boolean register() {
        return true;
    }

    @Override
    public @NotNull LiteralArgumentBuilder<CommandSourceStack> command() {
        return builder().executes(context -> {
            // The snapshot is taken once per invocation and shared by the renderer, manual render
            // and tile lines, so those figures come from the same moment.
            final @NotNull RenderStatusSnapshot snapshot = this.generator.statusSnapshot();
            final @NotNull List<Component> lines = new ArrayList<>();
            lines.add(Messages.header(Messages.tr("status.title")));
            lines.add(renderer(snapshot));
            // The same active flag is tested again below, so the progress block and the
            // last-render line never both appear.
            if (snapshot.manualRenderSession().active()) {
                addManualRender(lines, snapshot.manualRenderSession());
            }
            lines.add(tiles(snapshot));
            final @NotNull LiveRenderTiming live = this.generator.liveTiming();
            // With no live batches recorded yet, the updates line is left out entirely.
            if (!live.isEmpty()) {
                lines.add(updates(live));
            }
            if (!snapshot.manualRenderSession().active()) {
                lines.add(lastRender());
            }
            feedback(context, Messages.lines(lines));
            // Success is returned in every case, because the reply is always sent.
            return Command.SINGLE_SUCCESS;
        });
    }

    private static @NotNull Component mode(final @NotNull String mode) {
        // The translation key is built from the raw mode string, and the raw string is also passed
        // as the fallback text.
        return Component.translatable("taerra.render.mode." + mode, mode);
    }

    private static @NotNull Component phase(final @NotNull String phase) {
        // The colour argument depends on the phase: "completed" gets GREEN, "canceled" gets RED,
        // and any other phase, such as "scanning", gets GOLD.
        return Component.translatable("taerra.render.phase." + phase, phase, switch (phase) {
            case "completed" -> Messages.GREEN;
            case "canceled" -> Messages.RED;
            default -> Messages.GOLD;
        });
    }

    /// A translated label with a formatted millisecond value.
    private static @NotNull Component millis(final @NotNull String label, final double millis) {
        return Messages.tr(label, Messages.value(Formats.millis(millis)));
    }

    /// Mode, world, duration and outcome of a completed render — shared by the status line and its tooltip.
    private static @NotNull Component summary(final @NotNull CompletedRender render) {
        // Used both for the last-render row and for each earlier render in its tooltip, so the two
        // read alike.
        return Messages.parts(
                mode(render.mode()),
                Messages.world(render.worldName()),
                Messages.value(Formats.duration(render.durationMillis())),
                phase(render.outcome())
        );
    }

    /// A progress bar followed by the percentage.
    private static @NotNull Component progress(final double fraction) {
        // Expects a fraction from 0 to 1; callers divide their percent by 100, so 45 becomes 0.45.
        return Component.text()
                .append(Messages.bar(fraction))
                .append(Component.space())
                .append(Messages.value(Formats.percent(fraction)))
                .build();
    }

    private static @NotNull Component renderer(final @NotNull RenderStatusSnapshot snapshot) {
        // Three states are checked in order. A stopped renderer shows red whatever is queued. A
        // running one with nothing queued or in flight shows green idle. Anything else shows gold
        // working.
        if (!snapshot.running()) {
            return Messages.row("status.renderer",
                    Component.text("● ", Messages.RED).append(Messages.tr("status.stopped")));
        }
        if (snapshot.totalQueuedTiles() == 0 && snapshot.totalInFlightTiles() == 0) {
            return Messages.row("status.renderer",
                    Component.text("● ", Messages.GREEN).append(Messages.tr("status.idle")));
        }
        // The working row shows the queue size and throughput. Its tooltip shows worker use as
        // busy/total, for example 3/4 base and 1/2 zoom, plus the in-flight count.
        return Messages.row("status.renderer",
                        Component.text("● ", Messages.GOLD).append(Messages.tr("status.working")),
                        Messages.tr("status.queued", Messages.value(snapshot.totalQueuedTiles())),
                        Messages.value(Formats.rate(snapshot.totalTilesPerSecond())))
                .hoverEvent(Messages.lines(List.of(
                        Messages.tr("status.workers",
                                Messages.value(snapshot.busyBaseWorkers() + "/" + snapshot.baseThreads()),
                                Messages.value(snapshot.busyZoomWorkers() + "/" + snapshot.zoomThreads())),
                        Messages.tr("status.in_flight", Messages.value(snapshot.totalInFlightTiles()))
                )).color(Messages.TEXT));
    }

    /**
     * Adds one row with mode, world and phase, then exactly one indented progress line below it.
     */
    private static void addManualRender(final @NotNull List<Component> lines, final @NotNull ManualRenderSessionSnapshot session) {
        lines.add(Messages.row("status.render",
                mode(session.mode()), Messages.world(session.worldName()), phase(session.phase())));
        // While scanning, progress is measured in regions rather than tiles. The early return
        // keeps the tile progress line from being added as well.
        if ("scanning".equals(session.phase())) {
            lines.add(Messages.indent(progress(session.regionPercent() / 100.0),
                    Messages.tr("status.regions_scanned",
                            Messages.value(session.scannedRegions()), Messages.value(session.totalRegions()))));
            return;
        }
        // Shows remaining time when the session has an estimate, otherwise elapsed time. In the
        // tooltip, an estimated total is prefixed with "~", so 40 of an estimated 1200 reads 40
        // and ~1200.
        lines.add(Messages.indent(progress(session.percent() / 100.0),
                        session.hasEstimate()
                                ? Messages.tr("status.remaining", Messages.value(Formats.duration(session.remainingMillis())))
                                : Messages.tr("status.elapsed", Messages.value(Formats.duration(session.elapsedMillis()))))
                .hoverEvent(Messages.lines(List.of(
                        Messages.tr("status.tiles_drawn",
                                Messages.value(session.completedTiles()),
                                Messages.value((session.totalEstimated() ? "~" : "") + session.totalTiles())),
                        Messages.tr("status.elapsed", Messages.value(Formats.duration(session.elapsedMillis()))),
                        Messages.tr("status.in_flight", Messages.value(session.inFlightTiles())),
                        Messages.tr("status.queued", Messages.value(session.queuedTiles()))
                )).color(Messages.TEXT)));
    }

    /// Throughput of the current live-updating cycle, with a per-phase breakdown on hover.
    private static @NotNull Component updates(final @NotNull LiveRenderTiming live) {
        // Row with the batch count and the average time per batch. Its tooltip splits the average
        // into read, refresh, sample, draw and persist times.
        return Messages.row("status.updates",
                        Messages.tr("status.batches", Messages.value(live.batches())),
                        millis("status.each", live.averageBatchMillis()))
                .hoverEvent(Messages.lines(List.of(
                        Messages.section("status.updates_title"),
                        Messages.row("status.volume",
                                Messages.tr("unit.tiles", Messages.value(live.tiles())),
                                Messages.tr("status.chunks_each", Messages.value(Formats.count(live.averageChunksPerBatch())))),
                        Messages.row("status.per_batch",
                                millis("status.read", live.averageChunkLoadMillis()),
                                millis("status.refresh", live.averageSnapshotMillis()),
                                millis("status.sample", live.averageSampleMillis()),
                                millis("status.draw", live.averageDrawMillis()),
                                millis("status.persist", live.averagePersistMillis()))
                )).color(Messages.TEXT));
    }

    /// The top-down and isometric tile counts, with details on hover.
    private @NotNull Component tiles(final @NotNull RenderStatusSnapshot snapshot) {
        // Cache and isometric stats are fetched fresh here, while the top-down figures come from
        // the snapshot taken in the handler.
        final @NotNull TileCacheStats cache = this.tileCache.stats();
        final @NotNull ManualRenderTimingSnapshot timing = snapshot.manualTiming();
        final @NotNull IsoRenderStats iso = this.isoTileService.stats();

        // The visible top-down count is zoom-0 tiles plus zoomed tiles, so 100 and 34 show as 134.
        // The per-batch timings in its tooltip come from the manual render timing, not from the
        // live timing.
        final @NotNull Component topDown = Messages.tr("status.top_down",
                        Messages.value(snapshot.completedZoom0Tiles() + snapshot.completedZoomTiles()))
                .hoverEvent(Messages.lines(List.of(
                        Messages.section("status.top_down_title"),
                        Messages.row("status.rendered",
                                Messages.tr("status.zoom0", Messages.value(snapshot.completedZoom0Tiles())),
                                Messages.tr("status.zoomed", Messages.value(snapshot.completedZoomTiles()))),
                        Messages.row("status.average",
                                millis("status.zoom0", snapshot.averageZoom0Millis()),
                                millis("status.zoomed", snapshot.averageZoomMillis())),
                        Messages.row("status.per_batch",
                                millis("status.sample", timing.averageSampleMillis()),
                                millis("status.region_io", timing.averageChunkReadMillis()),
                                millis("status.draw", timing.averageRenderTilesMillis()),
                                millis("status.persist", timing.averagePersistMillis())),
                        Messages.row("status.tile_cache",
                                Messages.tr("status.entries", Messages.value(cache.size())),
                                Messages.tr("status.hit_rate", Messages.value(Formats.percent(cache.hitRate()))))
                )).color(Messages.TEXT));

        // The visible number counts rendered isometric base tiles only. The tooltip adds average
        // time per tile, reading share, cached chunk columns, reuse rate and redrawn tiles.
        final @NotNull Component isometric = Messages.tr("status.isometric", Messages.value(iso.renderedBaseTiles()))
                .hoverEvent(Messages.lines(List.of(
                        Messages.section("status.isometric_title"),
                        Messages.row("status.average",
                                millis("unit.per_tile", iso.averageRenderMillis()),
                                Messages.tr("status.reading_share", Messages.value(Formats.percent(iso.sampleShare())))),
                        Messages.row("status.chunk_columns",
                                Messages.tr("status.cached", Messages.value(this.chunkColumnsCache.size())),
                                Messages.tr("status.reused", Messages.value(Formats.percent(iso.chunkReuseRate())))),
                        Messages.row("status.redrawn", Messages.tr("unit.tiles", Messages.value(iso.invalidatedTiles())))
                )).color(Messages.TEXT));

        // Both parts share one row, each with its own tooltip.
        return Messages.row("status.tiles", topDown, isometric);
    }

    /// The most recent render, with its figures and earlier renders on hover.
    private @NotNull Component lastRender() {
        // The first entry is treated as the most recent. An empty history yields a "no render" row
        // and no tooltip.
        final @NotNull List<CompletedRender> recent = this.generator.renderHistory().recent();
        if (recent.isEmpty()) {
            return Messages.row("status.last_render", Messages.tr("status.no_render"));
        }
        final @NotNull CompletedRender last = recent.getFirst();
        final @NotNull List<Component> hover = new ArrayList<>();
        hover.add(Messages.parts(
                Messages.tr("unit.tiles", Messages.value(last.tiles())),
                Messages.tr("unit.regions", Messages.value(last.regions())),
                Messages.tr("unit.chunks", Messages.value(last.chunks())),
                Messages.value(Formats.rate(last.tilesPerSecond()))
        ));
        // The "earlier" section is added only when there is more than one entry, so a single
        // render shows just its own figures. Later entries keep their list order.
        if (recent.size() > 1) {
            hover.add(Component.empty());
            hover.add(Messages.section("status.earlier"));
            recent.subList(1, recent.size()).forEach(render -> hover.add(Messages.indent(summary(render))));
        }
        return Messages.row("status.last_render", summary(last))
                .hoverEvent(Messages.lines(hover).color(Messages.TEXT));
    }
}
