// Stand-in for Fabric Loader's ModContainer: a loaded mod.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod: its metadata and its entrypoint class names by key ("client", "modmenu", ...). */
public interface ModContainer {
    ModMetadata getMetadata();

    Map<String, List<String>> entrypoints();
}
