// Stand-in server: a player's persistent data container, kept in memory (across re-joins) while the server runs.
package standin.server.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class MemoryDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        final Object value = values.get(key);
        // A value stored under another type gives null here, unlike Paper, which throws.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }
}
