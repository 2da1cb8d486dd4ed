package net.evravia.taerra.mod.util;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

/**
 * The native system file dialogs, via SDL3. The callback may fire on another thread, so the result
 * is handed to the game thread before the caller's continuation runs. The dialogs are parented to
 * the game window.
 */
public final class FileDialogs {
    private FileDialogs() {
    }

    /**
     * Chooses a JSON file; {@code then} receives null when cancelled.
     */
    public static void open(@NotNull final Consumer<@Nullable Path> then) {
        show(false, null, then);
    }

    public static void save(@NotNull final Path suggested, @NotNull final Consumer<@Nullable Path> then) {
        show(true, suggested.toString(), then);
    }

    private static void show(final boolean save, @Nullable final String location, @NotNull final Consumer<@Nullable Path> then) {
        // The dialog returns at once and answers later, so these native buffers must outlive this
        // method. They are freed only in the callback.
        final var name = MemoryUtil.memUTF8("JSON");
        final var pattern = MemoryUtil.memUTF8("json");
        final @Nullable ByteBuffer where = location == null ? null : MemoryUtil.memUTF8(location);
        final var filters = SDL_DialogFileFilter.calloc(1);
        filters.get(0).name(name).pattern(pattern);
        // The one-slot array lets the callback reach and free its own native stub.
        final SDL_DialogFileCallback[] callback = new SDL_DialogFileCallback[1];
        callback[0] = SDL_DialogFileCallback.create((userdata, files, filter) -> {
            // SDL passes a null list on error and a list whose first entry is null on cancel; its
            // zenity path answers cancel with an empty first entry. All three reach the caller as null.
            final long first = files == 0 ? 0 : MemoryUtil.memGetAddress(files);
            // The path is copied here, while the SDL-owned list is still valid.
            final @Nullable String chosen = first == 0 ? null : MemoryUtil.memUTF8(first);
            // Freeing is deferred to the game thread, which also guarantees the callback stub has
            // already returned.
            Minecraft.getInstance().execute(() -> {
                MemoryUtil.memFree(name);
                MemoryUtil.memFree(pattern);
                MemoryUtil.memFree(where);
                filters.free();
                callback[0].free();
                then.accept(chosen == null || chosen.isEmpty() ? null : Path.of(chosen));
            });
        });
        final long window = Minecraft.getInstance().getWindow().handle();
        if (save) {
            // Userdata 0: everything the callback needs is captured by the lambda.
            SDLDialog.SDL_ShowSaveFileDialog(callback[0], 0, window, filters, where);
        } else {
            SDLDialog.SDL_ShowOpenFileDialog(callback[0], 0, window, filters, where, false);
        }
    }
}
