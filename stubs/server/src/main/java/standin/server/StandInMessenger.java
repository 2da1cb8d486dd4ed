// Stand-in server: plugin channels. Outgoing channels are announced to players; incoming payloads are
// handed to the listeners registered for their channel, on the main thread.
package standin.server;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class StandInMessenger implements Messenger {
    private static final Logger LOGGER = Logger.getLogger("Messenger");

    private record Outgoing(Plugin plugin, String channel) {
    }

    private record Incoming(Plugin plugin, PluginMessageListener listener) {
    }

    private final StandInServer server;
    private final List<Outgoing> outgoing = new CopyOnWriteArrayList<>();
    private final Map<String, List<Incoming>> incoming = new ConcurrentHashMap<>();

    StandInMessenger(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names are stored as given; Bukkit's messenger throws for malformed, overlong or
        // reserved channel names, and this stub checks none of them.
        outgoing.add(new Outgoing(plugin, channel));
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(new Incoming(plugin, listener));
    }

    /** The channels registered for outgoing messages, in registration order. */
    public Set<String> getOutgoingChannels() {
        final Set<String> channels = new LinkedHashSet<>();
        outgoing.forEach(registration -> channels.add(registration.channel()));
        return channels;
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    /** Delivers a payload a player sent to every listener of the channel (on the main thread). */
    public void dispatchIncoming(Player player, String channel, byte[] data) {
        final List<Incoming> listeners = incoming.get(channel);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        server.onMain(() -> {
            for (Incoming registration : listeners) {
                try {
                    registration.listener().onPluginMessageReceived(channel, player, data.clone());
                } catch (Throwable throwable) {
                    LOGGER.log(Level.SEVERE, "Could not pass plugin message on " + channel + " to "
                            + registration.plugin().getName(), throwable);
                }
            }
            return null;
        });
    }

    /** Drops the plugin's channel registrations. */
    public void unregisterAll(Plugin plugin) {
        outgoing.removeIf(registration -> registration.plugin() == plugin);
        incoming.values().forEach(list -> list.removeIf(registration -> registration.plugin() == plugin));
    }
}
