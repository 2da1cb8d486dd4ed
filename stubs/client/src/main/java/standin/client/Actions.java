// Stand-in client: the input actions read from stdin, one a line (keys, mouse, typing, moves, commands,
// screenshots, file dialog answers, dropped files, waits). The main thread runs them in order, one a tick;
// `wait <ticks>` holds the rest back, and a drag takes a tick per step.
package standin.client;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.lwjgl.sdl.SDLStdinc;

final class Actions {
    /** Stands for the end of stdin in the queue. */
    private static final String END = "\0end";
    private static final int DRAG_STEPS = 8;

    private final StandInClient client;
    private final Minecraft mc;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** The rest of an action that takes several ticks (a drag), one step a tick. */
    private final Deque<Runnable> steps = new ArrayDeque<>();
    private int waiting;
    private int mouseX;
    private int mouseY;
    private long lastClickTick = -100;
    private int lastClickButton;
    /** The mouse button held down since `press` (0: none); moving the mouse then drags. */
    private int held;

    Actions(StandInClient client) {
        this.client = client;
        this.mc = client.mc;
    }

    /** Reads stdin on a daemon thread; its end counts as `quit`. */
    void start() {
        Thread.ofPlatform().name("stdin").daemon().start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[error] stdin: " + e);
            }
            lines.add(END);
        });
    }

    int mouseX() {
        return mouseX;
    }

    int mouseY() {
        return mouseY;
    }

    /** Runs the next action unless a wait is counting down (main thread, once a tick). */
    void step() {
        if (waiting > 0) {
            waiting--;
            return;
        }
        if (!steps.isEmpty()) {
            steps.poll().run();
            return;
        }
        String line;
        while ((line = lines.poll()) != null && line.isBlank()) {
            // Blank lines take no tick.
        }
        if (line == null) {
            return;
        }
        if (line.equals(END)) {
            client.quit();
            return;
        }
        try {
            run(line.strip());
        } catch (RuntimeException e) {
            System.out.println("[error] " + line.strip() + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    private void run(String line) {
        final String[] words = line.split("\\s+");
        final String[] args = Arrays.copyOfRange(words, 1, words.length);
        final Screen screen = mc.screen;
        switch (words[0]) {
            case "key" -> key(args);
            case "click", "press", "release", "drag", "scroll", "move-mouse" -> {
                if (screen == null) {
                    System.out.println("[error] no screen open: " + line);
                } else {
                    mouse(screen, words[0], args);
                }
            }
            case "type" -> {
                if (screen == null) {
                    System.out.println("[error] no screen open: " + line);
                } else {
                    line.substring(4).strip().codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
                }
            }
            case "move" -> move(args);
            case "chat" -> {
                final String text = line.substring(4).strip();
                if (!text.startsWith("/") || !client.link.joined()) {
                    System.out.println("[error] only commands (chat /<command>) while joined: " + line);
                } else {
                    client.link.command(text.substring(1));
                }
            }
            case "modmenu" -> {
                final Screen config = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).getFirst()
                        .getModConfigScreenFactory().create(screen);
                if (config == null) {
                    System.out.println("[error] the mod has no config screen");
                } else {
                    mc.setScreen(config);
                }
            }
            case "screenshot" -> screenshot(line.substring("screenshot".length()).strip());
            case "dialog" -> dialog(line.substring("dialog".length()).strip());
            case "drop" -> {
                if (screen == null) {
                    System.out.println("[error] no screen open: " + line);
                } else {
                    screen.onFilesDrop(List.of(file(line.substring("drop".length()).strip())));
                }
            }
            case "wait" -> waiting = Integer.parseInt(args[0]) - 1;
            case "quit" -> client.quit();
            default -> System.out.println("[error] unknown action: " + line);
        }
    }

    /** A key press and release: to the open screen, else to the key mappings. */
    private void key(String[] args) {
        final InputConstants.Key key = InputConstants.getKey(args.length == 0 ? "" : args[0]);
        if (key == InputConstants.UNKNOWN) {
            System.out.println("[error] unknown key: " + String.join(" ", args));
            return;
        }
        int modifiers = 0;
        for (int i = 1; i < args.length; i++) {
            modifiers |= switch (args[i].toLowerCase(Locale.ROOT)) {
                case "shift" -> InputWithModifiers.MOD_SHIFT;
                case "ctrl", "control" -> InputWithModifiers.MOD_CONTROL;
                case "alt" -> InputWithModifiers.MOD_ALT;
                case "super", "cmd" -> InputWithModifiers.MOD_SUPER;
                default -> throw new IllegalArgumentException("unknown modifier " + args[i]);
            };
        }
        final KeyEvent event = new KeyEvent(key.getValue(), modifiers);
        if (mc.screen != null) {
            mc.screen.keyPressed(event);
            if (mc.screen != null) {
                mc.screen.keyReleased(event);
            }
        } else {
            KeyMapping.click(key);
        }
    }

    /** Mouse actions in GUI coordinates on the open screen. */
    private void mouse(Screen screen, String action, String[] args) {
        final int x = Integer.parseInt(args[0]);
        final int y = Integer.parseInt(args[1]);
        if (!action.equals("move-mouse")) {
            moveMouse(screen, x, y);
        }
        switch (action) {
            case "click" -> {
                final MouseButtonEvent event = new MouseButtonEvent(x, y, button(args, 2), 0);
                final boolean doubleClick = client.ticks - lastClickTick <= 5 && lastClickButton == event.button();
                lastClickTick = client.ticks;
                lastClickButton = event.button();
                screen.mouseClicked(event, doubleClick);
                if (mc.screen != null) {
                    mc.screen.mouseReleased(event);
                }
            }
            case "press" -> {
                held = button(args, 2);
                screen.mouseClicked(new MouseButtonEvent(x, y, held, 0), false);
            }
            case "release" -> {
                held = 0;
                screen.mouseReleased(new MouseButtonEvent(x, y, button(args, 2), 0));
            }
            case "drag" -> {
                // Press now, then a tick per step as a hand moves the mouse, then release.
                final int toX = Integer.parseInt(args[2]);
                final int toY = Integer.parseInt(args[3]);
                held = button(args, 4);
                screen.mouseClicked(new MouseButtonEvent(x, y, held, 0), false);
                for (int i = 1; i <= DRAG_STEPS; i++) {
                    final int step = i;
                    steps.add(() -> moveMouse(mc.screen, x + (toX - x) * step / DRAG_STEPS, y + (toY - y) * step / DRAG_STEPS));
                }
                steps.add(() -> {
                    final int button = held;
                    held = 0;
                    if (mc.screen != null) {
                        mc.screen.mouseReleased(new MouseButtonEvent(toX, toY, button, 0));
                    }
                });
            }
            case "scroll" -> screen.mouseScrolled(x, y, 0, Double.parseDouble(args[2]));
            default -> moveMouse(screen, x, y);
        }
    }

    /** Moves the mouse; with a button held, that drags. */
    private void moveMouse(Screen screen, int x, int y) {
        final int fromX = mouseX;
        final int fromY = mouseY;
        mouseX = x;
        mouseY = y;
        if (screen == null) {
            return;
        }
        screen.mouseMoved(x, y);
        if (held != 0 && (x != fromX || y != fromY)) {
            screen.mouseDragged(new MouseButtonEvent(x, y, held, 0), x - fromX, y - fromY);
        }
    }

    private static int button(String[] args, int index) {
        if (args.length <= index) {
            return MouseButtonEvent.LEFT;
        }
        return switch (args[index].toLowerCase(Locale.ROOT)) {
            case "left" -> MouseButtonEvent.LEFT;
            case "middle" -> MouseButtonEvent.MIDDLE;
            case "right" -> MouseButtonEvent.RIGHT;
            default -> throw new IllegalArgumentException("unknown button " + args[index]);
        };
    }

    /** Moves the local player and tells the server. */
    private void move(String[] args) {
        if (mc.player == null) {
            System.out.println("[error] not in a world");
            return;
        }
        final double x = Double.parseDouble(args[0]);
        final double y = Double.parseDouble(args[1]);
        final double z = Double.parseDouble(args[2]);
        final float yaw = args.length > 3 ? Float.parseFloat(args[3]) : mc.player.getYRot();
        mc.player.moveTo(x, y, z, yaw, mc.player.getXRot());
        client.link.move(x, y, z, yaw);
    }

    /** A file named in an action; a relative name is in the game folder. */
    private Path file(String name) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("a file name is needed");
        }
        return client.folder.resolve(name).toAbsolutePath();
    }

    /**
     * Sets what the file dialogs answer from now on: a file, or none for `cancel`. SDL runs the desktop's file
     * chooser (stand-in: desktop/zenity) with the C environment of the process, not its own copy, so it goes there.
     */
    private void dialog(String answer) {
        SDLStdinc.SDL_setenv_unsafe("STAND_IN_DIALOG", answer.equals("cancel") ? "" : file(answer).toString(), 1);
    }

    /** Saves the last frame; a relative name goes to the game folder's screenshots/. */
    private void screenshot(String name) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("screenshot needs a file name");
        }
        final Path given = Path.of(name);
        final Path file = (given.isAbsolute() ? given : client.folder.resolve("screenshots").resolve(given)).toAbsolutePath();
        final BufferedImage frame = client.frame();
        try {
            Files.createDirectories(file.getParent());
            ImageIO.write(frame, "png", file.toFile());
        } catch (IOException e) {
            System.out.println("[error] screenshot " + file + ": " + e);
            return;
        }
        System.out.println("[screenshot] " + file);
    }
}
