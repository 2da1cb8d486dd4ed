package net.evravia.taerra.rendering.pipeline;

import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.rendering.region.RegionScanProgress;
import net.evravia.taerra.rendering.region.RegionScanResult;
import net.evravia.taerra.rendering.session.ManualRenderSession;
import net.evravia.taerra.rendering.session.RenderHistory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point for render workers, manual renders and status. TileGeneratorServiceImpl is the only
 * implementation.
 */
public sealed interface TileGeneratorService permits TileGeneratorServiceImpl {

	/**
	 * Mode label of a {@link ManualRenderSession}.
	 */
	String FULL_RENDER = "full_render";
	/**
	 * Mode labels, like FULL_RENDER above.
	 */
	String LIMIT_RENDER = "limit_render";

	String RADIUS_RENDER = "radius_render";

	String AREA_RENDER = "area_render";

	String HIDE_RENDER = "hide_render";

	void start();

	void shutdown();

	@Nullable ManualRenderSession tryBeginManualRender(@NotNull String mode, @NotNull String worldName);

	void updateManualRenderScanProgress(@NotNull ManualRenderSession session, @NotNull RegionScanProgress progress);

	int submitManualRender(@NotNull ManualRenderSession session, @NotNull RegionScanResult result, @NotNull String plannedMessage);

	int cancelManualRender(@NotNull ManualRenderSession session, @NotNull String reason);

	int cancelManualRender(@NotNull String reason);

	@NotNull LiveRenderTiming liveTiming();

	@NotNull RenderHistory renderHistory();

	/// Takes a status snapshot of the render workers, queues, and active manual render session.
	///
	/// @return render status and manual render session snapshot
	@NotNull RenderStatusSnapshot statusSnapshot();

	int pyramidDepth(@NotNull TileCoordinate topTile);

	/// The rendered area of {@code worldName}, or {@code null} when none is known.
	///
	/// @param worldName Bukkit world name
	/// @return rendered area, or {@code null}
	int @Nullable [] renderedArea(@NotNull String worldName);

	void setThreads(int amount);

}
