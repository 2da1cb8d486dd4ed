// Stand-in for Minecraft's OptionInstance: one option (caption, tooltip, value set, value, change callback),
// only what TAERRA's mod and the options list stand-in call.
package net.minecraft.client;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** An option with a value; {@link #set} stores a valid new value and calls the change callback. */
public final class OptionInstance<T> {
    public static final ValueSet<Boolean> BOOLEAN_VALUES = new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE));
    public static final CaptionBasedToString<Boolean> BOOLEAN_TO_STRING =
            (caption, value) -> CommonComponents.optionNameValue(caption, CommonComponents.optionStatus(value));

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(final String captionKey, final TooltipSupplier<T> tooltip, final CaptionBasedToString<T> toString,
            final ValueSet<T> values, final T initialValue, final Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = values.validValue(initialValue) ? initialValue : values.defaultValue();
    }

    public static OptionInstance<Boolean> createBoolean(final String captionKey, final boolean initial,
            final Consumer<Boolean> onChange) {
        return createBoolean(captionKey, noTooltip(), initial, onChange);
    }

    public static OptionInstance<Boolean> createBoolean(final String captionKey, final TooltipSupplier<Boolean> tooltip,
            final boolean initial, final Consumer<Boolean> onChange) {
        return createBoolean(captionKey, tooltip, BOOLEAN_TO_STRING, initial, onChange);
    }

    public static OptionInstance<Boolean> createBoolean(final String captionKey, final TooltipSupplier<Boolean> tooltip,
            final CaptionBasedToString<Boolean> toString, final boolean initial, final Consumer<Boolean> onChange) {
        return new OptionInstance<>(captionKey, tooltip, toString, BOOLEAN_VALUES, initial, onChange);
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    /** The same tooltip for every value, built once. */
    public static <T> TooltipSupplier<T> cachedConstantTooltip(final Component text) {
        Tooltip[] cached = {null};
        return value -> {
            if (cached[0] == null) {
                cached[0] = Tooltip.create(text);
            }
            return cached[0];
        };
    }

    public T get() {
        return value;
    }

    /** Stores a valid value that differs from the current one and calls the change callback. */
    public void set(final T newValue) {
        if (!values.validValue(newValue)) {
            return;
        }
        if (!Objects.equals(value, newValue)) {
            value = newValue;
            onValueUpdate.accept(newValue);
        }
    }

    /** The label a button shows for the current value. */
    public Component label() {
        return toString.toString(caption, value);
    }

    /** The label for a value. */
    public Component label(final T forValue) {
        return toString.toString(caption, forValue);
    }

    public @Nullable Tooltip tooltip() {
        return tooltip.apply(value);
    }

    public ValueSet<T> values() {
        return values;
    }

    /** A 20 px high button for this option: a cycle button for a list of values, a slider for an int range. */
    @SuppressWarnings("unchecked")
    public AbstractWidget createButton(final Options options, final int x, final int y, final int width) {
        if (values instanceof IntRange range) {
            return new Slider((OptionInstance<Integer>) this, range, x, y, width);
        }
        if (values instanceof Enum<T> list) {
            CycleButton<T> button = CycleButton.builder((T v) -> label(v), value).withValues(list.valueList())
                    .displayOnlyValue().withTooltip(tooltip())
                    .create(x, y, width, 20, caption, (cycle, next) -> {
                        set(next);
                        cycle.setTooltip(tooltip());
                    });
            return button;
        }
        throw new IllegalStateException("No button for " + values);
    }

    @Override
    public String toString() {
        return caption.getString();
    }

    /** A slider over an int range: click or drag to pick, left and right arrows step by one. */
    private static final class Slider extends AbstractWidget {
        private final OptionInstance<Integer> option;
        private final IntRange range;

        Slider(final OptionInstance<Integer> option, final IntRange range, final int x, final int y, final int width) {
            super(x, y, width, 20, option.label());
            this.option = option;
            this.range = range;
            setTooltip(option.tooltip());
        }

        private void pick(final double mouseX) {
            option.set(range.fromSliderValue((mouseX - (getX() + 4)) / (getWidth() - 8)));
            setMessage(option.label());
        }

        @Override
        public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
            pick(event.x());
        }

        @Override
        protected void onDrag(final MouseButtonEvent event, final double dragX, final double dragY) {
            pick(event.x());
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (!active || !(event.isLeft() || event.isRight())) {
                return false;
            }
            option.set(Math.clamp(option.get() + (event.isLeft() ? -1 : 1), range.minInclusive(), range.maxInclusive()));
            setMessage(option.label());
            return true;
        }

        @Override
        protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                final float partialTick) {
            int x = getX();
            int y = getY();
            graphics.fill(x, y, x + getWidth(), y + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFF000000);
            graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0xFF333333);
            int handle = x + (int) Math.round(range.toSliderValue(option.get()) * (getWidth() - 8));
            graphics.fill(handle, y, handle + 8, y + getHeight(), isHoveredOrFocused() ? 0xFFDDDDDD : 0xFFAAAAAA);
            extractCenteredMessage(graphics, active ? 0xFFFFFFFF : 0xFFA0A0A0);
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
        }
    }

    /** The tooltip for a value, or null. */
    @FunctionalInterface
    public interface TooltipSupplier<T> {
        @Nullable Tooltip apply(T value);
    }

    /** The label for a value, given the caption. */
    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option may take. */
    public interface ValueSet<T> {
        boolean validValue(T value);

        T defaultValue();
    }

    /** A fixed list of values, cycled through by a button. */
    public record Enum<T>(List<T> valueList) implements ValueSet<T> {
        @Override
        public boolean validValue(final T value) {
            return valueList.contains(value);
        }

        @Override
        public T defaultValue() {
            return valueList.getFirst();
        }
    }

    /** The integers from min to max, inclusive, set with a slider. */
    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public boolean validValue(final Integer value) {
            return value != null && value >= minInclusive && value <= maxInclusive;
        }

        @Override
        public Integer defaultValue() {
            return minInclusive;
        }

        /** The value at a slider position 0..1 (rounded). */
        public int fromSliderValue(final double position) {
            return (int) Math.round(minInclusive + Math.clamp(position, 0, 1) * (maxInclusive - minInclusive));
        }

        /** The slider position 0..1 of a value. */
        public double toSliderValue(final int value) {
            return maxInclusive == minInclusive ? 0 : (double) (value - minInclusive) / (maxInclusive - minInclusive);
        }
    }
}
