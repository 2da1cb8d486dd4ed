/*
 * Builds the progress message for web clients from a render status snapshot as an ordered
 * string-keyed map. It always holds the type and the queued and in-flight tile totals. A nested
 * "render" map is added only while a manual render session is active, and it carries that
 * session's world, kind, phase, counts, percent and time estimate.
 */
package net.evravia.taerra.web.stats;

import java.util.LinkedHashMap;
import java.util.Map;

import net.evravia.taerra.rendering.pipeline.RenderStatusSnapshot;
import net.evravia.taerra.rendering.session.ManualRenderSessionSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Serializes render progress into a client payload.
 */
public final class RenderStatsPayloadSerializer {

    private RenderStatsPayloadSerializer() {
    }

    @NotNull
    public static Map<String, Object> progress(@NotNull final RenderStatusSnapshot status) {
        // LinkedHashMap keeps insertion order, so the keys come out as type, queued, inFlight and
        // then render.
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "progress");
        payload.put("queued", status.totalQueuedTiles());
        payload.put("inFlight", status.totalInFlightTiles());
        final ManualRenderSessionSnapshot session = status.manualRenderSession();
        // While no session is active, the payload has no "render" key at all rather than an empty
        // map.
        if (session.active()) {
            final Map<String, Object> render = new LinkedHashMap<>();
            render.put("world", session.worldName());
            // Only full and limit renders count as "full"; every other mode is an "area".
            final boolean whole = session.mode().equals("full_render")
                    || session.mode().equals("limit_render");
            render.put("kind", whole ? "full" : "area");
            render.put("phase", session.phase());
            render.put("scannedRegions", session.scannedRegions());
            render.put("totalRegions", session.totalRegions());
            render.put("completedTiles", session.completedTiles());
            render.put("totalTiles", session.totalTiles());
            // While the phase is "scanning", percent follows region scanning progress; in any
            // other phase it follows tile progress.
            render.put("percent", "scanning".equals(session.phase())
                    ? session.regionPercent() : session.percent());
            // Without an estimate the key is still written, with a null value, which LinkedHashMap
            // permits.
            render.put("remainingMillis", session.hasEstimate() ? session.remainingMillis() : null);
            payload.put("render", render);
        }
        return payload;
    }
}
