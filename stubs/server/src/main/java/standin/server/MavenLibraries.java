// Stand-in server: resolves a plugin's MavenLibraryResolver with maven-resolver, as Paper does. The local
// repository (~/.m2/repository or -Dmaven.repo.local) is read first; remote repositories with an empty
// URL are skipped; with none left the session is offline (POMs name Maven Central too). Artifacts the
// server already provides are left out of the result.
package standin.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.supplier.SessionBuilderSupplier;

final class MavenLibraries {
    private static final Logger LOGGER = Logger.getLogger("Libraries");
    /** Groups on the server's class path (Paper gives these to plugins); a second copy would clash. */
    private static final Set<String> SERVER_GROUPS = Set.of("net.kyori", "it.unimi.dsi", "com.google.code.gson",
            "org.yaml", "com.mojang", "org.slf4j", "org.apache.maven.resolver", "org.apache.maven");

    private MavenLibraries() {
    }

    static Path localRepository() {
        final String configured = System.getProperty("maven.repo.local");
        return configured != null && !configured.isBlank() ? Path.of(configured)
                : Path.of(System.getProperty("user.home"), ".m2", "repository");
    }

    /** The jars of the resolver's dependencies and their runtime dependencies. */
    static List<Path> resolve(String pluginName, MavenLibraryResolver resolver) throws DependencyResolutionException {
        final List<RemoteRepository> repositories = new ArrayList<>();
        for (RemoteRepository repository : resolver.getRepositories()) {
            if (repository.getUrl() != null && !repository.getUrl().isBlank()) {
                repositories.add(repository);
            }
        }
        final RepositorySystem system = new RepositorySystemSupplier().get();
        // The "simple" layout finds whatever lies in the local repository, whichever remote it came from.
        try (RepositorySystemSession.CloseableSession session = new SessionBuilderSupplier(system).get()
                .withLocalRepositories(new LocalRepository(localRepository(), "simple"))
                .setSystemProperties(System.getProperties())
                .setOffline(repositories.isEmpty())
                .build()) {
            final CollectRequest collect = new CollectRequest((Dependency) null, resolver.getDependencies(), repositories);
            final List<Path> jars = new ArrayList<>();
            for (ArtifactResult result : system.resolveDependencies(session, new DependencyRequest(collect, null))
                    .getArtifactResults()) {
                final Artifact artifact = result.getArtifact();
                if (SERVER_GROUPS.contains(artifact.getGroupId())) {
                    continue;
                }
                jars.add(artifact.getPath());
                LOGGER.info("[" + pluginName + "] Loaded library " + artifact);
            }
            return jars;
        } finally {
            system.shutdown();
        }
    }
}
