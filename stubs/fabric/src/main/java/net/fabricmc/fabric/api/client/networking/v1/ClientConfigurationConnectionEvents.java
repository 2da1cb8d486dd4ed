// Stand-in for Fabric's ClientConfigurationConnectionEvents: raised when a configuration phase starts and ends.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/** Configuration-phase events: INIT when it begins (also on re-configuration), COMPLETE when play begins. */
public final class ClientConfigurationConnectionEvents {
    public static final Event<Init> INIT = EventFactory.createArrayBacked(Init.class, listeners -> (handler, client) -> {
        for (Init listener : listeners) {
            listener.onConfigurationInit(handler, client);
        }
    });
    public static final Event<Complete> COMPLETE = EventFactory.createArrayBacked(Complete.class,
            listeners -> (handler, client) -> {
                for (Complete listener : listeners) {
                    listener.onConfigurationComplete(handler, client);
                }
            });

    private ClientConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Init {
        void onConfigurationInit(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Complete {
        void onConfigurationComplete(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
