package net.evravia.taerra.chat;

import static net.evravia.taerra.chat.Messages.TEXT;
import static net.evravia.taerra.chat.Messages.command;
import static net.evravia.taerra.chat.Messages.error;
import static net.evravia.taerra.chat.Messages.info;
import static net.evravia.taerra.chat.Messages.lines;
import static net.evravia.taerra.chat.Messages.parts;
import static net.evravia.taerra.chat.Messages.success;
import static net.evravia.taerra.chat.Messages.tr;
import static net.evravia.taerra.chat.Messages.value;
import static net.evravia.taerra.chat.Messages.warning;
import static net.evravia.taerra.chat.Messages.world;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.evravia.taerra.rendering.RenderService;
import net.evravia.taerra.rendering.region.RegionScanResult;
import net.evravia.taerra.rendering.session.ManualRenderSessionSnapshot;
import net.evravia.taerra.util.Throwables;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chat-Darstellung rund um Renderaufträge.
 */
public final class RenderFeedback {

	private final @NotNull Plugin plugin;

	public RenderFeedback(@NotNull Plugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Abgrenzung für den ganzen gerenderten Bestand.
	 */
	public static @NotNull Component full() {
		return tr("render.what.full");
	}

	/**
	 * Abgrenzung für einen ausgewählten Bereich; {@code hide} wählt
	 * zwischen Verbergen, Freilegen und ohne Zusatz ({@code null}).
	 */
	public static @NotNull Component area(int chunks, @Nullable Boolean hide) {
		Component scope = tr("unit.chunks", value(chunks));
		// Null yields the bare chunk count; true or false wraps it in the hide or reveal text.
		return hide == null ? scope : tr(hide ? "render.what.hide" : "render.what.reveal", scope);
	}

	/**
	 * Bestätigung eines Abbruchs.
	 */
	public static @NotNull Component canceled(RenderService.@NotNull Stop stop) {
		// An idle stop reports an error and shows no discard count.
		return stop.idle()
			? error("render.idle")
			: withLimitNote(stop.session(), success("render.canceled", tr("unit.tiles", value(stop.discarded()))));
	}

	/**
	 * Bestätigung eines sofortigen Leerräumens.
	 */
	public static @NotNull Component flushed(RenderService.@NotNull Stop stop) {
		return withLimitNote(stop.session(), success("render.flushed", tr("unit.tiles", value(stop.discarded()))));
	}

	/**
	 * Hängt bei einer noch aktiven Sitzung im Modus {@code limit_render}
	 * einen Hinweis mit dem Befehl für einen vollständigen Render an.
	 */
	private static @NotNull Component withLimitNote(@NotNull ManualRenderSessionSnapshot session, @NotNull Component message) {
		// The note appears only while the session is still active and its mode is exactly
		// limit_render.
		return session.active() && "limit_render".equals(session.mode())
			? lines(List.of(message, warning("render.limit_kept", command("/taerra render full " + session.worldName()))))
			: message;
	}

	private static @NotNull Component refusal(RenderService.@NotNull Refusal refusal, @NotNull String world) {
		// This switch names no default, so a new refusal reason has to be added here.
		return switch (refusal) {
			case WORLD_DISABLED -> error("render.world_disabled", world(world), command("/taerra config world " + world + " enable"));
			case BUSY -> error("render.busy", command("/taerra status"), command("/taerra render cancel"));
		};
	}

	/**
	 * Ausgang einer abgeschlossenen Durchsuchung; {@code null}, wenn der
	 * Auftrag abgebrochen wurde.
	 */
	private static @Nullable Component scanned(@NotNull String world, RenderService.@NotNull Scan scan) {
		RegionScanResult result = scan.result();
		List<Component> lines = new ArrayList<>();
		// A canceled scan returns null before the unreadable-region warning is checked, so it
		// stays silent.
		switch (scan.outcome()) {
			case CANCELED -> {
				return null;
			}
			case QUEUED -> lines.add(success(
				"render.queued",
				tr("unit.tiles", value(scan.queuedTiles()))
					.hoverEvent(lines(List.of(
						parts(tr("unit.regions", value(result.totalRegions())), tr("unit.chunks", value(result.discoveredChunks()))),
						tr("render.isometric_follows")
					)).color(TEXT)),
				world(world),
				command("/taerra status")
			));
			case NOTHING -> lines.add(error("render.nothing", world(world)));
		}
		// The unreadable-region warning follows the outcome line, also when nothing was queued.
		if (result.unreadableRegions() > 0) {
			lines.add(warning("render.unreadable", value(result.unreadableRegions())));
		}
		return lines(lines);
	}

	/**
	 * Beantwortet eine {@link RenderService.Start}-Anfrage: bei Annahme
	 * erscheint {@code description} sofort, die Durchsuchung meldet ihren
	 * Ausgang nach.
	 *
	 * @return ob der Auftrag gestartet wurde
	 */
	public boolean report(
		@NotNull Audience audience,
		@NotNull String worldName,
		@NotNull Component description,
		RenderService.@NotNull Start start
	) {
		return switch (start) {
			case RenderService.Refused refused -> {
				audience.sendMessage(refusal(refused.reason(), worldName));
				yield false;
			}
			case RenderService.Started accepted -> {
				audience.sendMessage(info("render.scanning", world(worldName), description));
				// The callback may run on whatever thread finished the scan, so delivery goes
				// through send.
				accepted.scan().whenComplete((scan, error) -> {
					// The failure is unwrapped before being described, so the inner cause is shown
					// and not its wrapper.
					Component outcome = error == null
						? scanned(worldName, scan)
						: error("render.failed", world(worldName), value(Throwables.describe(Throwables.unwrap(error))));
					// A null outcome means the scan was canceled, and nothing is sent.
					if (outcome != null) {
						send(audience, outcome);
					}
				});
				yield true;
			}
		};
	}

	/**
	 * Erzeugt die Nachricht asynchron und stellt sie danach im Hauptthread zu.
	 */
	public void later(@NotNull Audience audience, @NotNull Supplier<Component> message) {
		// The supplier runs on an async scheduler thread; only delivery returns to the main
		// thread.
		plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> send(audience, message.get()));
	}

	/**
	 * Stellt die Nachricht im Hauptthread zu.
	 */
	public void send(@NotNull Audience audience, @NotNull Component message) {
		// Even when called on the main thread, delivery is scheduled and happens on a later tick.
		plugin.getServer().getScheduler().runTask(plugin, () -> audience.sendMessage(message));
	}
}
