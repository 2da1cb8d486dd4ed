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
import net.minecraft.client.sounds.SoundManager;

import org.jetbrains.annotations.Nullable;

/**
 * The client. {@link #getInstance()} is the one the stand-in client made (the constructor sets it).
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
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final DeltaTracker.Simple deltaTracker = new DeltaTracker.Simple(1);
    private final SoundManager soundManager = new SoundManager();
    private volatile @Nullable ClientPacketListener connection;
    private volatile @Nullable ServerData currentServer;
    private final int fps = 60;

    /** Creates the client on the calling (main) thread and makes it the instance. */
    public Minecraft(final Window window, final Font font) {
        this.window = window;
        this.font = font;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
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

    // Threads and tasks.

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

    // Rendering state.

    public DeltaTracker.Simple getDeltaTracker() {
        return deltaTracker;
    }

    public int getFps() {
        return fps;
    }

    public AtlasManager getAtlasManager() {
        return AtlasManager.getInstance();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
