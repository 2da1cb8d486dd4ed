package net.evravia.taerra.mod.gui.screen;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.evravia.taerra.mod.gui.widget.ColorPicker;
import net.evravia.taerra.mod.gui.widget.DyeSwatches;
import net.evravia.taerra.mod.gui.widget.FooterRows;
import net.evravia.taerra.mod.map.Place;
import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Account;
import net.evravia.taerra.mod.web.model.Waypoint;
import net.evravia.taerra.mod.web.model.WaypointGroup;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Creates or edits a waypoint: its name, description, colour and group.
///
/// The dye colours serve as quick-pick swatches beside a hex field, above a [ColorPicker].
@SuppressWarnings("java:S110")
public final class WaypointScreen extends Screen {
    private static final int MAX_NAME = 32;
    private static final int MAX_DESCRIPTION = 280;
    private static final Pattern NOT_NAME = Pattern.compile("[^\\p{L}\\p{N} _.,:'&()#!?+-]");

    private static final int WIDTH = 200;
    private static final String NEW_GROUP = "\u0000new";

    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    private int footerWidth;
    private final Screen parent;

    private final @NotNull WebMap map;
    private @NotNull
    final Waypoint target;
    private final @NotNull Runnable saved;
    private final @NotNull ColorPicker picker;
    private String name;
    private String color;
    private String description;
    private String group;
    private @NotNull String newGroup = "";
    private boolean privateGroup;
    private final boolean ownGroup;
    private final boolean serverGroups;
    private List<WaypointGroup> groups = List.of();
    private @NotNull Component error = Component.empty();
    private boolean saving;
    private boolean armed;
    private @Nullable EditBox hex;

    /// Strips characters a name may not contain from the field as it is typed, and passes only
    /// clean values on.
    private static void cleanName(
            final @NotNull EditBox box, final @NotNull Consumer<String> then) {
        box.setResponder(value -> {
            @NotNull String clean = NOT_NAME.matcher(value).replaceAll("");
            if (clean.equals(value)) {
                then.accept(value);
            } else {
                box.setValue(clean);
            }
        });
    }

    /// @param target the waypoint to create or edit; its `previous` name marks a save as an edit,
    ///        and its `group` preselects the group field.
    /// @param saved called after a successful save or delete.
    public WaypointScreen(final Screen parent, final @NotNull WebMap map,
                          final @NotNull Waypoint target, final @NotNull Runnable saved) {
        super(Component.translatable("taerra." + (target.points() == null ? "waypoint"
                : target.type()) + (target.previous() == null ? ".new" : ".edit")));
        this.parent = parent;
        this.map = map;
        this.target = target;
        this.saved = saved;
        name = target.name();
        color = Colors.isHex(target.color()) ? target.color().toLowerCase(Locale.ROOT) : "#3ab3da";
        @Nullable Account account = map.account();
        ownGroup = account != null && account.personal()
                && (target.personal() || target.previous() == null);
        serverGroups = account != null && account.markers() && !target.personal();
        group = ownGroup && target.previous() == null ? "\u0000personal" : target.group();
        description = target.description();
        picker = new ColorPicker(WIDTH, color, this::showColor);
        // Loads the server's groups for the group button.
        if (serverGroups) {
            map.waypointGroups(loaded -> {
                groups = loaded;
                rebuildWidgets();
            });
        }
    }

