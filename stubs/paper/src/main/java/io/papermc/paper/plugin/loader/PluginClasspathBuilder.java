// Stand-in for Paper's PluginClasspathBuilder: collects the libraries a plugin wants on its classpath.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary classPathLibrary);
}
