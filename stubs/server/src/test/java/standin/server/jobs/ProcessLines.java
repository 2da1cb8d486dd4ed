package standin.server.jobs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A started process with its output lines collected (and echoed, tagged with its name) to wait for, and lines
 * of input written to it. The stand-in server and client tests run their programs with it.
 */
public final class ProcessLines {

    private final Process process;
    private final Writer input;
    private final List<String> output = new ArrayList<>();
    private int read;

    /** Starts the process, standard error with standard output; each output line is echoed as "[name] line". */
    public ProcessLines(final ProcessBuilder builder, final String name) throws IOException {
        this.process = builder.redirectErrorStream(true).start();
        this.input = new OutputStreamWriter(this.process.getOutputStream(), StandardCharsets.UTF_8);
        final Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    System.out.println("[" + name + "] " + line);
                    synchronized (this.output) {
                        this.output.add(line);
                        this.output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, name + " output");
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes input (one or more lines); the output after it is what {@link #await} reads next. */
    public void write(final String lines) throws IOException {
        synchronized (this.output) {
            this.read = this.output.size();
        }
        this.input.write(lines + "\n");
        this.input.flush();
    }

    /** Waits for an output line that matches, after the last input; returns it. */
    public String await(final Predicate<String> match, final int seconds) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        synchronized (this.output) {
            while (true) {
                for (int i = this.read; i < this.output.size(); i++) {
                    if (match.test(this.output.get(i))) {
                        return this.output.get(i);
                    }
                }
                final long left = end - System.nanoTime();
                if (left <= 0 || !this.process.isAlive() && this.read >= this.output.size()) {
                    throw new AssertionError("No such output line; output since the last input:\n"
                            + String.join("\n", this.output.subList(this.read, this.output.size())));
                }
                this.output.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
            }
        }
    }

    /** The output lines since the last input. */
    public List<String> since() {
        synchronized (this.output) {
            return List.copyOf(this.output.subList(this.read, this.output.size()));
        }
    }

    /** Writes the line that ends the program and waits up to the seconds for the end, else ends it by force. */
    public void end(final String line, final int seconds) throws Exception {
        if (this.process.isAlive()) {
            this.write(line);
            if (!this.process.waitFor(seconds, TimeUnit.SECONDS)) {
                this.process.destroyForcibly();
            }
        }
    }
}
