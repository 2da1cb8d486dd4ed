// Stand-in for Paper's ClassPathLibrary: a source of jars for a plugin's classpath.
package io.papermc.paper.plugin.loader.library;

public interface ClassPathLibrary {
}
