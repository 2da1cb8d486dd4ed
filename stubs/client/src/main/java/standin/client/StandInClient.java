// Stand-in client: the client itself. Does Minecraft's part in running the mod and no more: loads the mod jar,
// creates the game, joins the stand-in server over the game link, and runs 20 ticks a second on the main thread,
// each running one input action, the tasks and tick events, and drawing a frame (screen or HUD) and the level.
package standin.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.locale.Language;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public final class StandInClient {
    private static final String USAGE = "usage: java -jar stand-in-client.jar --mod <mod.jar> [--name Player]"
            + " [--server localhost:25565] [--folder client] [--size 854x480] [--scale 2]";
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /**
     * Fixed at a standing player's eye height for every tick, whereas in Minecraft the eye height
     * drops while the player crouches.
     */
    private static final float EYE_HEIGHT = 1.62f;

    final Minecraft mc;
    final Path folder;
    final GameLink link;
    final Actions actions;
    long ticks;
    private BufferedImage frame;
    private Screen shown;
    private Set<String> levelLines = Set.of();

    private StandInClient(Minecraft mc, Path folder, String name, String server) {
        this.mc = mc;
        this.folder = folder;
        this.link = new GameLink(mc, name, server);
        this.actions = new Actions(this);
        this.frame = blank();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        final Map<String, String> options = new HashMap<>(Map.of("name", "Player", "server", "localhost:25565",
                "folder", "client", "size", "854x480", "scale", "2"));
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length || !options.containsKey(args[i].substring(2))
                    && !args[i].equals("--mod")) {
                fail(USAGE);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        if (!options.containsKey("mod")) {
            fail(USAGE);
        }
        final Path modJar = Path.of(options.get("mod")).toAbsolutePath();
        if (!Files.isRegularFile(modJar)) {
            fail("No mod jar at " + modJar);
        }
        final String[] size = options.get("size").split("x");
        final Path folder = Path.of(options.get("folder")).toAbsolutePath();
        Files.createDirectories(folder);

        // The mod: its own class loader over the client's, its fabric.mod.json and English texts.
        final URLClassLoader loader = new URLClassLoader(new URL[]{modJar.toUri().toURL()}, StandInClient.class.getClassLoader());
        final URL modJson = loader.findResource("fabric.mod.json");
        if (modJson == null) {
            fail("No fabric.mod.json in " + modJar);
        }
        final JsonObject json;
        try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Thread.currentThread().setContextClassLoader(loader);
        FabricLoaderImpl.INSTANCE.setClassLoader(loader);
        FabricLoaderImpl.INSTANCE.setGameDir(folder);
        FabricLoaderImpl.INSTANCE.addMod(json);
        final String id = json.get("id").getAsString();
        // Only the mod's en_us texts are loaded, and the join line always says en_us. Minecraft
        // loads en_us and then lays the chosen language over it.
        Language.inject(Language.fromResources(loader, "assets/" + id + "/lang/en_us.json"));

        final Minecraft mc = new Minecraft(new Window(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                Integer.parseInt(options.get("scale"))), new Font());
        final StandInClient client = new StandInClient(mc, folder, options.get("name"), options.get("server"));
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        System.out.println("[client] " + id + " " + json.get("version").getAsString() + " loaded, game folder " + folder);
        try {
            client.link.connect();
        } catch (IOException e) {
            fail("Cannot reach the server at " + options.get("server") + ": " + e);
        }
        client.actions.start();
        client.run();
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(2);
    }

    /** Ticks 20 times a second until quit. */
    private void run() {
        long next = System.nanoTime();
        while (true) {
            tick();
            next += TICK_NANOS;
            final long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            } else if (sleep < -TICK_NANOS * 20) {
                next = System.nanoTime();
            }
        }
    }

    private void tick() {
        ticks++;
        safely("input", actions::step);
        safely("tasks", mc::runAllTasks);
        safely("tick", () -> {
            final LocalPlayer player = mc.player;
            final ClientLevel level = mc.level;
            if (player != null) {
                player.startTick();
            }
            if (level != null) {
                level.setGameTime(level.getGameTime() + 1);
                level.setDayTime(level.getDayTime() + 1);
            }
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
            if (mc.screen != null) {
                mc.screen.tick();
            }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        });
        noteScreen();
        // A frame is drawn exactly once per tick with the partial tick fixed at 1, unlike
        // Minecraft, which renders frames apart from its 20 Hz ticks and interpolates between
        // them.
        safely("frame", this::draw);
        safely("level", this::renderLevel);
        noteScreen();
    }

    private void safely(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            System.out.println("[error] " + what + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    /** Prints the open screen's class whenever it changes. */
    private void noteScreen() {
        final Screen screen = mc.screen;
        if (screen != shown) {
            shown = screen;
            System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName().isEmpty()
                    ? screen.getClass().getName() : screen.getClass().getSimpleName()));
        }
    }

    private BufferedImage blank() {
        final Window window = mc.getWindow();
        return new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
    }

    BufferedImage frame() {
        return frame;
    }

    /** Draws the open screen, or the HUD while in a world. */
    private void draw() {
        final BufferedImage image = blank();
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, mc.getWindow().getGuiScale());
        mc.getDeltaTracker().set(1);
        final Screen screen = mc.screen;
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, actions.mouseX(), actions.mouseY(), 1);
        } else if (mc.player != null && mc.level != null) {
            HudElementRegistry.render(graphics, mc.getDeltaTracker());
            graphics.extractDeferredElements();
        }
        graphics.graphics().dispose();
        frame = image;
    }

    /** Raises COLLECT_SUBMITS with the camera at the player's eyes; prints the submissions that are new. */
    private void renderLevel() {
        final LocalPlayer player = mc.player;
        final ClientLevel level = mc.level;
        if (player == null || level == null) {
            levelLines = Set.of();
            return;
        }
        final LevelRenderState state = new LevelRenderState();
        final CameraRenderState camera = state.cameraRenderState;
        final Vec3 at = player.getPosition(1);
        camera.pos = new Vec3(at.x, at.y + EYE_HEIGHT, at.z);
        camera.orientation = new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(player.getViewYRot(1)),
                -(float) Math.toRadians(player.getViewXRot(1)), 0);
        camera.initialized = true;
        state.gameTime = level.getGameTime();
        final List<String> lines = new ArrayList<>();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(
                LevelRenderContext.of(state, new PoseStack(), new SubmitNodeCollector(lines::add)));
        final Set<String> now = new LinkedHashSet<>(lines);
        now.stream().filter(line -> !levelLines.contains(line)).forEach(System.out::println);
        levelLines = now;
    }

    /** Leaves the server (disconnect events, `quit`) and exits. */
    void quit() {
        link.leave();
        System.out.println("[client] quit");
        System.exit(0);
    }
}
