// Stand-in for Minecraft's KeyEvent: a key press with SDL scancode key codes (see InputConstants).
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public KeyEvent(final int key, final int modifiers) {
        // This constructor exists only in the stub: it copies the key code into scancode instead
        // of taking a separate platform scancode.
        this(key, key, modifiers);
    }

    @Override
    public int input() {
        return key;
    }

    public boolean isEscape() {
        return key == InputConstants.KEY_ESCAPE;
    }

    public boolean isConfirmation() {
        return key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER || key == InputConstants.KEY_SPACE;
    }

    public boolean isSelection() {
        return isConfirmation();
    }

    public boolean isCycleFocus() {
        return key == InputConstants.KEY_TAB;
    }

    public boolean isLeft() {
        return key == InputConstants.KEY_LEFT;
    }

    public boolean isRight() {
        return key == InputConstants.KEY_RIGHT;
    }

    public boolean isUp() {
        return key == InputConstants.KEY_UP;
    }

    public boolean isDown() {
        return key == InputConstants.KEY_DOWN;
    }

    public boolean isCopy() {
        return key == InputConstants.KEY_C && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }

    public boolean isPaste() {
        return key == InputConstants.KEY_V && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }

    public boolean isCut() {
        return key == InputConstants.KEY_X && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }

    public boolean isSelectAll() {
        return key == InputConstants.KEY_A && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }
}
