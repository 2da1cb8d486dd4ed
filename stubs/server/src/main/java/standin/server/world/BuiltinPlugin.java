// Stand-in server: a plain Plugin for an integration the server plays itself (WorldGuard, Chunky, ChunkyBorder).
package standin.server.world;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

final class BuiltinPlugin implements Plugin {
    private final String name;
    private final Server server;
    private final File dataFolder;
    private final Logger logger;
    private final FileConfiguration config = new YamlConfiguration();

    BuiltinPlugin(String name, Server server, File dataFolder) {
        this.name = name;
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return new PluginMeta() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getVersion() {
                return "stand-in";
            }

            @Override
            public String getAPIVersion() {
                return null;
            }
        };
    }

    @Override
    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Writes nothing, unlike JavaPlugin, whose saveConfig stores getConfig() as config.yml in the
     * data folder.
     */
    @Override
    public void saveConfig() {
    }

    @Override
    public void saveDefaultConfig() {
    }

    /**
     * Leaves the config untouched, unlike JavaPlugin, which reloads it from config.yml.
     */
    @Override
    public void reloadConfig() {
    }

    /**
     * Always null here, where JavaPlugin looks the name up inside the plugin jar.
     */
    @Override
    public InputStream getResource(String filename) {
        return null;
    }

    /** Built-in plugins register no lifecycle handlers. */
    @Override
    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return new LifecycleEventManager<>() {
            @Override
            public <E extends LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super Plugin, ? extends E> eventType, LifecycleEventHandler<? super E> handler) {
            }
        };
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return name;
    }
}
