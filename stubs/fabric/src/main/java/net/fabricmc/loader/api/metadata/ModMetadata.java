// Stand-in for Fabric Loader's ModMetadata: what fabric.mod.json says about a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** A mod's id and version. */
public interface ModMetadata {
    String getId();

    Version getVersion();
}
