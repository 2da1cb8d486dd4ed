package net.evravia.taerra.mod.gui.widget;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Lays footer buttons into centred rows that wrap when the width runs out, and grows the footer
/// by a row for each row beyond the first.
public final class FooterRows {
    private static final int GAP = 8;
    private static final int ROW = 24;
    private static final int MARGIN = 16;

    private FooterRows() {
    }

    /// Lays the buttons in order into the layout's footer and sizes the footer to the rows that
    /// resulted.
    ///
    /// @param height the footer height for a single row.
    /// @return how many rows the buttons filled.
    public static int add(final @NotNull HeaderAndFooterLayout layout, final int width, final int height,
                          final @NotNull List<? extends AbstractWidget> buttons) {
        // Buttons may use the width less the margin.
        int room = width - MARGIN;
        @NotNull LinearLayout rows = layout.addToFooter(LinearLayout.vertical().spacing(GAP / 2));
        rows.defaultCellSetting().alignHorizontallyCenter();
        int count = 0;
        @Nullable LinearLayout row = null;
        int used = 0;
        for (@NotNull AbstractWidget button : buttons) {
            // A single button on a row never runs past the edge, however narrow the dialog.
            button.setWidth(Math.min(button.getWidth(), room));
            // A button wraps when the gap and its width would pass the room. With room 184, two
            // 98-wide buttons need 204, so the second starts a new row.
            if (row == null || used + GAP + button.getWidth() > room) {
                row = rows.addChild(LinearLayout.horizontal().spacing(GAP));
                used = button.getWidth();
                count++;
            } else {
                used += GAP + button.getWidth();
            }
            row.addChild(button);
        }
        // Each extra row adds 24. For example, three rows on a 33 footer give 81.
        layout.setFooterHeight(height + ROW * Math.max(0, count - 1));
        return count;
    }
}
