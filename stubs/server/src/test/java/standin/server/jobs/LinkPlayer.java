package standin.server.jobs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/** A player on the game link (../shared/LINK.md), as `nc localhost 25565` would be one. */
public final class LinkPlayer implements AutoCloseable {

    private final Socket socket;
    private final PrintWriter out;
    private final List<JsonObject> received = new ArrayList<>();
    private int read;
    public final JsonObject joined;

    LinkPlayer(final int port, final String name) throws Exception {
        // The player is a plain socket that exchanges newline-separated JSON objects, unlike a
        // real game client, which speaks Minecraft's binary, length-prefixed packet protocol.
        this.socket = new Socket("127.0.0.1", port);
        this.out = new PrintWriter(this.socket.getOutputStream(), true, StandardCharsets.UTF_8);
        final Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    synchronized (this.received) {
                        this.received.add(JsonParser.parseString(line).getAsJsonObject());
                        this.received.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // closed
            }
        }, "link " + name);
        reader.setDaemon(true);
        reader.start();
        this.send("{\"type\":\"join\",\"name\":\"" + name + "\"}");
        this.joined = this.await(line -> line.get("type").getAsString().equals("joined"));
    }

    /** Sends one JSON line; what arrives after it is what {@link #await} reads next. */
    public void send(final String json) {
        synchronized (this.received) {
            this.read = this.received.size();
        }
        this.out.println(json);
    }

    public JsonObject await(final Predicate<JsonObject> match) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        synchronized (this.received) {
            while (true) {
                for (int i = this.read; i < this.received.size(); i++) {
                    if (match.test(this.received.get(i))) {
                        return this.received.get(i);
                    }
                }
                final long left = end - System.nanoTime();
                if (left <= 0) {
                    throw new AssertionError("Nothing such arrived; received since the last send: "
                            + this.received.subList(this.read, this.received.size()));
                }
                this.received.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
            }
        }
    }

    /** Waits for a chat message holding the text; returns the message. */
    public String message(final String text) throws InterruptedException {
        return this.await(line -> line.get("type").getAsString().equals("message")
                && line.get("text").getAsString().contains(text)).get("text").getAsString();
    }

    /** Runs a command as this player and waits for a message holding the text. */
    public String command(final String command, final String expected) throws InterruptedException {
        this.send("{\"type\":\"command\",\"line\":" + quote(command) + "}");
        return this.message(expected);
    }

    /** Runs `/taerra login` as this player and returns the code of the `#login=` link it gives. */
    public String loginCode() throws InterruptedException {
        this.send("{\"type\":\"command\",\"line\":\"taerra login\"}");
        final String link = this.await(line -> line.get("type").getAsString().equals("message") && line.has("links")
                        && line.toString().contains("#login="))
                .getAsJsonArray("links").asList().stream().map(element -> element.getAsString())
                .filter(url -> url.contains("#login=")).findFirst().orElseThrow();
        return link.substring(link.indexOf("#login=") + "#login=".length());
    }

    static String quote(final String text) {
        return new JsonPrimitive(text).toString();
    }

    @Override
    public void close() throws IOException {
        this.out.println("{\"type\":\"quit\"}");
        this.socket.close();
    }
}
