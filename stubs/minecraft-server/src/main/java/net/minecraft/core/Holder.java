// Stand-in for Minecraft's Holder: a registry entry's value together with its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public final class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;

    public Holder(final ResourceKey<T> key, final T value) {
        this.key = key;
        this.value = value;
    }

    public T value() {
        return this.value;
    }

    public boolean is(final ResourceKey<T> key) {
        return this.key.equals(key);
    }

    /** The namespaced id of the entry, e.g. "minecraft:plains". */
    public String getRegisteredName() {
        return this.key.location();
    }
}
