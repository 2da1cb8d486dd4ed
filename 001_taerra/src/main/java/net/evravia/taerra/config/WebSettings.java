package net.evravia.taerra.config;

import net.evravia.taerra.util.Names;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the web server settings from the plugin config.
 */
public final class WebSettings {

    private static final int DEFAULT_PORT = 8100;

    private final @NotNull Plugin plugin;

    public WebSettings(final @NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * @return The host the web server binds to
     */
    public @NotNull String host() {
        // By default the server binds to all interfaces.
        return this.plugin.getConfig().getString("web.host", "0.0.0.0");
    }

    /**
     * @return The port of the web server
     */
    public int port() {
        return this.plugin.getConfig().getInt("web.port", WebSettings.DEFAULT_PORT);
    }

    /**
     * @return The address of the map as configured,
     * without trailing slash, empty if the address should be derived
     */
    public @NotNull String publicUrl() {
        // Surrounding whitespace and any number of trailing slashes are removed, so ".../map//"
        // becomes ".../map".
        return this.plugin.getConfig().getString("web.public-url", "").strip().replaceAll("/+$", "");
    }

    /**
     * The server address in front of the map.
     * A configured address is returned as it is,
     * otherwise it is built from the server IP (or `localhost`) and the web port.
     *
     * @return The server address
     */
    public @NotNull String baseUrl() {
        final @NotNull String configured = this.publicUrl();
        if (!configured.isEmpty()) {
            return configured;
        }

        // Bukkit returns an empty IP when no server IP is configured. The fallback is then
        // localhost.
        final @NotNull String ip = this.plugin.getServer().getIp();
        return "http://" + (ip.isBlank() ? "localhost" : ip) + ":" + this.port();
    }

    /**
     * The configured server name, cleaned up.
     *
     * @return The server name, empty if unset or rejected
     */
    public @NotNull String name() {
        final @Nullable String name = Names.of(this.rawName());
        return name == null ? "" : name;
    }

    /**
     * Whether a server name is set but got rejected.
     *
     * @return true if a name is set but got rejected
     */
    public boolean nameRejected() {
        final @NotNull String raw = this.rawName();
        // A blank name counts as unset, not as rejected.
        return !raw.isBlank() && this.name().isEmpty();
    }

    private @NotNull String rawName() {
        return this.plugin.getConfig().getString("web.name", "");
    }

}
