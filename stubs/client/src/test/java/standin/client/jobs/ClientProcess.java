package standin.client.jobs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import standin.server.jobs.ProcessLines;

/**
 * The stand-in client with the built mod, run as a player runs it: its own process with a game folder,
 * input actions on standard input and what it shows on standard output.
 */
final class ClientProcess implements AutoCloseable {

    static final Path MOD = Path.of(System.getProperty("taerra.mod.jar", "../../002_mod/target/taerra-mod-1.0.0.jar"));
    /** The stand-in of the desktop's file chooser, which SDL finds on the PATH. */
    static final Path DESKTOP = Path.of("desktop").toAbsolutePath();

    final Path folder;
    private final ProcessLines lines;
    private int shots;

    ClientProcess(final Path folder, final String name, final int gamePort, final String... options) throws Exception {
        this.folder = folder;
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.client.StandInClient", "--mod", MOD.toString(),
                "--name", name, "--server", "127.0.0.1:" + gamePort, "--folder", folder.toString()));
        command.addAll(List.of(options));
        final ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("PATH", DESKTOP + File.pathSeparator + System.getenv("PATH"));
        builder.directory(folder.toFile());
        this.lines = new ProcessLines(builder, "client");
        this.await("[link] joined ");
    }

    /** Sends input actions, one a line; the output after them is what {@link #await} reads next. */
    void act(final String... actions) throws IOException {
        this.lines.write(String.join("\n", actions));
    }

    /** Waits for an output line that matches, after the last actions; returns it. */
    String await(final Predicate<String> match, final int seconds) throws InterruptedException {
        return this.lines.await(match, seconds);
    }

    String await(final String text) throws InterruptedException {
        return this.await(line -> line.contains(text), 20);
    }

    /** Sends the actions and waits for a line holding the text. */
    String expect(final String expected, final String... actions) throws Exception {
        this.act(actions);
        return this.await(expected);
    }

    /** The output lines since the last actions. */
    List<String> since() {
        return this.lines.since();
    }

    /** Takes a screenshot after the actions (and a settle of two ticks) and reads it. */
    BufferedImage screenshot(final String... actions) throws Exception {
        final String name = "shot-" + ++this.shots + ".png";
        final List<String> all = new ArrayList<>(List.of(actions));
        all.addAll(List.of("wait 2", "screenshot " + name));
        this.act(all.toArray(String[]::new));
        final String line = this.await("[screenshot] ");
        return ImageIO.read(Path.of(line.substring("[screenshot] ".length())).toFile());
    }

    /** Types `quit` and waits for the process to end. */
    @Override
    public void close() throws Exception {
        this.lines.end("quit", 20);
    }
}
