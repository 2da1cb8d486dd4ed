// Stand-in for Paper's MavenLibraryResolver: holds the Maven dependencies and repositories a plugin asks
// for; the server resolves them later (this stand-in does no resolving itself).
package io.papermc.paper.plugin.loader.library.impl;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

public class MavenLibraryResolver implements ClassPathLibrary {
    /** The remote repository plugins are meant to use; the stand-in server takes its URL from a system property. */
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = System.getProperty("taerra.maven.central", "");

    private final List<Dependency> dependencies = new ArrayList<>();
    private final List<RemoteRepository> repositories = new ArrayList<>();

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public void addRepository(RemoteRepository remoteRepository) {
        repositories.add(remoteRepository);
    }

    public List<Dependency> getDependencies() {
        return List.copyOf(dependencies);
    }

    public List<RemoteRepository> getRepositories() {
        return List.copyOf(repositories);
    }
}
