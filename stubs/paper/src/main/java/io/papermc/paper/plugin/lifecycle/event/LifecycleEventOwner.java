// Stand-in for Paper's LifecycleEventOwner: something (a plugin) that can register lifecycle handlers.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
}
