// Stand-in server: the services manager. Providers by service class; load gives the highest priority one.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class StandInServicesManager implements ServicesManager {
    private record Registration(Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final Map<Class<?>, List<Registration>> services = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's services manager, which fires a ServiceRegisterEvent here, this stub
        // fires no event.
        services.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>())
                .add(new Registration(provider, plugin, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        final List<Registration> registrations = services.get(service);
        if (registrations == null || registrations.isEmpty()) {
            return null;
        }
        // The first registered wins among equal priorities.
        final List<Registration> sorted = new ArrayList<>(registrations);
        sorted.sort(Comparator.comparing(Registration::priority).reversed());
        return service.cast(sorted.getFirst().provider());
    }

    /** Drops every provider the plugin registered. */
    public void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent fires, unlike Bukkit.
        services.values().forEach(list -> list.removeIf(registration -> registration.plugin() == plugin));
    }
}
