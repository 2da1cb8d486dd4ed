// Stand-in for Minecraft's EditBox: a one-line text field. Clicking focuses it and places the
// cursor; typed characters insert, Backspace/Delete/arrows/Home/End edit and move (Shift selects),
// Ctrl+A/C/X/V select all and use the clipboard. Every change of the text calls the responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    public static final int DEFAULT_TEXT_COLOR = 0xFFE0E0E0;
    private static final int INACTIVE_TEXT_COLOR = 0xFF707070;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textColorUneditable = INACTIVE_TEXT_COLOR;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private Component hint;

    public EditBox(final Font font, final int width, final int height, final Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(final Font font, final int x, final int y, final int width, final int height,
                   final Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(final Font font, final int x, final int y, final int width, final int height,
                   final EditBox previous, final Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            setValue(previous.getValue());
        }
    }

    public void setResponder(final Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(final Component hint) {
        this.hint = hint;
    }

    public void setTextColor(final int color) {
        this.textColor = color;
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(final String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    private void onValueChange(final String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    /** Inserts text at the cursor, replacing the selection. */
    public void insertText(final String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0 && text.length() > 0) {
            return;
        }
        String inserted = filterText(text);
        if (inserted.length() > room) {
            inserted = inserted.substring(0, room);
        }
        String next = new StringBuilder(value).replace(start, end, inserted).toString();
        if (!filter.test(next)) {
            return;
        }
        value = next;
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private static String filterText(final String text) {
        StringBuilder out = new StringBuilder();
        // Only control characters and DEL are dropped here, while Minecraft's text filter also
        // strips the section sign used for formatting codes.
        text.codePoints().filter(cp -> cp >= 32 && cp != 127).forEach(out::appendCodePoint);
        return out.toString();
    }

    /** Deletes the selection, or the given number of characters from the cursor (negative: backwards). */
    public void deleteChars(final int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.clamp(cursorPos + count, 0, value.length());
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) {
            return;
        }
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) {
            return;
        }
        value = next;
        setCursorPosition(start);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    /** Deletes whole words backwards (negative) or forwards. */
    public void deleteWords(final int count) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        deleteChars(getWordPosition(count) - cursorPos);
    }

    public int getWordPosition(final int count) {
        int pos = cursorPos;
        for (int i = 0; i < Math.abs(count); i++) {
            if (count > 0) {
                while (pos < value.length() && value.charAt(pos) == ' ') {
                    pos++;
                }
                while (pos < value.length() && value.charAt(pos) != ' ') {
                    pos++;
                }
            } else {
                while (pos > 0 && value.charAt(pos - 1) == ' ') {
                    pos--;
                }
                while (pos > 0 && value.charAt(pos - 1) != ' ') {
                    pos--;
                }
            }
        }
        return pos;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(final int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
        scrollTo(cursorPos);
    }

    public void setHighlightPos(final int pos) {
        highlightPos = Math.clamp(pos, 0, value.length());
        scrollTo(highlightPos);
    }

    public void moveCursorTo(final int pos, final boolean select) {
        setCursorPosition(pos);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void moveCursorToStart(final boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(final boolean select) {
        moveCursorTo(value.length(), select);
    }

    /** Keeps the position inside the visible part of the text. */
    private void scrollTo(final int pos) {
        displayPos = Math.min(displayPos, value.length());
        if (pos < displayPos) {
            displayPos = pos;
        }
        int room = getInnerWidth();
        while (displayPos < pos && font.width(value.substring(displayPos, pos)) > room) {
            displayPos++;
        }
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        if (event.isSelectAll()) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (event.isCopy()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (event.isPaste()) {
            if (editable) {
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            return true;
        }
        if (event.isCut()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (editable) {
                insertText("");
            }
            return true;
        }
        boolean word = event.hasControlDownWithQuirk();
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (editable) {
                    if (word) {
                        deleteWords(-1);
                    } else {
                        deleteChars(-1);
                    }
                }
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (editable) {
                    if (word) {
                        deleteWords(1);
                    } else {
                        deleteChars(1);
                    }
                }
                return true;
            }
            case InputConstants.KEY_RIGHT -> {
                moveCursorTo(word ? getWordPosition(1) : cursorPos + 1, event.hasShiftDown());
                return true;
            }
            case InputConstants.KEY_LEFT -> {
                moveCursorTo(word ? getWordPosition(-1) : cursorPos - 1, event.hasShiftDown());
                return true;
            }
            case InputConstants.KEY_HOME -> {
                moveCursorToStart(event.hasShiftDown());
                return true;
            }
            case InputConstants.KEY_END -> {
                moveCursorToEnd(event.hasShiftDown());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (!canConsumeInput() || !event.isAllowedChatCharacter()) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        int x = (int) Math.floor(event.x()) - getX() - (bordered ? 4 : 0);
        String visible = value.substring(displayPos);
        moveCursorTo(displayPos + font.plainSubstrByWidth(visible, x).length(), event.hasShiftDown());
    }

    /** The text field frame: black inside, a white edge when focused, grey otherwise. */
    static void drawFrame(final GuiGraphicsExtractor graphics, final int x, final int y, final int w, final int h,
                          final boolean focused) {
        // Solid colour fills make the frame in this stub, where Minecraft draws the text field
        // frame from GUI sprites.
        graphics.fill(x, y, x + w, y + h, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                            final float partialTick) {
        int x = getX();
        int y = getY();
        if (bordered) {
            drawFrame(graphics, x, y, width, height, isFocused());
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        int color = editable ? textColor : textColorUneditable;
        int room = getInnerWidth();
        String shown = font.plainSubstrByWidth(value.substring(Math.min(displayPos, value.length())), room);
        graphics.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF808080, true);
        } else {
            graphics.text(font, shown, textX, textY, color, true);
        }
        int start = Math.min(cursorPos, highlightPos) - displayPos;
        int end = Math.max(cursorPos, highlightPos) - displayPos;
        if (start != end) {
            int from = textX + font.width(shown.substring(0, Math.clamp(start, 0, shown.length())));
            int to = textX + font.width(shown.substring(0, Math.clamp(end, 0, shown.length())));
            graphics.fill(from, textY - 1, to, textY + font.lineHeight, 0x800000FF);
        }
        // The cursor is drawn on every frame while the box is focused, with none of the blinking
        // that Minecraft's EditBox does.
        if (isFocused() && editable) {
            int cursor = cursorPos - displayPos;
            int cursorX = textX + font.width(shown.substring(0, Math.clamp(cursor, 0, shown.length())));
            if (cursorPos < value.length()) {
                graphics.fill(cursorX, textY - 1, cursorX + 1, textY + font.lineHeight, 0xFFD0D0D0);
            } else {
                graphics.text(font, "_", cursorX, textY, color, true);
            }
        }
        graphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }
}
