// Stand-in server: the plugin manager. Knows the plugins (jars and built-in integrations), enables and
// disables them, registers @EventHandler methods, fires events and keeps the permissions.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/**
 * Keeps plugins in a map keyed by lower-cased name, in the order they were added, plus a separate
 * set of enabled ones that enablePlugin and disablePlugin switch; registerEvents hooks annotated
 * methods into their events' handler lists, and fire walks the list of one event.
 */
public final class StandInPluginManager implements PluginManager {
    private static final Logger LOGGER = Logger.getLogger("PluginManager");

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final Set<HandlerList> handlerLists = ConcurrentHashMap.newKeySet();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Adds a plugin that is part of the server (an integration stand-in); it counts as enabled. */
    public synchronized void addBuiltinPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        enabled.add(plugin);
    }

    synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        final Plugin plugin = getPlugin(name);
        return plugin != null && enabled.contains(plugin);
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    /** Marks the plugin enabled and calls onEnable; a failing onEnable disables it again. */
    void enablePlugin(Plugin plugin) {
        if (!enabled.add(plugin)) {
            return;
        }
        LOGGER.info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            // No PluginEnableEvent is fired after a successful onEnable, whereas Bukkit fires one.
            plugin.onEnable();
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        LOGGER.info("Disabling " + plugin.getName());
        server.callEvent(new PluginDisableEvent(plugin));
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.getMessenger().unregisterAll(plugin);
        // Only the handler lists this manager registered into are cleared, whereas Bukkit runs
        // HandlerList.unregisterAll over every list, so a listener put straight into a HandlerList
        // stays registered here.
        handlerLists.forEach(list -> list.unregister(plugin));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check is made that the plugin is enabled, whereas Bukkit throws
        // IllegalPluginAccessException for a disabled one.
        final Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            methods.addAll(List.of(type.getDeclaredMethods()));
        }
        for (Method method : methods) {
            final EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                LOGGER.severe(plugin.getName() + " attempted to register an invalid EventHandler method "
                        + method + " on " + listener.getClass());
                continue;
            }
            final Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            final HandlerList handlers = handlerList(eventClass);
            method.setAccessible(true);
            final EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause() instanceof Exception cause ? cause : exception;
                }
            };
            handlers.register(new RegisteredListener(listener, executor, annotation.priority(), plugin,
                    annotation.ignoreCancelled()));
            handlerLists.add(handlers);
        }
    }

    /** The static getHandlerList() of the event class or its nearest superclass declaring one. */
    private static HandlerList handlerList(Class<? extends Event> eventClass) {
        for (Class<?> type = eventClass; type != null && Event.class.isAssignableFrom(type); type = type.getSuperclass()) {
            try {
                final Method getter = type.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(getter.getModifiers())) {
                    getter.setAccessible(true);
                    return (HandlerList) getter.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // look further up
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Cannot read the handler list of " + eventClass.getName(), exception);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName()
                + ": static getHandlerList method required");
    }

    /** Calls the event's handlers from NORMAL to MONITOR; a failing handler is logged and skipped. */
    void fire(Event event) {
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            try {
                listener.callEvent(event);
            } catch (Throwable throwable) {
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + listener.getPlugin().getName(), throwable);
            }
        }
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Set<Permission> getPermissions() {
        return new LinkedHashSet<>(permissions.values());
    }

    @Override
    public void removePermission(Permission permission) {
        permissions.remove(permission.getName().toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        final String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.putIfAbsent(name, permission) != null) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
    }
}
