// Stand-in for Minecraft's LayoutElement: something a layout can size and place.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface LayoutElement {
    void setX(int x);

    void setY(int y);

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    default void setPosition(final int x, final int y) {
        setX(x);
        setY(y);
    }

    void visitWidgets(Consumer<AbstractWidget> visitor);
}
