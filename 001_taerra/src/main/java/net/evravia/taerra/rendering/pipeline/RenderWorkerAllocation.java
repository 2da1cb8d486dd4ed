package net.evravia.taerra.rendering.pipeline;

import org.jetbrains.annotations.NotNull;

/// Splits the configured thread budget statically between base rendering and pyramid rebuilding.
///
/// Small thread counts favor base rendering, and six or more threads reserve two workers for pyramid rebuilds.
public record RenderWorkerAllocation(int baseThreads, int zoomThreads) {

	public static @NotNull RenderWorkerAllocation fromConfiguredThreads(final int configuredThreads) {
		// Example: 0 or 1 configured threads become 2, split 1 base and 1 zoom. 8 threads give 6
		// base and 2 zoom.
		final int effectiveThreads = Math.max(2, configuredThreads);
		final int zoomThreads = effectiveThreads >= 6 ? 2 : 1;
		final int baseThreads = Math.max(1, effectiveThreads - zoomThreads);
		return new RenderWorkerAllocation(baseThreads, zoomThreads);
	}
}
