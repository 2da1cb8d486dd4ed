// Stand-in for Paper's RegistryAccess: the entry point to the server's registries.
package io.papermc.paper.registry;

import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return Objects.requireNonNull(Holder.instance, "RegistryAccess.setRegistryAccess has not been called");
    }

    /** Called once by the server before any plugin code runs. */
    static void setRegistryAccess(RegistryAccess access) {
        if (Holder.instance != null) {
            throw new IllegalStateException("RegistryAccess is already set");
        }
        Holder.instance = access;
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);

    final class Holder {
        private static volatile RegistryAccess instance;

        private Holder() {
        }
    }
}
