// Stand-in for Fabric Loader's ModMetadata: what fabric.mod.json says about a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** A mod's id, version, name and description. */
public interface ModMetadata {
    String getId();

    Version getVersion();

    String getName();

    String getDescription();
}
