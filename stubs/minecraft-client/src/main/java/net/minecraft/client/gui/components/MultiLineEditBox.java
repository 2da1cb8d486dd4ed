// Stand-in for Minecraft's MultiLineEditBox: a word-wrapped text area (Enter breaks the line),
// with a character limit, a placeholder while empty and a listener for every change.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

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

public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int cursor;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = value -> {
    };
    private int scrollLines;

    MultiLineEditBox(final Font font, final int x, final int y, final int width, final int height,
                     final Component placeholder, final Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setCharacterLimit(final int limit) {
        characterLimit = limit;
    }

    public void setValueListener(final Consumer<String> listener) {
        valueListener = listener;
    }

    public void setValue(final String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    private void insert(final String text) {
        String cleaned = text.replace("\r", "");
        int room = characterLimit - value.length();
        if (room <= 0) {
            return;
        }
        if (cleaned.length() > room) {
            cleaned = cleaned.substring(0, room);
        }
        value = value.substring(0, cursor) + cleaned + value.substring(cursor);
        cursor += cleaned.length();
        valueListener.accept(value);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (!visible || !isFocused() || !event.isAllowedChatCharacter()) {
            return false;
        }
        insert(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        if (event.isPaste()) {
            insert(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        // The whole text is copied, unlike Minecraft's MultiLineEditBox, which copies only the
        // selection. This stub has no selection at all.
        if (event.isCopy()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(value);
            return true;
        }
        // Up and Down fall to the default case and are not handled, and Home and End jump to the
        // ends of the whole text. In Minecraft these keys move between lines and to the ends of
        // the current line.
        switch (event.key()) {
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> insert("\n");
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    valueListener.accept(value);
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    valueListener.accept(value);
                }
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        int lines = font.split(value, width - PADDING * 2).size();
        int visibleLines = Math.max(1, (height - PADDING * 2) / font.lineHeight);
        scrollLines = Math.clamp(scrollLines - (int) Math.signum(scrollY), 0, Math.max(0, lines - visibleLines));
        return true;
    }

    /**
     * A click always puts the cursor at the end of the text in this stub, while Minecraft places
     * it at the clicked character.
     */
    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        cursor = value.length();
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                            final float partialTick) {
        int x = getX();
        int y = getY();
        EditBox.drawFrame(graphics, x, y, width, height, isFocused());
        graphics.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        int textX = x + PADDING;
        int textY = y + PADDING;
        if (value.isEmpty()) {
            if (placeholder != null) {
                graphics.text(font, placeholder, textX, textY, 0xFF808080, false);
            }
        } else {
            List<String> lines = font.splitPlain(value, width - PADDING * 2);
            for (int i = scrollLines; i < lines.size(); i++) {
                graphics.text(font, lines.get(i), textX, textY + (i - scrollLines) * font.lineHeight, 0xFFE0E0E0, false);
            }
        }
        if (isFocused()) {
            List<String> before = font.splitPlain(value.substring(0, cursor) + "\u200B", width - PADDING * 2);
            String last = before.getLast().replace("\u200B", "");
            int line = before.size() - 1 - scrollLines;
            int cx = textX + font.width(last);
            int cy = textY + line * font.lineHeight;
            graphics.fill(cx, cy - 1, cx + 1, cy + font.lineHeight, 0xFFD0D0D0);
        }
        graphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), value));
    }

    public static class Builder {
        private int x;
        private int y;
        private Component placeholder = Component.empty();

        public Builder setPlaceholder(final Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public MultiLineEditBox build(final Font font, final int width, final int height, final Component message) {
            return new MultiLineEditBox(font, x, y, width, height, placeholder, message);
        }
    }
}
