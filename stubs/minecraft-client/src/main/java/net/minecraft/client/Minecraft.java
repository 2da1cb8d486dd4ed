// Stand-in for Minecraft's Minecraft (the client singleton): only what TAERRA's mod and the GUI stand-ins
// call. The stand-in client creates it and drives it (screens, ticks, tasks, connection, player, level).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

import org.jetbrains.annotations.Nullable;

/**
 * The client. {@link #getInstance()} is the one the stand-in client made (the constructor sets it,
 * or {@link #setInstance}); the thread that constructed it is the main thread ({@link #isSameThread}).
 * Tasks from {@link #execute} run when the client calls {@link #runAllTasks()}.
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public Font font;
    public volatile @Nullable Screen screen;
    public volatile @Nullable LocalPlayer player;
    public volatile @Nullable ClientLevel level;

    private final Window window;
    private final Thread mainThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final DeltaTracker.Simple deltaTracker = new DeltaTracker.Simple(1);
    private final SoundManager soundManager = new SoundManager();
    private volatile @Nullable ClientPacketListener connection;
    private volatile @Nullable ServerData currentServer;
    private volatile int fps = 60;

    /** Creates the client on the calling (main) thread and makes it the instance. */
    public Minecraft(final Window window, final Font font) {
        this.window = window;
        this.font = font;
        this.mainThread = Thread.currentThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static void setInstance(final Minecraft minecraft) {
        instance = minecraft;
    }

    public Window getWindow() {
        return window;
    }

    // Screens.

    /**
     * Closes the current screen (its {@code removed()} runs) and opens the new one: it is added and
     * initialised at the window's gui-scaled size. Null closes screens.
     */
    public void setScreen(final @Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Opens a screen (as setScreen). */
    public void setScreenAndShow(final @Nullable Screen next) {
        setScreen(next);
    }

    /** Re-initialises the current screen at the window's new gui-scaled size (after a resize). */
    public void resizeDisplay() {
        Screen current = screen;
        if (current != null) {
            current.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // Threads and tasks.

    public boolean isSameThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Queues a task to run on the main thread (at the client's next {@link #runAllTasks()}). */
    public void execute(final Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling (main) thread, including ones queued meanwhile. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    // Connection and world.

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(final @Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(final @Nullable ServerData server) {
        this.currentServer = server;
    }

    /** Whether a level is loaded. */
    public boolean hasSingleplayerServer() {
        return false;
    }

    // Rendering state.

    public DeltaTracker.Simple getDeltaTracker() {
        return deltaTracker;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(final int fps) {
        this.fps = fps;
    }

    public TextureManager getTextureManager() {
        return TextureManager.getInstance();
    }

    public AtlasManager getAtlasManager() {
        return AtlasManager.getInstance();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
