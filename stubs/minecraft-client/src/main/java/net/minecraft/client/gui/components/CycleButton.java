// Stand-in for Minecraft's CycleButton: a button stepping through values (backwards with Shift),
// labelled "name: value" or just the value.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private T value;

    CycleButton(final int x, final int y, final int width, final int height, final Component name,
                final List<T> values, final T value, final Function<T, Component> toString,
                final OnValueChange<T> onValueChange, final boolean displayOnlyValue) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.value = value;
        this.toString = toString;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
        updateMessage();
    }

    public static <T> Builder<T> builder(final Function<T, Component> toString, final T initialValue) {
        return new Builder<>(toString, () -> initialValue);
    }

    public static Builder<Boolean> booleanBuilder(final Component on, final Component off, final boolean initial) {
        return new Builder<Boolean>(value -> value ? on : off, () -> initial).withValues(List.of(true, false));
    }

    public static Builder<Boolean> onOffBuilder(final boolean initial) {
        return booleanBuilder(CommonComponents.OPTION_ON, CommonComponents.OPTION_OFF, initial);
    }

    private void updateMessage() {
        Component shown = toString.apply(value);
        setMessage(displayOnlyValue ? shown : CommonComponents.optionNameValue(name, shown));
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        if (values.isEmpty()) {
            return;
        }
        int index = values.indexOf(value);
        int next = Math.floorMod(index + (input.hasShiftDown() ? -1 : 1), values.size());
        value = values.get(next);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    /**
     * Scrolling is ignored and returns false in this stub, unlike Minecraft's CycleButton, which
     * steps through the values with the mouse wheel and consumes the scroll.
     */
    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        return false;
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toString;
        private final Supplier<T> initialValue;
        private List<T> values = List.of();
        private boolean displayOnlyValue;
        private Tooltip tooltip;

        public Builder(final Function<T, Component> toString, final Supplier<T> initialValue) {
            this.toString = toString;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(final Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        public Builder<T> displayOnlyValue() {
            displayOnlyValue = true;
            return this;
        }

        public Builder<T> withTooltip(final Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public CycleButton<T> create(final int x, final int y, final int width, final int height,
                                     final Component name, final OnValueChange<T> onValueChange) {
            T initial = initialValue.get();
            List<T> all = new ArrayList<>(values);
            // With no values given, this stub cycles over the initial value alone, and an initial
            // value missing from the list is put first. Minecraft's builder throws
            // IllegalStateException when no values were set.
            if (all.isEmpty() || !all.contains(initial)) {
                all.add(0, initial);
            }
            CycleButton<T> button = new CycleButton<>(x, y, width, height, name, java.util.Collections.unmodifiableList(all), initial, toString,
                    onValueChange, displayOnlyValue);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
