// Stand-in server: loads a plugin jar as Paper does. Reads paper-plugin.yml; runs the `loader:` class (in a
// class loader over the jar alone) to collect libraries; resolves them; creates `main:` in a class loader
// over the jar and the libraries (parent: the server's class loader; then the class loaders of the plugins
// it names `join-classpath`) and initialises it.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import com.mojang.brigadier.CommandDispatcher;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class JarPluginLoader {
    /** The parts of paper-plugin.yml the server uses. */
    record Meta(Path jar, String getName, String getVersion, String getAPIVersion, String main, String loader,
                List<Dependency> dependencies) implements PluginMeta {
    }

    /** An entry of `dependencies: server:`, with Paper's defaults; `load: AFTER` is not read. */
    record Dependency(String name, boolean loadBefore, boolean required, boolean joinClasspath) {
    }

    /** A loaded, initialised, not yet enabled plugin. */
    record Loaded(JavaPlugin plugin, StandInLifecycleManager lifecycle, URLClassLoader classLoader) {
    }

    private JarPluginLoader() {
    }

    static Meta readMeta(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            final ZipEntry entry = file.getEntry("paper-plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " has no paper-plugin.yml");
            }
            try (InputStream input = file.getInputStream(entry)) {
                final Map<String, Object> yaml = new Yaml().load(input);
                final String name = string(yaml, "name");
                final String main = string(yaml, "main");
                if (name == null || main == null) {
                    throw new IOException("paper-plugin.yml of " + jar + " needs name and main");
                }
                final List<Dependency> dependencies = new ArrayList<>();
                // Only the `server:` section is read; Paper's paper-plugin.yml also has a
                // `bootstrap:` dependency section and a `bootstrapper:` class, and both are
                // ignored here.
                if (yaml.get("dependencies") instanceof Map<?, ?> all && all.get("server") instanceof Map<?, ?> server) {
                    server.forEach((plugin, settings) -> {
                        final Map<?, ?> values = settings instanceof Map<?, ?> map ? map : Map.of();
                        dependencies.add(new Dependency(plugin.toString(), "BEFORE".equals(values.get("load")),
                                !Boolean.FALSE.equals(values.get("required")),
                                !Boolean.FALSE.equals(values.get("join-classpath"))));
                    });
                }
                return new Meta(jar, name, string(yaml, "version"), string(yaml, "api-version"), main,
                        string(yaml, "loader"), dependencies);
            }
        }
    }

    private static String string(Map<String, Object> yaml, String key) {
        final Object value = yaml.get(key);
        return value == null ? null : value.toString();
    }

    /** Loads the jar; `joined` are the class loaders of the plugins it names `join-classpath`. */
    static Loaded load(StandInServer server, Meta meta, List<ClassLoader> joined,
                       CommandDispatcher<CommandSourceStack> dispatcher) throws Exception {
        final Path jar = meta.jar();
        final ClassLoader parent = JarPluginLoader.class.getClassLoader();
        final List<URL> urls = new ArrayList<>();
        urls.add(url(jar));
        if (meta.loader() != null) {
            final List<ClassPathLibrary> libraries = new ArrayList<>();
            final PluginClasspathBuilder builder = new PluginClasspathBuilder() {
                @Override
                public PluginClasspathBuilder addLibrary(ClassPathLibrary library) {
                    libraries.add(library);
                    return this;
                }
            };
            try (URLClassLoader loaderClassLoader = new URLClassLoader(meta.getName() + " loader",
                    new URL[] {url(jar)}, parent)) {
                final PluginLoader loader = loaderClassLoader.loadClass(meta.loader()).asSubclass(PluginLoader.class)
                        .getDeclaredConstructor().newInstance();
                loader.classloader(builder);
            }
            for (ClassPathLibrary library : libraries) {
                // Only MavenLibraryResolver libraries are accepted here and any other kind throws;
                // Paper also puts a JarLibrary's jar on the plugin's class path.
                if (!(library instanceof MavenLibraryResolver resolver)) {
                    throw new IllegalArgumentException("Unsupported library " + library.getClass().getName());
                }
                for (Path path : MavenLibraries.resolve(meta.getName(), resolver)) {
                    urls.add(url(path));
                }
            }
        }
        final URLClassLoader classLoader = new URLClassLoader(meta.getName(), urls.toArray(URL[]::new), parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    return super.findClass(name);
                } catch (ClassNotFoundException notHere) {
                    for (ClassLoader other : joined) {
                        try {
                            return other.loadClass(name);
                        } catch (ClassNotFoundException ignored) {
                            // not there either
                        }
                    }
                    throw notHere;
                }
            }
        };
        final JavaPlugin plugin = classLoader.loadClass(meta.main()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        final StandInLifecycleManager lifecycle = new StandInLifecycleManager(meta.getName(), dispatcher);
        final File dataFolder = server.folder().resolve("plugins").resolve(meta.getName()).toFile();
        plugin.init(server, meta, dataFolder, classLoader, lifecycle);
        return new Loaded(plugin, lifecycle, classLoader);
    }

    private static URL url(Path path) throws MalformedURLException {
        return path.toUri().toURL();
    }
}
