// Stand-in for Paper's PluginMeta: the plugin's descriptive data; only the members TAERRA calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();

    /** The Minecraft API version the plugin was built for, or null when unset. */
    String getAPIVersion();
}
