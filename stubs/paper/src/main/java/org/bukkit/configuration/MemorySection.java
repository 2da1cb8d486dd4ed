// Stand-in for Bukkit's MemorySection: an in-memory ConfigurationSection; nested sections are MemorySections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * Nested sections use this constructor too, since it has no check; Bukkit's no-argument
     * MemorySection constructor throws IllegalStateException unless the object is a Configuration.
     */
    protected MemorySection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (final String key : child.getKeys(true)) {
                    keys.add(entry.getKey() + '.' + key);
                }
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        final int dot = path.indexOf('.');
        if (dot < 0) {
            return map.getOrDefault(path, def);
        }
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        final int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        final String key = path.substring(0, dot);
        ConfigurationSection child = map.get(key) instanceof ConfigurationSection section ? section : null;
        if (child == null) {
            if (value == null) {
                return;
            }
            child = createSection(key);
        }
        child.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        final int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            final String parent = path.substring(0, dot);
            final ConfigurationSection section = getConfigurationSection(parent) != null
                    ? getConfigurationSection(parent) : createSection(parent);
            return section.createSection(path.substring(dot + 1));
        }
        final MemorySection section = new MemorySection();
        map.put(path, section);
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        final Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        // Reads through get(path), which on a FileConfiguration falls back to the defaults before
        // def; Bukkit's getInt(path, def) gives def when the path itself is unset.
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    private List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /** Strings and other scalar entries of the list as strings; empty when the path holds no list. */
    @Override
    public List<String> getStringList(String path) {
        final List<String> result = new ArrayList<>();
        final List<?> list = getList(path);
        if (list != null) {
            for (final Object entry : list) {
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                        || entry instanceof Character) {
                    result.add(entry.toString());
                }
            }
        }
        return result;
    }

    /** The map entries of the list; empty when the path holds no list. */
    public List<Map<?, ?>> getMapList(String path) {
        final List<Map<?, ?>> result = new ArrayList<>();
        final List<?> list = getList(path);
        if (list != null) {
            for (final Object entry : list) {
                if (entry instanceof Map<?, ?> entryMap) {
                    result.add(entryMap);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // Under FileConfiguration a section held only by the defaults gives null here; Bukkit
        // instead creates an empty section at that path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String toString() {
        // Prints the values, where Bukkit prints the section's path and root class.
        return getClass().getSimpleName() + map;
    }
}
