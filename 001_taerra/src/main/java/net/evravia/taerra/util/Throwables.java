package net.evravia.taerra.util;

import java.util.concurrent.CompletionException;

import org.jetbrains.annotations.NotNull;

/**
 * Small helpers for describing failures without dumping stack traces.
 */
public final class Throwables {

    private Throwables() {
    }

    /**
     * Extracts the actual cause from {@link CompletionException} wrappers.
     */
    public static @NotNull Throwable unwrap(final @NotNull Throwable throwable) {
        // Only one layer is removed. A CompletionException without a cause is returned unchanged.
        return throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;
    }

    /**
     * A compact description of a failure, without a stack trace.
     */
    public static @NotNull String describe(final @NotNull Throwable throwable) {
        String message = throwable.getMessage();
        // A null or blank message falls back to the simple class name alone.
        return message == null || message.isBlank()
            ? throwable.getClass().getSimpleName()
            : throwable.getClass().getSimpleName() + ": " + message;
    }
}
