// Stand-in implementation of Fabric Loader: reads fabric.mod.json files from the class path.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The loader singleton. Mods are read lazily from the class path on first use. */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private volatile Path gameDir = Path.of("").toAbsolutePath();
    /** Where mods' fabric.mod.json files and entrypoint classes are found. */
    private volatile ClassLoader classLoader = FabricLoaderImpl.class.getClassLoader();
    private boolean scanned;

    private FabricLoaderImpl() {
    }

    private record Metadata(String getId, Version getVersion) implements ModMetadata {
    }

    private record Container(ModMetadata getMetadata, Map<String, List<String>> entrypoints) implements ModContainer {
    }

    /** Sets the game directory (config goes in its {@code config} folder). */
    public void setGameDir(final Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** Sets the class loader holding the mods (a mod jar loaded by the client); scanned on first use. */
    public void setClassLoader(final ClassLoader loader) {
        classLoader = loader;
    }

    /** Adds the mod described by a fabric.mod.json document. */
    public synchronized ModContainer addMod(final JsonObject json) {
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    // The adapter of an object entry is ignored, and the value must be a class
                    // name. Fabric Loader also takes class::member references.
                    classes.add(element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString()
                            : element.getAsString());
                }
                entrypoints.put(entry.getKey(), List.copyOf(classes));
            }
        }
        String id = json.get("id").getAsString();
        // A missing version becomes 0.0.0, where Fabric Loader rejects the file.
        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
        ModContainer container = new Container(new Metadata(id, Version.of(version)), Map.copyOf(entrypoints));
        mods.put(id, container);
        return container;
    }

    /**
     * Only mods found by their fabric.mod.json or added with addMod appear. Fabric Loader also
     * lists built-in mods such as minecraft and java.
     */
    private synchronized Map<String, ModContainer> mods() {
        if (!scanned) {
            scanned = true;
            try {
                Enumeration<URL> files = classLoader.getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        if (!mods.containsKey(json.get("id").getAsString())) {
                            addMod(json);
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(final String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public synchronized Collection<ModContainer> getAllMods() {
        return List.copyOf(mods().values());
    }

    @Override
    public <T> List<T> getEntrypoints(final String key, final Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModContainer mod : getAllMods()) {
            for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    Class<?> cls = Class.forName(className, true, classLoader);
                    // Each call builds new instances, whereas Fabric Loader creates each
                    // entrypoint once and hands back the same object.
                    result.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className + " of " + mod.getMetadata().getId(), e);
                }
            }
        }
        return result;
    }
}
