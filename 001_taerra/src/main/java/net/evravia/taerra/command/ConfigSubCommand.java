/*
 * Builds the brigadier tree for the config subcommand and sends each branch to a handler that
 * changes settings through ConfigEditor and replies in chat. The world and layer branches take a
 * world argument or a layer id and toggle enablement or privacy, rename worlds or reorder them.
 * Each entry in ConfigEditor.SETTINGS gets a key node that shows its value and a typed value node
 * that sets it. Every change passes the sender's name to the editor as the actor. The bare command
 * lists enabled worlds, private worlds, private layers and each setting's value as read through
 * the editor.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;

import java.util.ArrayList;
import java.util.List;

import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.config.ConfigEditor;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.permission.TaerraPermission;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/** /taerra config — every setting behind one command tree. */
public final class ConfigSubCommand implements TaerraSubCommand {

  @Override
  @KeyPattern.Value
  @NotNull
  public String name() {
    return "config";
  }

  /**
   * Declares the permission for this subcommand; ImportSubCommand declares the same one.
   */
  @Override
  @NotNull
  public TaerraPermission permission() {
    return TaerraPermission.COMMAND_CONFIG;
  }

  /**
   * All writes, and all setting values shown to the player, go through this editor; TaerraConfig
   * is only read for the world lists and the enabled-world order.
   */
  @NotNull private final ConfigEditor editor;
  @NotNull private final TaerraConfig config;
  /**
   * Used only to offer layer ids as tab suggestions.
   */
  @NotNull private final MarkerRegistry markers;

  public ConfigSubCommand(
      @NotNull ConfigEditor editor,
      @NotNull TaerraConfig config,
      @NotNull MarkerRegistry markers) {
    this.editor = editor;
    this.config = config;
    this.markers = markers;
  }

  @Override
  @NotNull
  public LiteralArgumentBuilder<CommandSourceStack> command() {
    // Every top-level setting gets its own `/taerra config <key>` node: the key alone shows
    // the current value, with a typed value argument applying it.
    var command = builder().executes(this::list);
    // Paper resolves the world argument to a World, and each handler turns it into an id with
    // WorldKeys.id. The name argument is greedy, so it has to be the last node on its branch.
    // Position has a minimum of 1, so it counts from 1.
    command.then(
        Commands.literal("world")
            .then(
                Commands.argument("world", ArgumentTypes.world())
                    .then(Commands.literal("enable").executes(c -> setWorld(c, true)))
                    .then(Commands.literal("disable").executes(c -> setWorld(c, false)))
                    .then(Commands.literal("private").executes(c -> setWorldPrivate(c, true)))
                    .then(Commands.literal("public").executes(c -> setWorldPrivate(c, false)))
                    .then(
                        Commands.literal("name")
                            .then(
                                Commands.argument("name", StringArgumentType.greedyString())
                                    .executes(this::setWorldName)))
                    .then(
                        Commands.literal("position")
                            .then(
                                Commands.argument("position", IntegerArgumentType.integer(1))
                                    .executes(this::moveWorld)))));
    // Suggestions are ids that start with the typed text, matched with case, so typing "sh" offers
    // every id beginning with "sh". The argument still accepts any string, and setLayerPrivate
    // reports an id that matches no layer.
    command.then(
        Commands.literal("layer")
            .then(
                Commands.argument("layer", StringArgumentType.string())
                    .suggests(
                        (context, suggestions) -> {
                          markers.layers().stream()
                              .map(MarkerLayer::id)
                              .filter(id -> id.startsWith(suggestions.getRemaining()))
                              .forEach(suggestions::suggest);
                          return suggestions.buildFuture();
                        })
                    .then(Commands.literal("private").executes(c -> setLayerPrivate(c, true)))
                    .then(Commands.literal("public").executes(c -> setLayerPrivate(c, false)))));
    // Each lambda captures its own setting. The value is read back as Object because its Java type
    // depends on the setting kind: Integer, Boolean or String, as chosen by type().
    for (var setting : ConfigEditor.SETTINGS) {
      command.then(
          Commands.literal(setting.key())
              .executes(c -> show(c, setting.key()))
              .then(
                  Commands.argument("value", type(setting))
                      .executes(
                          c -> set(c, setting.key(), c.getArgument("value", Object.class)))));
    }
    return command;
  }

