// Stand-in for Paper's ReloadableRegistrarEvent: a registrar event that fires again on reloads.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
