// Stand-in for Fabric Loader's FabricLoader: directories, loaded mods and entrypoints, as TAERRA's mod and
// the stand-in client use them.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * The loader. Mods are read from every {@code fabric.mod.json} on the class path (or added with
 * {@code FabricLoaderImpl.INSTANCE.addMod}); the config directory is {@code ./config}.
 */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The config directory ({@code <game dir>/config}), created when missing. */
    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    /** New instances of the entrypoint classes of every mod under the key, e.g. "client". */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
