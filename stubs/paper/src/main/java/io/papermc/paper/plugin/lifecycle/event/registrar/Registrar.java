// Stand-in for Paper's Registrar: something handlers register things with during a lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
