// Stand-in for Fabric's HudElementRegistry: the ordered HUD layer stack that mods add to and wrap.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The HUD layers, bottom first: the vanilla ones (see {@link VanillaHudElements}) plus the mods'.
 * Stand-in client side: {@link #render} draws the whole stack (call it each frame without a screen
 * open, or under one); the vanilla layers draw nothing.
 */
public final class HudElementRegistry {
    private static final List<Layer> LAYERS = new ArrayList<>();

    private record Layer(Identifier id, HudElement element) {
    }

    static {
        for (Identifier id : VanillaHudElements.ALL) {
            LAYERS.add(new Layer(id, (graphics, delta) -> {
            }));
        }
    }

    private HudElementRegistry() {
    }

    private static int indexOf(final Identifier id) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static int require(final Identifier id) {
        int index = indexOf(id);
        if (index < 0) {
            throw new IllegalArgumentException("No HUD element " + id);
        }
        return index;
    }

    private static void checkNew(final Identifier id) {
        if (indexOf(id) >= 0) {
            throw new IllegalArgumentException("HUD element " + id + " already exists");
        }
    }

    public static synchronized void attachElementBefore(final Identifier beforeThis, final Identifier id, final HudElement element) {
        checkNew(id);
        LAYERS.add(require(beforeThis), new Layer(id, element));
    }

    /** Replaces a layer with what the function makes of it (typically a wrapper calling the original). */
    public static synchronized void replaceElement(final Identifier id, final Function<HudElement, HudElement> replacer) {
        int index = require(id);
        LAYERS.set(index, new Layer(id, replacer.apply(LAYERS.get(index).element())));
    }

    /** Stand-in hook: draws every layer, bottom first. */
    public static void render(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        List<Layer> layers;
        synchronized (HudElementRegistry.class) {
            layers = List.copyOf(LAYERS);
        }
        for (Layer layer : layers) {
            layer.element().extractRenderState(graphics, deltaTracker);
        }
    }
}
