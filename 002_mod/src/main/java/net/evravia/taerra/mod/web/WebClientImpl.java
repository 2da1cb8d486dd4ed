package net.evravia.taerra.mod.web;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Implements WebClient over one HttpClient. Every HTTP request built by request() targets base
 * plus path, times out after 15 seconds, asks for gzip and carries the session cookie when a token
 * was given. Bodies read through BODY are gunzipped when the server says so. json, send and
 * request hand their results to execute, which runs them on the game thread and drops them once
 * close has set the closed flag. close also shuts the HttpClient down. socket opens the web socket
 * under the same base URL with the same cookie.
 */
public final class WebClientImpl implements WebClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Gson GSON = new Gson();

    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private static final String COOKIE = "taerra_session=";

    /**
     * The choice is made per response from Content-Encoding. A corrupt gzip body makes gunzip
     * throw UncheckedIOException, which fails the returned future.
     */
    private static final HttpResponse.BodyHandler<byte[]> BODY = info -> "gzip".equalsIgnoreCase(info.headers().firstValue("Content-Encoding").orElse(""))
            ? HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofByteArray(), WebClientImpl::gunzip)
            : HttpResponse.BodySubscribers.ofByteArray();

    private final String base;

    @Nullable
    private final String token;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Set only by close; checked inside every task that execute queues.
     */
    private boolean closed;

    public WebClientImpl(final String base, @Nullable final String token) {
        this.base = base;
        this.token = token;
    }

    /**
     * Inflates the whole body into memory at once.
     */
    static byte[] gunzip(final byte @NotNull [] in) {
        try (
                final @NotNull var gz = new GZIPInputStream(new ByteArrayInputStream(in))
        ) {
            return gz.readAllBytes();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String base() {
        return this.base;
    }

    @Override
    public CompletableFuture<HttpResponse<byte[]>> get(final String path, @Nullable final String etag) {
        final HttpRequest.Builder request = request(path);
        if (etag != null) {
            // With an ETag the server may answer 304. get leaves every status to its caller.
            request.header("If-None-Match", etag);
        }
        return this.http.sendAsync(request.build(), BODY);
    }

    @Override
    public <T> void json(final String path, @NotNull final Type type, @NotNull final Consumer<@Nullable T> then) {
        get(path, null).thenAccept(response -> {
            // Any other status, 304 included, is logged, and then is never called.
            if (response.statusCode() != 200 && response.statusCode() != 204) {
                LOGGER.warn("TAERRA: {} answered {}", path, response.statusCode());
                return;
            }
            // A 204 yields null without reading the body. A Gson parse error thrown here fails the
            // chain and is logged by exceptionally below.
            final T value = response.statusCode() == 204 ? null : GSON.fromJson(new String(response.body(), StandardCharsets.UTF_8), type);
            // Decoding runs on the HTTP client's thread, and only the callback moves to the game
            // thread.
            execute(() -> then.accept(value));
        }).exceptionally(error -> {
            LOGGER.warn("TAERRA: {} failed: {}", path, error.toString());
            return null;
        });
    }

    @Override
    public void send(final String method, final String path, @Nullable final Object body, @NotNull final IntConsumer then) {
        final HttpRequest request = request(path)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        // The body is discarded because only the status is reported. handle maps any failure, such
        // as a timeout or refused connection, to 0, so then runs in both cases unless the client
        // is closed.
        this.http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .handle((response, error) -> error == null ? response.statusCode() : 0)
                .thenAccept(status -> execute(() -> then.accept(status)));
    }

    @Override
    public void request(final String method, final String path, @Nullable final Object body, @NotNull final BiConsumer<Integer, @Nullable String> then) {
        final HttpRequest request = request(path)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        // handle can return only one value, so status and body travel as a two-element array. A
        // failure yields {0, null}.
        this.http.sendAsync(request, BODY)
                .handle((response, error) -> error == null
                        ? new Object[]{response.statusCode(), new String(response.body(), StandardCharsets.UTF_8)} : new Object[]{0, null})
                .thenAccept(result -> execute(() -> then.accept((Integer) result[0], (String) result[1])));
    }

    @Override
    public CompletableFuture<WebSocket> socket(final WebSocket.Listener listener) {
        final WebSocket.Builder builder = this.http.newWebSocketBuilder();
        if (this.token != null) {
            builder.header("Cookie", COOKIE + this.token);
        }
        return builder.buildAsync(URI.create(this.base.replaceFirst("^http", "ws") + "/ws"), listener);
    }

    @Override
    public void execute(@NotNull final Runnable task) {
        Minecraft.getInstance().execute(() -> {
            // The flag is read when the task runs, not when it is queued, so tasks queued before
            // close but run after it are dropped.
            if (!this.closed) {
                task.run();
            }
        });
    }

    @Override
    public void close() {
        this.closed = true;
        // Cancelling in-flight requests fails their futures. send and request then still queue a 0
        // status, which the closed flag drops, while json only logs.
        this.http.shutdownNow();
    }

    private HttpRequest.Builder request(final String path) {
        // URI.create throws IllegalArgumentException if base plus path is not a valid URI.
        final HttpRequest.Builder request = HttpRequest
                .newBuilder(URI.create(this.base + path))
                .timeout(TIMEOUT)
                .header("Accept-Encoding", "gzip");
        if (this.token != null) {
            request.header("Cookie", COOKIE + this.token);
        }
        return request;
    }
}
