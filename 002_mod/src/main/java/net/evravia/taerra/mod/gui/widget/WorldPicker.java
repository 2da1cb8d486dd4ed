package net.evravia.taerra.mod.gui.widget;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.evravia.taerra.mod.web.model.Sky;
import net.evravia.taerra.mod.web.model.World;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The world list on the map: a popover panel, searchable once the list is long enough to need it.
 * Its rows live in {@link #list}, a {@link PanelList} that handles scrolling and clicks. The picker
 * owns their placement, the panel they are shown on, and the search filter on top.
 */
public final class WorldPicker {

    /**
     * The search field appears only when there are at least this many worlds.
     */
    private static final int SEARCH_FROM = 8;
    private static final int SEARCH_HEIGHT = 24;
    private static final int MIN_WIDTH = 120;
    private static final int MAX_WIDTH = 200;
    /** The gap between the panel and the edges of the screen. */
    private static final int MARGIN = 4;

    private final @NotNull WorldList list;
    private final Supplier<List<World>> worlds;
    private final Supplier<@Nullable String> current;

    private @Nullable EditBox search;
    private boolean open;
    private @NotNull String query = "";
    private int x;
    private int y;
    private int width;
    private int height;

    public WorldPicker(
            final Supplier<List<World>> worlds,
            final Supplier<@Nullable String> current,
            final Function<String, @Nullable Sky> skies,
            final Consumer<World> onPick
    ) {
        list = new WorldList(skies, onPick);
        list.visible = false;
        this.worlds = worlds;
        this.current = current;
    }

    /** Creates the search field when the list is long enough; returns null otherwise. */
    public @Nullable EditBox createSearch(final @NotNull Font font, final int worlds) {
        // Cleared first so a field from an earlier, longer list does not stay when the count drops
        // below SEARCH_FROM.
        search = null;
        if (worlds < SEARCH_FROM) {
            return null;
        }
        final @NotNull Component hint = Component.translatable("taerra.map.world.search");
        final @NotNull EditBox search = new EditBox(font, 0, 20, hint);
        search.setHint(hint);
        // A recreated field keeps the filter already typed.
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            refresh();
        });
        // Shown only while the picker is open; setOpen keeps this in step later.
        search.visible = open;
        this.search = search;
        return search;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(final boolean open) {
        this.open = open;
        // Opening and closing always start with an empty filter.
        query = "";
        list.visible = open;
        if (search != null) {
            search.setValue("");
            search.visible = open;
        }
        refresh();
    }

    public void refresh() {
        // A closed picker keeps its old rows until it is opened again.
        if (open) {
            list.refresh(worlds.get(), query, current.get());
        }
    }

    public @Nullable EditBox search() {
        return search;
    }

    public @NotNull WorldList list() {
        return list;
    }

    /** The first world the filter shows. */
    public @Nullable World first() {
        return list.first();
    }

    /**
     * Sizes the panel and places it above {@code bottom}, starting at {@code anchorX} and kept on the screen.
     */
    public void layout(
            final @NotNull Font font,
            final int anchorX,
            final int screenWidth,
            final int top,
            final int bottom
    ) {
        final int searchHeight = search == null ? 0 : SEARCH_HEIGHT;
        // A 130-pixel preference stays 130; anything over 200 is cut to 200.
        width = Math.clamp(list.preferredWidth(font), MIN_WIDTH, MAX_WIDTH);
        final int listBottom = bottom - MARGIN;
        // The panel grows up from MARGIN above bottom and never goes negative. For example, with
        // top 20, bottom 200 and search shown, at most 196 - 20 - 8 - 24 = 144 pixels remain for
        // rows.
        final int listHeight = Math.max(0, Math.min(list.preferredHeight(),
                listBottom - top - MARGIN * 2 - searchHeight));

        // Math.clamp throws when screenWidth is below width + 2 * MARGIN, because its minimum
        // would exceed its maximum.
        x = Math.clamp(anchorX, MARGIN, screenWidth - width - MARGIN);
        final int listTop = listBottom - listHeight;
        list.updateSizeAndPosition(width, listHeight, x, listTop);
        if (search != null) {
            search.setPosition(x + 2, listTop - searchHeight + 2);
            search.setWidth(width - 4);
        }
        // The panel's top includes the search field above the rows, so contains and render cover
        // both.
        y = listTop - searchHeight;
        height = listHeight + searchHeight;
    }

    public boolean contains(final double mouseX, final double mouseY) {
        // Always false while closed. Bounds include the left and top edges and exclude the right
        // and bottom edges.
        return open
                && mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
    }

    /** Draws the panel at the position set in {@link #layout}. */
    public void render(
            final @NotNull GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        // Uses the bounds from the last layout call; before any layout they are all zero.
        TooltipRenderUtil.extractTooltipBackground(graphics, x, y, width, height, null);
        if (search != null) {
            search.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        list.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
