// Stand-in for Fabric's LevelRenderEvents: raised by the client while it renders the level.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Level render events. The client raises COLLECT_SUBMITS once a frame with
 * {@code COLLECT_SUBMITS.invoker().collectSubmits(LevelRenderContext.of(state, pose, collector))}.
 */
public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class,
            listeners -> context -> {
                for (CollectSubmits listener : listeners) {
                    listener.collectSubmits(context);
                }
            });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
