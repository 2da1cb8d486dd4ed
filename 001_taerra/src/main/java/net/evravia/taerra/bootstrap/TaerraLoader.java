/*
 * Paper plugin loader that runs before the plugin classes load. It reads a "libraries" property
 * from a properties file bundled in the jar and queues each comma-separated Maven coordinate for
 * resolution against the Maven Central default mirror. A missing resource throws
 * IllegalStateException, and a read failure is rethrown as UncheckedIOException, so the plugin
 * cannot load without its library list.
 */
package net.evravia.taerra.bootstrap;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Resolves the plugin's runtime libraries from Maven Central, reading their coordinates from a
 * resource bundled in the plugin jar.
 */
@SuppressWarnings("UnstableApiUsage")
public final class TaerraLoader implements PluginLoader {

    private static final String LIBRARIES_RESOURCE = "taerra-libraries.properties";

    @Override
    public void classloader(final PluginClasspathBuilder classpathBuilder) {
        final var libraries = new Properties();
        // The resource is looked up through the plugin's own class loader, and try-with-resources
        // closes the stream.
        try (final var input = this.getClass().getClassLoader().getResourceAsStream(LIBRARIES_RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException(LIBRARIES_RESOURCE + " is missing from the plugin jar");
            }
            libraries.load(input);
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }

        final var resolver = new MavenLibraryResolver();
        // For example "a:b:1, c:d:2," yields "a:b:1" and "c:d:2" after strip, and the trailing
        // empty entry is skipped. A missing property defaults to "", which gives one blank entry
        // and so no dependencies.
        for (final String coordinates : libraries.getProperty("libraries", "").split(",")) {
            if (!coordinates.isBlank()) {
                // Each dependency is added with a null scope.
                resolver.addDependency(new Dependency(new DefaultArtifact(coordinates.strip()), null));
            }
        }
        resolver.addRepository(new RemoteRepository.Builder("central", "default", MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());
        classpathBuilder.addLibrary(resolver);
    }
}
