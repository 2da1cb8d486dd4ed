// Stand-in for Minecraft's RegistryAccess: look-up of registered values by key, what TAERRA's mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

/** The registries a level knows; the client registers values with {@link #register}. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Holder.Reference<?>> entries = new ConcurrentHashMap<>();

    public <T> Holder.Reference<T> register(final ResourceKey<T> key, final T value) {
        Holder.Reference<T> reference = new Holder.Reference<>(key, value);
        entries.put(key, reference);
        return reference;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<Holder.Reference<T>> get(final ResourceKey<T> key) {
        return Optional.ofNullable((Holder.Reference<T>) entries.get(key));
    }
}
