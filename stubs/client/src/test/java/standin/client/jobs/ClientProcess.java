package standin.client.jobs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The stand-in client with the built mod, run as a player runs it: its own process with a game folder,
 * input actions on standard input and what it shows on standard output.
 */
final class ClientProcess implements AutoCloseable {

    static final Path MOD = Path.of(System.getProperty("taerra.mod.jar", "../../002_mod/target/taerra-mod-1.0.0.jar"));

    final Path folder;
    private final Process process;
    private final Writer input;
    private final List<String> output = new ArrayList<>();
    private int read;
    private int shots;

    ClientProcess(final Path folder, final String name, final int gamePort, final String... options) throws Exception {
        this.folder = folder;
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.client.StandInClient", "--mod", MOD.toString(),
                "--name", name, "--server", "127.0.0.1:" + gamePort, "--folder", folder.toString()));
        command.addAll(List.of(options));
        this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
        this.input = new OutputStreamWriter(this.process.getOutputStream(), StandardCharsets.UTF_8);
        final Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    System.out.println("[client] " + line);
                    synchronized (this.output) {
                        this.output.add(line);
                        this.output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, "client output");
        reader.setDaemon(true);
        reader.start();
        this.await("[link] joined ");
    }

    /** Sends input actions, one a line; the output after them is what {@link #await} reads next. */
    void act(final String... actions) throws IOException {
        synchronized (this.output) {
            this.read = this.output.size();
        }
        this.input.write(String.join("\n", actions) + "\n");
        this.input.flush();
    }

    /** Waits for an output line that matches, after the last actions; returns it. */
    String await(final Predicate<String> match, final int seconds) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        synchronized (this.output) {
            while (true) {
                for (int i = this.read; i < this.output.size(); i++) {
                    if (match.test(this.output.get(i))) {
                        return this.output.get(i);
                    }
                }
                final long left = end - System.nanoTime();
                if (left <= 0 || !this.process.isAlive()) {
                    throw new AssertionError("No such output line; output since the last actions:\n"
                            + String.join("\n", this.output.subList(this.read, this.output.size())));
                }
                this.output.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
            }
        }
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
        synchronized (this.output) {
            return List.copyOf(this.output.subList(this.read, this.output.size()));
        }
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
        if (this.process.isAlive()) {
            this.act("quit");
            if (!this.process.waitFor(20, TimeUnit.SECONDS)) {
                this.process.destroyForcibly();
            }
        }
    }
}
