// Stand-in for Minecraft's GameRules: a level's rule values, as the server sets them.
package net.minecraft.world.level.gamerules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameRules {
    /** Whether the level's clocks advance (the day cycle). */
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);

    private final Map<GameRule<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(final GameRule<T> rule) {
        return (T) this.values.getOrDefault(rule, rule.defaultValue);
    }

    public <T> void set(final GameRule<T> rule, final T value) {
        this.values.put(rule, value);
    }
}
