// Stand-in for Minecraft's NarrationSupplier: something that can narrate itself.
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput output);
}
