package net.evravia.taerra.mod.web;

import java.lang.reflect.Type;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * The Taerra web client: HTTP fetches (gzip-aware), the auth cookie, and the
 * web socket. {@link WebClientImpl} is its only implementation.
 */
public sealed interface WebClient permits WebClientImpl {
    String base();

    /**
     * Returns the raw response, already un-gzipped. Given an etag, the server may answer 304 with
     * an empty body.
     */
    CompletableFuture<HttpResponse<byte[]>> get(String path, @Nullable String etag);

    /**
     * GETs path and reports the decoded JSON on the game thread; null on a 204.
     * Any other non-200 status or a failure is only logged.
     */
    <T> void json(String path, Type type, Consumer<@Nullable T> then);

    /**
     * Sends a JSON request for its status code on the game thread; 0 on network
     * failure.
     */
    void send(String method, String path, @Nullable Object body, IntConsumer then);

    /**
     * Sends a JSON request and reports (status, body) on the game thread; status
     * 0 on network failure.
     */
    void request(String method, String path, @Nullable Object body, BiConsumer<Integer, @Nullable String> then);

    /**
     * Connects to the base URL's "/ws" endpoint, carrying the same session cookie as HTTP
     * requests.
     */
    CompletableFuture<WebSocket> socket(WebSocket.Listener listener);

    /**
     * Runs the task on the game thread, dropping it once closed.
     */
    void execute(Runnable task);

    /**
     * Tasks passed to execute before or after this call no longer run.
     */
    void close();
}
