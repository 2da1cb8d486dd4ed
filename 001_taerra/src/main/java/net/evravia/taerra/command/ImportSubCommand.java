/*
 * Runs DynmapImport on a markers file path, relative to the plugins folder, and reports the
 * outcome in chat. With no path given, the default is dynmap/markers.yml. A null report means the
 * file is missing, and an empty report means nothing was imported. Otherwise the reply gives the
 * import count, plus one line each for groups, already-existing markers, unknown worlds and
 * shapes, each shown only when its count is above zero.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.waypoint.DynmapImport;
import net.kyori.adventure.key.KeyPattern;

import org.jetbrains.annotations.NotNull;

/** /taerra import — imports markers from Dynmap's markers.yml. */
public final class ImportSubCommand implements TaerraSubCommand {

  /** Dynmap's markers.yml, relative to the server's plugins folder. */
  @NotNull private static final String DYNMAP_MARKERS = "dynmap/markers.yml";

  @Override
  @KeyPattern.Value
  @NotNull
  public String name() {
    return "import";
  }

  @Override
  @NotNull
  public TaerraPermission permission() {
    return TaerraPermission.COMMAND_CONFIG;
  }

  @NotNull private final DynmapImport dynmap;

  public ImportSubCommand(@NotNull DynmapImport dynmap) {
    this.dynmap = dynmap;
  }

  @Override
  @NotNull
  public LiteralArgumentBuilder<CommandSourceStack> command() {
    // The file argument is greedy, so a path with spaces is taken whole.
    return builder()
        .then(
            Commands.literal("dynmap")
                // Without a file argument, Dynmap's default location is used.
                .executes(context -> importDynmap(context, DYNMAP_MARKERS))
                .then(
                    Commands.argument("file", StringArgumentType.greedyString())
                        .executes(
                            context ->
                                importDynmap(context, StringArgumentType.getString(context, "file")))));
  }

  private int importDynmap(
      @NotNull CommandContext<CommandSourceStack> context, @NotNull String path) {
    var report = dynmap.run(path);
    if (report == null) {
      // The "plugins/" prefix is added only to the displayed path; run() receives the path
      // unchanged.
      feedback(context, Messages.error("import.missing", Messages.value("plugins/" + path)));
      return Command.SINGLE_SUCCESS;
    }
    // An empty report ends here, so no count lines follow it.
    if (report.empty()) {
      feedback(context, Messages.info("import.none"));
      return Command.SINGLE_SUCCESS;
    }
    feedback(context, Messages.success("import.done", Messages.value(report.imported())));
    // Points at the command for making layers private.
    if (report.groups() > 0) {
      // Points at the command for making layers private.
      feedback(
          context,
          Messages.info(
              "import.groups",
              Messages.value(report.groups()),
              Messages.suggest("/taerra config layer", Messages.tr("import.private_hint"))));
    }
    if (report.existing() > 0) {
      feedback(context, Messages.info("import.existing", Messages.value(report.existing())));
    }
    // Of the extra lines, only unknown worlds are shown as a warning.
    if (report.unknownWorlds() > 0) {
      feedback(
          context, Messages.warning("import.unknown_worlds", Messages.value(report.unknownWorlds())));
    }
    if (report.shapes() > 0) {
      feedback(context, Messages.info("import.shapes", Messages.value(report.shapes())));
    }
    return Command.SINGLE_SUCCESS;
  }
}
