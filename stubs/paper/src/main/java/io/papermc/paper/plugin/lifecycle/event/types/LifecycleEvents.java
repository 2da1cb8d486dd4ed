// Stand-in for Paper's LifecycleEvents: the lifecycle event types TAERRA uses.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    /** Fired whenever the server (re)builds its command tree; register commands through registrar(). */
    public static final LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS =
            new Type<>("commands");

    private LifecycleEvents() {
    }

    private record Type<O extends LifecycleEventOwner, E extends LifecycleEvent>(String name)
            implements LifecycleEventType<O, E> {
    }
}
