// Stand-in for Minecraft's TabOrderedElement: the order Tab moves focus in.
package net.minecraft.client.gui.components;

public interface TabOrderedElement {
    default int getTabOrderGroup() {
        return 0;
    }
}
