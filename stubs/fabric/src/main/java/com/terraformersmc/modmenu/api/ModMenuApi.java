// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint that gives a mod's config screen.
package com.terraformersmc.modmenu.api;

/** A mod's Mod Menu integration; the client finds it with {@code FabricLoader.getEntrypoints("modmenu", ModMenuApi.class)}. */
public interface ModMenuApi {
    /** The config screen factory; the default gives no screen (null). */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
