package standin.server.jobs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The stand-in server with the built plugin, run as its admin runs it: its own process in a server folder, with
 * console lines on standard input and the log on standard output.
 */
public final class ServerProcess implements AutoCloseable {

    static final Path PLUGIN = Path.of(System.getProperty("taerra.plugin.jar", "../../001_taerra/target/taerra-1.0.0.jar"));

    private static ServerProcess shared;

    public final Path folder;
    public final int gamePort;
    public final int webPort;
    private final ProcessLines lines;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Starts a server in the folder with the plugin and the other plugin jars; the plugin's config is written first
     * when the folder has none.
     */
    public ServerProcess(final Path folder, final String config, final Path... plugins) throws Exception {
        this.folder = folder;
        final Path properties = folder.resolve("server.properties");
        final Path configFile = folder.resolve("plugins/TAERRA/config.yml");
        if (Files.exists(properties)) {
            this.gamePort = Integer.parseInt(Files.readAllLines(properties).stream()
                    .filter(line -> line.startsWith("server-port=")).findFirst().orElseThrow().substring(12));
            this.webPort = Integer.parseInt(Files.readAllLines(configFile).stream()
                    .filter(line -> line.strip().startsWith("port:")).findFirst().orElseThrow().strip().substring(5).strip());
        } else {
            this.gamePort = freePort();
            this.webPort = freePort();
            Files.createDirectories(configFile.getParent());
            Files.writeString(properties, "server-port=" + this.gamePort + "\n");
            Files.writeString(configFile, "web:\n  host: 127.0.0.1\n  port: " + this.webPort + "\n" + config);
        }
        final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Other modules' tests start the built server jar; this module's start its classes.
        final List<String> command = new ArrayList<>(List.of(java));
        // The server resolves the plugin's libraries from the build's local repository.
        if (System.getProperty("maven.repo.local") != null) {
            command.add("-Dmaven.repo.local=" + System.getProperty("maven.repo.local"));
        }
        command.addAll(System.getProperty("taerra.server.jar") == null
                ? List.of("-cp", System.getProperty("java.class.path"), "standin.server.StandInServer")
                : List.of("-jar", System.getProperty("taerra.server.jar")));
        command.addAll(List.of("--folder", folder.toString(), "--plugin", PLUGIN.toString()));
        for (final Path plugin : plugins) {
            command.addAll(List.of("--plugin", plugin.toString()));
        }
        this.lines = new ProcessLines(new ProcessBuilder(command), "server");
        this.await(line -> line.contains("Done ("), 60);
    }

    /** One server, with the overworld and the nether on the map, for the tests that need no start of their own. */
    public static synchronized ServerProcess shared() throws Exception {
        if (shared == null) {
            shared = new ServerProcess(Files.createTempDirectory("taerra-server"),
                    "worlds:\n- minecraft:overworld\n- minecraft:the_nether\n");
            final ServerProcess server = shared;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    server.close();
                } catch (Exception ignored) {
                    // the JVM ends anyway
                }
            }));
        }
        return shared;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Types a console line; the output after it is what {@link #await} reads next. */
    public void console(final String line) throws IOException {
        this.lines.write(line);
    }

    /** Waits for an output line that matches, after the last console line; returns it. */
    public String await(final Predicate<String> match, final int seconds) throws InterruptedException {
        return this.lines.await(match, seconds);
    }

    public String await(final String text) throws InterruptedException {
        return this.await(line -> line.contains(text), 30);
    }

    /** Runs a console command and waits for a line holding the text. */
    public String command(final String line, final String expected) throws Exception {
        this.console(line);
        return this.await(expected);
    }

    public HttpResponse<String> http(final String method, final String path, final String body, final String... headers) {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.webPort + path))
                .timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        try {
            return this.http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }

    public HttpResponse<String> get(final String path, final String... headers) {
        return this.http("GET", path, null, headers);
    }

    /** Logs a browser in with the player's `/taerra login` code, sending the extra headers too; returns its cookie. */
    public String webLogin(final LinkPlayer player, final String... headers) throws InterruptedException {
        final List<String> all = new ArrayList<>(List.of("Sec-Fetch-Site", "same-origin"));
        all.addAll(List.of(headers));
        final HttpResponse<String> login = this.http("POST", "/api/login", player.loginCode(), all.toArray(String[]::new));
        if (login.statusCode() != 200) {
            throw new AssertionError("Log-in refused with " + login.statusCode() + ": " + login.body());
        }
        return login.headers().allValues("Set-Cookie").stream().filter(value -> value.startsWith("taerra_session="))
                .map(value -> value.split(";", 2)[0]).findFirst().orElseThrow();
    }

    public LinkPlayer join(final String name) throws Exception {
        return new LinkPlayer(this.gamePort, name);
    }

    /** Types `stop` and waits for the process to end. */
    @Override
    public void close() throws Exception {
        this.lines.end("stop", 30);
    }
}
