// Stand-in server: a plugin's lifecycle event manager. Only COMMANDS exists: its handlers run when the
// server builds its command tree (after the plugins are enabled); a handler registered later runs at once.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import org.bukkit.plugin.Plugin;

final class StandInLifecycleManager implements LifecycleEventManager<Plugin> {
    private static final Logger LOGGER = Logger.getLogger("Lifecycle");

    private final String pluginName;
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final List<LifecycleEventHandler<?>> commandHandlers = new ArrayList<>();
    private boolean commandsBuilt;

    StandInLifecycleManager(String pluginName, CommandDispatcher<CommandSourceStack> dispatcher) {
        this.pluginName = pluginName;
        this.dispatcher = dispatcher;
    }

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E> eventType,
                                                                LifecycleEventHandler<? super E> handler) {
        // Any lifecycle event type but COMMANDS throws here, unlike Paper, which also accepts its
        // other LifecycleEvents types.
        if (eventType != LifecycleEvents.COMMANDS) {
            throw new IllegalArgumentException("Unknown lifecycle event " + eventType.name());
        }
        commandHandlers.add(handler);
        if (commandsBuilt) {
            runCommandHandler(handler);
        }
    }

    /** Runs the COMMANDS handlers registered so far; later ones run as they are registered. */
    void buildCommands() {
        commandsBuilt = true;
        List.copyOf(commandHandlers).forEach(this::runCommandHandler);
    }

    @SuppressWarnings("unchecked")
    private void runCommandHandler(LifecycleEventHandler<?> handler) {
        final Registrar registrar = new Registrar();
        try {
            ((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) handler).run(() -> registrar);
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "A COMMANDS handler of " + pluginName + " failed", throwable);
        }
    }

    /**
     * Adds top-level nodes to the server's dispatcher: under their literal, "plugin:literal" and the aliases;
     * returns the aliases.
     */
    private final class Registrar implements Commands {
        @Override
        public Set<String> register(LiteralCommandNode<CommandSourceStack> node, Collection<String> aliases) {
            final String namespace = pluginName.toLowerCase(Locale.ROOT) + ":";
            dispatcher.getRoot().addChild(node);
            dispatcher.getRoot().addChild(alias(namespace + node.getLiteral(), node));
            final Set<String> registered = new LinkedHashSet<>();
            for (String alias : aliases) {
                dispatcher.getRoot().addChild(alias(alias, node));
                dispatcher.getRoot().addChild(alias(namespace + alias, node));
                registered.add(alias);
            }
            return registered;
        }

        private static LiteralCommandNode<CommandSourceStack> alias(String literal, LiteralCommandNode<CommandSourceStack> target) {
            return new LiteralCommandNode<>(literal, target.getCommand(), target.getRequirement(), target);
        }
    }
}
