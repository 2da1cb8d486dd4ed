// Stand-in for Bukkit's JavaPlugin: the base class of a plugin's main class.
// A server creates the instance, calls init(...) once, then onEnable(); later onDisable().
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private File configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private LifecycleEventManager<Plugin> lifecycleManager;
    private FileConfiguration config;

    protected JavaPlugin() {
    }

    /** Called once by the server before onEnable; resources are read through the given class loader. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader,
                           LifecycleEventManager<Plugin> lifecycleManager) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialized");
        }
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        this.lifecycleManager = lifecycleManager;
        this.logger = Logger.getLogger(meta.getName());
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycleManager;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Re-reads config.yml from the data folder (empty when absent); the jar's config.yml gives the defaults. */
    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
            // no defaults
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    /** Copies config.yml from the plugin jar to the data folder unless it is already there. */
    @Override
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream input = getResource("config.yml")) {
            if (input == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, configFile.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, exception);
        }
    }

    /** A bundled resource of the plugin jar, or null; not cached, so an updated jar is read afresh. */
    @Override
    public InputStream getResource(String filename) {
        try {
            final URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            final URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
