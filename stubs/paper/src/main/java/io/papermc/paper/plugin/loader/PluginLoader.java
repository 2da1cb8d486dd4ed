// Stand-in for Paper's PluginLoader: a plugin's hook to build its classpath before it is loaded.
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
