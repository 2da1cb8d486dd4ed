/*
 * Builds a selectable, scrollable list of worlds grouped by environment. refresh filters the
 * worlds by a search string, puts a heading row before each environment's worlds, and selects and
 * scrolls to the current world. Item rows draw the world's label and, when the skies lookup
 * returns a Sky for that world's name, its clock and glyph right-aligned. Clicking an item plays
 * the click sound and hands the world to onPick, while headings ignore clicks. preferredWidth and
 * preferredHeight let the caller size the surrounding panel from the rows.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.evravia.taerra.mod.web.model.Sky;
import net.evravia.taerra.mod.web.model.World;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The world picker on the map: every world, grouped under a category heading, with its time of day
 * against the right edge.
 */
public final class WorldList extends PanelList<WorldList.Row> {

    private static final int ROW = 14;
    /** The reserved width of the time column. */
    private static final int SKY_WIDTH = SkyButton.GLYPH + 1 + 32;

    /**
     * Looked up by world name on every draw and width calculation. A world whose lookup returns
     * null shows no clock and reserves no time column.
     */
    private final Function<String, @Nullable Sky> skies;
    private final Consumer<World> onPick;

    public WorldList(final Function<String, @Nullable Sky> skies, final Consumer<World> onPick) {
        super(0, ROW);
        this.skies = skies;
        this.onPick = onPick;
    }

    private static boolean matches(final @NotNull World world, final @NotNull String needle) {
        // Expects needle already stripped and lower-cased, as refresh makes it. An empty needle
        // keeps every world; otherwise a case-insensitive substring of either the display name or
        // the name is enough.
        return needle.isEmpty() || world.displayName().toLowerCase(Locale.ROOT).contains(needle)
                || world.name().toLowerCase(Locale.ROOT).contains(needle);
    }

    /** Rebuilds the rows from {@code worlds}, optionally filtered, headed by the environment. */
    public void refresh(
            final @NotNull List<World> worlds,
            final @NotNull String query,
            final @Nullable String current
    ) {
        final @NotNull String needle = query.strip().toLowerCase(Locale.ROOT);
        // A LinkedHashMap keeps environments in the order their first matching world appears. For
        // worlds A and C in environment x and B in y, the rows become heading x, A, C, heading y,
        // B.
        final @NotNull Map<String, List<World>> groups = new LinkedHashMap<>();
        for (final @NotNull World world : worlds) {
            if (matches(world, needle)) {
                groups.computeIfAbsent(world.environment(), key -> new ArrayList<>()).add(world);
            }
        }
        final @NotNull List<Row> rows = new ArrayList<>();
        groups.forEach((environment, members) -> {
            // Each group holds at least one world, so getFirst cannot fail. The heading text comes
            // from that first world's environment name.
            rows.add(new Heading(members.getFirst().environmentName()));
            members.forEach(world -> rows.add(new Item(world)));
        });

        // Entries are replaced before selecting, so the selected row is one of the new entries.
        replaceEntries(rows);
        // Picks the first item whose world name equals current. A null current, or a current world
        // the filter hid, selects nothing and scrolls back to the top.
        final @Nullable Row shown = rows.stream()
                .filter(row -> row instanceof Item item && item.world.name().equals(current))
                .findFirst().orElse(null);
        setSelected(shown);
        if (shown != null) {
            centerScrollOn(shown);
        } else {
            setScrollAmount(0);
        }
    }

    /** The first world shown, or null when none is. */
    public @Nullable World first() {
        // Skips headings, so the result is the first world row in list order.
        return children().stream()
                .filter(Item.class::isInstance)
                .map(row -> ((Item) row).world)
                .findFirst()
                .orElse(null);
    }

