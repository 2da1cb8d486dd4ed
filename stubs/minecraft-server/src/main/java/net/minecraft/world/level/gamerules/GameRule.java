// Stand-in for Minecraft's GameRule: one rule's id and default value.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String id;
    final T defaultValue;

    GameRule(final String id, final T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