    private @NotNull Component groupName(final @NotNull String value) {
        if (value.isEmpty()) {
            return Component.translatable("taerra.waypoint.no_group");
        }
        if (value.equals(NEW_GROUP)) {
            return Component.translatable("taerra.waypoint.new_group");
        }
        if (value.equals("\u0000personal")) {
            return Component.translatable("taerra.waypoint.personal")
                    .append(Component.literal(" ◆").withStyle(ChatFormatting.GOLD));
        }
        // Restricted groups carry the private suffix.
        boolean restricted =
                groups.stream().anyMatch(group -> group.label().equals(value) && group.restricted());
        return restricted
                ? Component.literal(value).append(Component.translatable("taerra.private.suffix")
                .withStyle(ChatFormatting.GRAY))
                : Component.literal(value);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    @Override
    protected void init() {
        layout.removeChildren();
        layout.addTitleHeader(title, font);

        @NotNull LinearLayout contents =
                layout.addToContents(LinearLayout.vertical().spacing(6));

        contents.addChild(new StringWidget(WIDTH, 9,
                (target.points() == null ? new Place(target.x(), target.y(), target.z()).describe()
                        : Component.translatable("taerra.waypoint.points",
                                target.points().size())).copy()
                        .withStyle(ChatFormatting.GRAY), font));

        @NotNull final EditBox name =
                contents.addChild(new EditBox(font, WIDTH, 20, Component.translatable("taerra.waypoint.name")));
        name.setMaxLength(MAX_NAME);
        cleanName(name, value -> this.name = value);
        name.setValue(this.name);
        name.setHint(Component.translatable("taerra.waypoint.name"));

        // Free-text description with a dimmed placeholder while empty.
        @NotNull final MultiLineEditBox description = contents.addChild(
                MultiLineEditBox.builder().setPlaceholder(Component.translatable("taerra." +
                        "waypoint.description.hint").withStyle(ChatFormatting.DARK_GRAY)).build(font, WIDTH, 40,
                        Component.translatable("taerra.waypoint.description")));
        description.setCharacterLimit(MAX_DESCRIPTION);
        description.setValue(this.description);
        description.setValueListener(value -> this.description = value);

        // Dye swatches with a hex field filling the rest of the row; the full picker follows below.
        @NotNull final LinearLayout colors =
                contents.addChild(LinearLayout.horizontal().spacing(4));
        colors.addChild(new DyeSwatches(() -> color, this::pickColor));
        // The hex field takes what the swatches and the row spacing leave of the width.
        @NotNull final EditBox hex = colors.addChild(new EditBox(font, WIDTH - 4
                - DyeColor.values().length * DyeSwatches.SWATCH / 2, 20,
                Component.translatable("taerra.waypoint.hex")));
        hex.setMaxLength(7);
        hex.setValue(color);
        hex.setTextColor(Colors.argb(color));
        hex.setTooltip(Tooltip.create(Component.translatable("taerra.waypoint.hex")));
        hex.setResponder(value -> {
            // The leading `#` is optional and case is normalised; only a valid hex colour
            // reaches the picker.
            @NotNull String digits = value.startsWith("#") ? value.substring(1) : value;
            @NotNull String typed = "#" + digits.toLowerCase(Locale.ROOT);
            if (Colors.isHex(typed) && !typed.equals(color)) {
                color = typed;
                picker.setHex(typed);
                hex.setTextColor(Colors.argb(typed));
            }
        });
        this.hex = hex;
        contents.addChild(picker);

        // The personal group, no group, the server's groups, the current group and a new one.
        @NotNull List<String> values = new ArrayList<>();
        if (ownGroup) {
            values.add("\u0000personal");
        }
        if (serverGroups) {
            values.add("");
            groups.forEach(group -> values.add(group.label()));
            if (!values.contains(group) && !group.equals(NEW_GROUP)) {
                values.add(group);
            }
            values.add(NEW_GROUP);
        }
        contents.addChild(CycleButton.builder(this::groupName, group).withValues(values)
                .create(0, 0, WIDTH, 20, Component.translatable("taerra.waypoint.group"), (button, value) -> {
                    group = value;
                    rebuildWidgets();
                }));
        if (group.equals(NEW_GROUP)) {
            @NotNull final EditBox groupName = contents.addChild(new EditBox(font, WIDTH, 20,
                    Component.translatable("taerra.waypoint.group_name")));
            groupName.setMaxLength(MAX_NAME);
            cleanName(groupName, value -> newGroup = value);
            groupName.setValue(newGroup);
            groupName.setHint(Component.translatable("taerra.waypoint.group_name"));
            @Nullable Account account = map.account();
            if (account != null && account.privateGroups()) {
                contents.addChild(Checkbox.builder(Component.translatable(
                        "taerra.waypoint.private"), font).selected(privateGroup).tooltip(Tooltip
                        .create(Component.translatable("taerra.waypoint.private.hint"))).onValueChange((checkbox
                                , value) -> privateGroup =
                        value).maxWidth(WIDTH).build());
            }
        }

        contents.addChild(new StringWidget(WIDTH, 9, error, font));

        boolean editing = target.previous() != null;
        int width = editing ? 98 : 150;
        @NotNull List<Button> buttons = new ArrayList<>();
        if (editing) {
            @NotNull Button delete = Button.builder(Component.translatable(armed ? "taerra.waypoint" +
                    ".confirm_delete" : "taerra.waypoint.delete").withStyle(ChatFormatting.RED),
                    button -> delete()).width(width).build();
            delete.active = !saving;
            buttons.add(delete);
        }
        buttons.add(Button.builder(Component.translatable("gui.cancel"), button -> onClose()).width(width).build());
        @NotNull Button save = Button.builder(Component.translatable("taerra.waypoint.save"), button -> save()
        ).width(width).build();
        save.active = !saving;
        buttons.add(save);
        footerWidth = this.width;
        FooterRows.add(layout, this.width, HeaderAndFooterLayout.DEFAULT_HEADER_AND_FOOTER_HEIGHT, buttons);

        layout.visitWidgets(widget -> addRenderableWidget(widget));
        repositionElements();
        setInitialFocus(name);
    }

    @Override
    protected void repositionElements() {
        if (footerWidth != width) {
            rebuildWidgets();
        } else {
            layout.arrangeElements();
        }
    }

    private void pickColor(final @NotNull String color) {
        picker.setHex(color);
        showColor(color);
    }

    private void showColor(final @NotNull String color) {
        this.color = color;
        if (hex != null) {
            hex.setValue(color);
            hex.setTextColor(Colors.argb(color));
        }
    }

    private void fail(final @NotNull Component error) {
        this.error = error.copy().withStyle(ChatFormatting.RED);
        saving = false;
        armed = false;
        rebuildWidgets();
    }

    private void save() {
        @NotNull String name = this.name.strip();
        boolean creating = this.group.equals(NEW_GROUP);
        @NotNull String group = creating ? newGroup.strip() : this.group;
        if (name.codePoints().noneMatch(Character::isLetterOrDigit)) {
            fail(Component.translatable("taerra.waypoint.no_name"));
            return;
        }
        if (creating && group.codePoints().noneMatch(Character::isLetterOrDigit)) {
            fail(Component.translatable("taerra.waypoint.no_group_name"));
            return;
        }
        saving = true;
        rebuildWidgets();
        // The private flag only applies to a newly created group.
        map.saveWaypoint(target.with(name, color, group, description.strip()), creating && privateGroup,
                status -> {
                    if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                        onClose();
                        saved.run();
                    } else {
                        fail(Component.translatable(switch (status) {
                            case HttpURLConnection.HTTP_CONFLICT -> "taerra.waypoint.taken";
                            case 422 -> "taerra.waypoint.full";
                            default -> "taerra.waypoint.failed";
                        }, name));
                    }
                });
    }

    private void delete() {
        @Nullable String previous = target.previous();
        if (previous == null) {
            return;
        }
        if (!armed) {
            armed = true;
            rebuildWidgets();
            return;
        }
        saving = true;
        rebuildWidgets();
        map.deleteWaypoint(target.world(), previous, target.personal(), status -> {
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                onClose();
                saved.run();
            } else {
                fail(Component.translatable("taerra.waypoint.failed", previous));
            }
        });
    }
}
