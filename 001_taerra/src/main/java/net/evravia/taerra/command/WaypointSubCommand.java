/*
 * Handles `/taerra waypoint add <color> <name>` and `/taerra waypoint remove <name>` against a
 * Waypoints store. add checks the name and hex colour, stores a waypoint at the player's current
 * location, and echoes the block coordinates. remove deletes by name and reports whether anything
 * matched. Tab completion offers fixed colours for add and the store's current names for remove.
 * Every branch replies through feedback and returns SINGLE_SUCCESS, including rejected input.
 */
package net.evravia.taerra.command;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.string;
import static io.papermc.paper.command.brigadier.Commands.argument;
import static io.papermc.paper.command.brigadier.Commands.literal;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.util.HexColors;
import net.evravia.taerra.util.Names;
import net.evravia.taerra.waypoint.Waypoints;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// `/taerra waypoint add`/`remove`: markers on the live map.
public final class WaypointSubCommand implements TaerraSubCommand {

    /// Premade colours offered as suggestions.
    private static final @NotNull List<String> SUGGESTED_COLORS =
            List.of("\"#4fa3e0\"", "\"#52a535\"", "\"#e34a4a\"", "\"#ffcf3f\"", "\"#a86fe0\"", "\"#f08a3c\"", "\"#ffffff\"");

    private final @NotNull Waypoints waypoints;

    public WaypointSubCommand(final @NotNull Waypoints waypoints) {
        this.waypoints = waypoints;
    }

    @Override
    public @NotNull @KeyPattern.Value String name() {
        return "waypoint";
    }

    @Override
    public @NotNull TaerraPermission permission() {
        return TaerraPermission.COMMAND_WAYPOINT;
    }

    @SuppressWarnings("PatternValidation")
    @Override
    public @NotNull LiteralArgumentBuilder<CommandSourceStack> command() {
        // The colour is a single string argument, so a value containing `#` must be quoted. The
        // name is a greedy string, which takes the rest of the input, spaces included, and so must
        // come last.
        return builder()
                .then(literal("add")
                        // Suggestions are quoted, since `#` is not allowed in an unquoted string.
                        .then(argument("color", string())
                                .suggests((context, builder) -> {
                                    // Suggestions match by prefix against the lower-cased
                                    // remaining input. Since every suggestion begins with a quote,
                                    // typing `"#4` matches `"#4fa3e0"`, while an empty input
                                    // matches all of them.
                                    SUGGESTED_COLORS.stream()
                                            .filter(color -> color.startsWith(builder.getRemainingLowerCase()))
                                            .forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .then(argument("name", greedyString())
                                        .executes(this::add))))
                .then(literal("remove")
                        .then(argument("name", greedyString())
                                .suggests((context, builder) -> {
                                    // Matching ignores case, but each name is suggested as the
                                    // store holds it.
                                    this.waypoints.names().stream()
                                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()))
                                            .forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .executes(this::remove)));
    }

    private int add(final @NotNull CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The lambda receives the player from playerScope and uses that player's location.
        return playerScope(context, player -> {
            // The colour is parsed before the name check, but the name error is reported first, so
            // a bad name and a bad colour together yield only the name message.
            final @Nullable String name = Names.of(getString(context, "name"));
            final @NotNull String colorText = getString(context, "color");
            final @NotNull OptionalInt rgb = HexColors.parseRgb(colorText);
            if (name == null) {
                feedback(context, Messages.error("waypoint.bad_name"));
                return Command.SINGLE_SUCCESS;
            }
            if (rgb.isEmpty()) {
                // The error repeats the rejected text and shows "#4fa3e0" as an example of an
                // accepted form.
                feedback(context, Messages.error("waypoint.bad_color",
                        Messages.value(colorText), Messages.value("#4fa3e0")));
                return Command.SINGLE_SUCCESS;
            }
            // Color.fromRGB takes the parsed value as a packed RGB int.
            final @NotNull Color color = Color.fromRGB(rgb.getAsInt());
            this.waypoints.add(name, player.getLocation(), color);
            // The waypoint name is shown in its own colour. The location is joined as block
            // coordinates "x, y, z", so a player at 12.7, 64, -30.2 gives "12, 64, -31".
            feedback(context, Messages.success("waypoint.added",
                    Component.text(name, TextColor.color(color.asRGB())),
                    Messages.copyable(player.getLocation().getBlockX() + ", "
                            + player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ())));
            return Command.SINGLE_SUCCESS;
        });
    }

    private int remove(final @NotNull CommandContext<CommandSourceStack> context) {
        // Surrounding whitespace is stripped from the greedy argument before lookup. The boolean
        // from remove picks between the success and unknown-name messages.
        final @NotNull String name = getString(context, "name").strip();
        feedback(context, this.waypoints.remove(name)
                ? Messages.success("waypoint.removed", Messages.value(name))
                : Messages.error("waypoint.unknown", Messages.value(name)));
        return Command.SINGLE_SUCCESS;
    }
}
