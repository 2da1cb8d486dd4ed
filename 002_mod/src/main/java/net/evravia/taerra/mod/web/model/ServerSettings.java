package net.evravia.taerra.mod.web.model;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The host's config as the settings panel shows it.
 *
 * @param revision
 *            the config's revision
 * @param settings
 *            the catalog of settings
 * @param worlds
 *            the configured worlds
 * @param layers
 *            the server's layers
 * @param values
 *            the raw settings
 * @param authors
 *            who last saved each key, when known
 * @param editors
 *            the current editors, when known
 */
public record ServerSettings(long revision, List<SettingInfo> settings, List<WorldInfo> worlds,
        List<LayerInfo> layers, JsonObject values, @Nullable Map<String, Author> authors,
        @Nullable List<Editor> editors) {

    /**
     * @return who last saved each key, when known
     */
    public @Nullable Map<String, Author> authors() {
        // Keyed by setting key. Null means authorship is not reported, not that nobody saved.
        return this.authors;
    }

    /**
     * @return the current editors, when known
     */
    public @Nullable List<Editor> editors() {
        // Null when editors are not reported. Callers must check before iterating.
        return this.editors;
    }

    /**
     * One setting, described for the panel.
     *
     * @param key
     *            the key the value lives at
     * @param kind
     *            the value's kind
     * @param editable
     *            whether the value may be changed
     * @param min
     *            the smallest acceptable value, for a range
     * @param max
     *            the largest acceptable value, for a range
     */
    public record SettingInfo(String key, String kind, boolean editable, @Nullable Integer min,
            @Nullable Integer max) {

        /**
         * @return the smallest acceptable value, for a range
         */
        public @Nullable Integer min() {
            // Null unless the setting is a range. The type is boxed so a missing bound stays
            // distinct from 0.
            return this.min;
        }

        /**
         * Same as min(): null unless the setting is a range.
         */
        public @Nullable Integer max() {
            return this.max;
        }
    }

    /**
     * One configured world.
     *
     * @param id
     *            the key the config lists it under
     * @param defaultName
     *            the world's default name
     * @param environment
     *            the world's dimension, when known
     */
    public record WorldInfo(String id, String defaultName, @Nullable String environment) {

        /**
         * @return the world's dimension, when known
         */
        public @Nullable String environment() {
            // Null when the host does not know the world's dimension.
            return this.environment;
        }
    }

    /**
     * One layer the server labels in its config.
     *
     * @param id
     *            the layer id
     * @param label
     *            the layer's label
     * @param present
     *            whether the layer is present
     */
    public record LayerInfo(String id, String label, boolean present) {
    }

    /**
     * Who last saved a key.
     *
     * @param name
     *            the editor's name, when known
     * @param at
     *            when the key was saved
     */
    public record Author(@Nullable String name, long at) {

        /**
         * @return the editor's name, when known
         */
        public @Nullable String name() {
            // Null when the saver's name is unknown; at is always present.
            return this.name;
        }
    }

    /**
     * One current editor.
     *
     * @param uuid
     *            the editor's id
     * @param name
     *            the editor's name
     * @param client
     *            the client the editor uses
     */
    public record Editor(String uuid, String name, String client) {
    }
}
