// Stand-in for Minecraft's ResourceKey: an id within a registry, only what TAERRA's mod and the stand-ins call.
package net.minecraft.resources;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** A registry entry's key: the registry's id and the entry's id. Interned, so == compares. */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(final Identifier registry, final Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(final ResourceKey<? extends Registry<T>> registry, final Identifier id) {
        return (ResourceKey<T>) intern(registry.identifier, id);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(final Identifier id) {
        return (ResourceKey<Registry<T>>) intern(Identifier.withDefaultNamespace("root"), id);
    }

    private static ResourceKey<?> intern(final Identifier registry, final Identifier id) {
        return KEYS.computeIfAbsent(registry + " / " + id, k -> new ResourceKey<>(registry, id));
    }

    public Identifier identifier() {
        return identifier;
    }

    /** Marker type for registry keys. */
    public interface Registry<T> {
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ResourceKey<?> key && key.registry.equals(registry) && key.identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, identifier);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
