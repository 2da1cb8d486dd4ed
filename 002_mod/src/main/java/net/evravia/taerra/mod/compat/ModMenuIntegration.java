/*
 * Gives Mod Menu a factory that builds the settings screen over the parent screen it is handed,
 * backed by the client's shared settings instance.
 */
package net.evravia.taerra.mod.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.evravia.taerra.mod.TaerraClient;
import net.evravia.taerra.mod.gui.screen.SettingsScreen;

import org.jetbrains.annotations.NotNull;

/**
 * Mod Menu integration: opens {@link SettingsScreen} from the mod list.
 */
public final class ModMenuIntegration implements ModMenuApi {

    @Override
    public @NotNull ConfigScreenFactory<?> getModConfigScreenFactory() {
        // settings() is read only when the screen is built, so it throws if client initialization
        // has not run yet.
        return parent -> new SettingsScreen(parent, TaerraClient.settings(), null);
    }
}
