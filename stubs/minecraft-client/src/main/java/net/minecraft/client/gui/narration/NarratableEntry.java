// Stand-in for Minecraft's NarratableEntry: a GUI element with a narration priority.
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
    NarrationPriority narrationPriority();

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED
    }
}