  /** A labelled row listing the given values, or the "no worlds" text when there are none. */
  @NotNull
  private static Component listRow(@NotNull String labelKey, @NotNull List<String> values) {
    // Used for both private worlds and private layers, so an empty layer list also shows the
    // config.no_worlds text.
    var rendered =
        values.isEmpty()
            ? Messages.tr("config.no_worlds")
            : Component.join(
                JoinConfiguration.commas(true),
                values.stream().map(Messages::value).toList());
    return Messages.row(labelKey, rendered);
  }

  /**
   * Unlike listRow, enabled worlds are rendered with Messages.world instead of Messages.value.
   * After the three world and layer rows comes one line per setting in SETTINGS order.
   */
  private int list(@NotNull CommandContext<CommandSourceStack> context) {
    var lines = new ArrayList<Component>();
    lines.add(Messages.header(Messages.tr("config.title")));
    lines.add(
        Messages.row(
            "config.worlds",
            config.enabledWorlds().isEmpty()
                ? Messages.tr("config.no_worlds")
                : Component.join(
                    JoinConfiguration.commas(true),
                    config.enabledWorlds().stream().map(Messages::world).toList())));
    lines.add(listRow("config.private_worlds", config.privateWorlds()));
    lines.add(listRow("config.private_layers", config.privateLayers()));
    // Clicking a key fills in "/taerra config <key> " with a trailing space, so the player can
    // type the value straight away. String.valueOf prints a null value as "null" instead of
    // failing.
    ConfigEditor.SETTINGS.stream()
        .map(ConfigEditor.Setting::key)
        .forEach(
            key ->
                lines.add(
                    Component.text()
                        .append(Component.text("  "))
                        .append(
                            Component.text(key, Messages.MUTED)
                                .hoverEvent(Messages.tr("click.suggest").color(Messages.TEXT))
                                .clickEvent(ClickEvent.suggestCommand("/taerra config " + key + " ")))
                        .append(Component.text("  "))
                        .append(Messages.value(String.valueOf(editor.get(key))))
                        .build()));
    feedback(context, Messages.lines(lines));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Same lookup as the list rows, but for one key reached through its own literal node.
   */
  private int show(@NotNull CommandContext<CommandSourceStack> context, @NotNull String key) {
    feedback(
        context,
        Messages.info(
            "config.value", Messages.value(key), Messages.value(String.valueOf(editor.get(key)))));
    return Command.SINGLE_SUCCESS;
  }

  private int set(
      @NotNull CommandContext<CommandSourceStack> context,
      @NotNull String key,
      @NotNull Object given) {
    // The editor decides the outcome, and the switch below covers all three effects it can report.
    // Successful replies echo change.value() from the editor, not the raw argument.
    var change = editor.set(key, given, who(context));
    feedback(
        context,
        switch (change.effect()) {
          // Every rejection uses the config.bad_name message, whatever the key.
          case REJECTED -> Messages.error("config.bad_name");
          case WEB_RESTARTED ->
              Messages.success("config.set_web", Messages.value(key), Messages.value(change.value()));
          case APPLIED ->
              Messages.success("config.set", Messages.value(key), Messages.value(change.value()));
        });
    return Command.SINGLE_SUCCESS;
  }

  /** The brigadier type for a setting's value argument. */
  @NotNull
  private static ArgumentType<?> type(ConfigEditor.@NotNull Setting setting) {
    // A NUMBER setting is bounded by its own min and max, so brigadier rejects out-of-range input
    // before set() runs. A TEXT value is greedy, so it takes the rest of the line, spaces
    // included.
    return switch (setting.kind()) {
      case NUMBER -> IntegerArgumentType.integer(setting.min(), setting.max());
      case TOGGLE -> BoolArgumentType.bool();
      case TEXT -> StringArgumentType.greedyString();
    };
  }

  /**
   * The sender's name is recorded as the actor on every edit from this command.
   */
  private static String who(CommandContext<CommandSourceStack> context) {
    return context.getSource().getSender().getName();
  }

  private int setWorldPrivate(
      @NotNull CommandContext<CommandSourceStack> context, boolean hidden) {
    var worldName = WorldKeys.id(context.getArgument("world", World.class));
    // The result is not checked. When hiding a world, the reply adds the permission node from
    // TaerraConfig.worldPermission as copyable text.
    editor.setWorldPrivate(worldName, hidden, who(context));
    feedback(
        context,
        hidden
            ? Messages.success(
                "config.world_private",
                Messages.world(worldName),
                Messages.copyable(TaerraConfig.worldPermission(worldName)))
            : Messages.success("config.world_public", Messages.world(worldName)));
    return Command.SINGLE_SUCCESS;
  }

  private int setWorldName(@NotNull CommandContext<CommandSourceStack> context) {
    var worldName = WorldKeys.id(context.getArgument("world", World.class));
    var given = StringArgumentType.getString(context, "name");
    var name = "\"\"".equals(given) ? "" : given; // a literal "" stands for an empty name
    // A false result from the editor means the name was refused. A blank name is reported as a
    // reset, and any other name is shown with its surrounding whitespace stripped.
    if (!editor.setWorldName(worldName, name, who(context))) {
      feedback(context, Messages.error("config.bad_world_name"));
      return Command.SINGLE_SUCCESS;
    }
    feedback(
        context,
        name.isBlank()
            ? Messages.success("config.world_name_reset", Messages.world(worldName))
            : Messages.success(
                "config.world_named", Messages.world(worldName), Messages.value(name.strip())));
    return Command.SINGLE_SUCCESS;
  }

  private int moveWorld(@NotNull CommandContext<CommandSourceStack> context) {
    var worldName = WorldKeys.id(context.getArgument("world", World.class));
    var position = IntegerArgumentType.getInteger(context, "position");
    // A false result is reported as the world not being enabled.
    if (!editor.moveWorld(worldName, position, who(context))) {
      feedback(context, Messages.error("config.world_not_enabled", Messages.world(worldName)));
      return Command.SINGLE_SUCCESS;
    }
    // The reported position is read back from the config (indexOf plus 1), not the requested
    // number, so the reply shows where the world actually sits in the list.
    feedback(
        context,
        Messages.success(
            "config.world_moved",
            Messages.world(worldName),
            Messages.value(config.enabledWorlds().indexOf(worldName) + 1)));
    return Command.SINGLE_SUCCESS;
  }

  private int setLayerPrivate(
      @NotNull CommandContext<CommandSourceStack> context, boolean hidden) {
    var layerId = StringArgumentType.getString(context, "layer");
    // A false result is reported as an unknown layer id. When hiding a layer, the reply adds its
    // permission node as copyable text.
    if (!editor.setLayerPrivate(layerId, hidden, who(context))) {
      feedback(context, Messages.error("config.unknown_layer", Messages.value(layerId)));
      return Command.SINGLE_SUCCESS;
    }
    feedback(
        context,
        hidden
            ? Messages.success(
                "config.layer_private",
                Messages.value(layerId),
                Messages.copyable(TaerraConfig.layerPermission(layerId)))
            : Messages.success("config.layer_public", Messages.value(layerId)));
    return Command.SINGLE_SUCCESS;
  }

  private int setWorld(@NotNull CommandContext<CommandSourceStack> context, boolean enabled) {
    var world = context.getArgument("world", World.class);
    var worldName = WorldKeys.id(world);
    editor.setWorldEnabled(worldName, enabled, who(context));
    // Enabling a world adds a command component for "/taerra render full <world>" to the reply;
    // disabling a world does not.
    feedback(
        context,
        enabled
            ? Messages.success(
                "config.world_enabled",
                Messages.world(worldName),
                Messages.command("/taerra render full " + worldName))
            : Messages.success("config.world_disabled", Messages.world(worldName)));
    return Command.SINGLE_SUCCESS;
  }
}
