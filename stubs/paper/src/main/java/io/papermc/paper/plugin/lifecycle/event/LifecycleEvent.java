// Stand-in for Paper's LifecycleEvent: an event fired during a plugin or server lifecycle stage.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
