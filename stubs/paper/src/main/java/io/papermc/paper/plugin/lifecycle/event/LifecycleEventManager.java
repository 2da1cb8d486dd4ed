// Stand-in for Paper's LifecycleEventManager: registers handlers for lifecycle event types.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/**
 * Registers a handler for one lifecycle event type.
 */
public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E> eventType,
                                                         LifecycleEventHandler<? super E> handler);
}
