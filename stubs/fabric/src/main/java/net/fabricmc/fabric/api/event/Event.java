// Stand-in for Fabric's Event: a registry of listeners with an invoker that calls them all.
package net.fabricmc.fabric.api.event;

/**
 * Listeners register with {@link #register}; whoever raises the event calls {@link #invoker()},
 * which calls every listener in registration order.
 */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