    /** The width the widest row asks for. */
    public int preferredWidth(final @NotNull Font font) {
        // Each row asks for its label width, plus SKY_WIDTH (42) for items with a sky, and 28 is
        // added to the widest. A 60-pixel item with a sky gives 60 + 42 + 28 = 130, and an empty
        // list gives 28.
        return children().stream()
                .mapToInt(row -> font.width(row.label())
                        + (row instanceof Item item && skies.apply(item.world.name()) != null
                        ? SKY_WIDTH : 0))
                .max()
                .orElse(0) + 28;
    }

    /** The height every row together asks for. */
    public int preferredHeight() {
        return contentHeight();
    }

    /** Draws no separators; the panel behind the list frames it. */
    @Override
    protected void extractListSeparators(final GuiGraphicsExtractor graphics) {
    }

    /** Draws no background; the panel behind the list provides it. */
    @Override
    protected void extractListBackground(final GuiGraphicsExtractor graphics) {
    }

    /** A row of the list: an environment heading or a world. */
    public static abstract class Row extends ObjectSelectionList.Entry<Row> {
        /**
         * Both row kinds supply this one label for drawing, width measurement and narration.
         */
        abstract Component label();

        @Override
        public @NotNull Component getNarration() {
            return label();
        }
    }

    static final class Heading extends Row {
        private final @NotNull Component label;

        private Heading(final @NotNull Component environment) {
            // Styles a copy, leaving the component passed in unchanged.
            label = environment.copy().withStyle(ChatFormatting.GRAY);
        }

        @Override
        @NotNull Component label() {
            return label;
        }

        @Override
        public void extractContent(
                final @NotNull GuiGraphicsExtractor graphics,
                final int mouseX,
                final int mouseY,
                final boolean hovered,
                final float partialTick
        ) {
            graphics.text(Minecraft.getInstance().font, label, getContentX(),
                    getContentYMiddle() - 4, 0xFFFFFFFF, false);
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
            // Headings report clicks as unhandled and never call onPick.
            return false;
        }
    }

    /** A world and its time of day, shown against the right edge. */
    final class Item extends Row {

        /**
         * Item is an inner class, so it reads skies and onPick from the list that built it.
         */
        private final @NotNull World world;
        private final @NotNull Component label;

        private Item(final @NotNull World world) {
            this.world = world;
            // The label is read once per row, while the sky is looked up again on every draw.
            label = world.label();
        }

        @Override
        @NotNull Component label() {
            return label;
        }

        @Override
        public void extractContent(
                final @NotNull GuiGraphicsExtractor graphics,
                final int mouseX,
                final int mouseY,
                final boolean hovered,
                final float partialTick
        ) {
            // Indented 6 pixels past the heading's left edge, and highlighted while hovered.
            graphics.text(Minecraft.getInstance().font, this.label,
                    getContentX() + 6, getContentYMiddle() - 4,
                    hovered ? 0xFFFFFF55 : 0xFFFFFFFF, true);
            final @Nullable Sky sky = skies.apply(world.name());
            if (sky != null) {
                final @NotNull Font font = Minecraft.getInstance().font;
                // The clock is right-aligned 4 pixels in from the content edge. The glyph sits a
                // further GLYPH + 4 pixels to its left and one pixel higher than the text.
                final int right = getContentRight() - 4;
                graphics.text(font, sky.clock(), right - font.width(sky.clock()),
                        getContentYMiddle() - 4, 0xFFA0A0A0, true);
                SkyButton.drawGlyph(graphics, right - font.width(sky.clock())
                        - SkyButton.GLYPH - 4, getContentYMiddle() - 5, sky);
                if (hovered) {
                    graphics.setTooltipForNextFrame(font, sky.describe(), mouseX, mouseY);
                }
            }
            // Checked apart from the sky, so a restricted world with no sky still gets this
            // tooltip on hover.
            if (hovered && world.restricted()) {
                graphics.setTooltipForNextFrame(Minecraft.getInstance().font,
                        Component.translatable("taerra.private"), mouseX, mouseY);
            }
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
            AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());
            onPick.accept(world);
            // Returning true marks the click as handled once onPick has run.
            return true;
        }
    }
}
