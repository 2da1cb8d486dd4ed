// Stand-in for Minecraft's MouseButtonEvent: a mouse button at a GUI position. Buttons use SDL
// numbering: 1 left, 2 middle, 3 right.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public static final int LEFT = 1;
    public static final int MIDDLE = 2;
    public static final int RIGHT = 3;

    public MouseButtonEvent(final double x, final double y, final int button) {
        this(x, y, button, 0);
    }

    @Override
    public int input() {
        return button;
    }

    /** The same button and modifiers at another position. */
    public MouseButtonEvent at(final double x, final double y) {
        return new MouseButtonEvent(x, y, button, modifiers);
    }
}
