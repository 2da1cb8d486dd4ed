// Stand-in for Minecraft's InputWithModifiers: an input event carrying modifier key bits.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** Modifier bits as the stand-in client fills them (GLFW-style values). */
    int MOD_SHIFT = 1;
    int MOD_CONTROL = 2;
    int MOD_ALT = 4;
    int MOD_SUPER = 8;

    int modifiers();

    default int input() {
        return -1;
    }

    default boolean hasShiftDown() {
        return (modifiers() & MOD_SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & MOD_CONTROL) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & MOD_ALT) != 0;
    }

    /** Ctrl on Linux/Windows, Cmd (super) on macOS; both count here. */
    default boolean hasControlDownWithQuirk() {
        return (modifiers() & (MOD_CONTROL | MOD_SUPER)) != 0;
    }
}
