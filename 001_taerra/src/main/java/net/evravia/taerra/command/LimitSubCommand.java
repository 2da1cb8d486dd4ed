/*
 * Shows, sets or clears a per-world render limit. The world argument alone shows the current limit
 * from WorldLimits. The circle and square branches take a center column and a radius of at least
 * 1. The rectangle branch takes two corner columns. The remove branch passes null. apply() hands
 * the limit to ConfigEditor.setLimit and passes that call's result, with a description of the
 * limit, to RenderFeedback.report.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.position.ColumnBlockPosition;
import io.papermc.paper.command.brigadier.argument.resolvers.ColumnBlockPositionResolver;

import java.util.Locale;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.chat.RenderFeedback;
import net.evravia.taerra.config.ConfigEditor;
import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.permission.TaerraPermission;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /taerra limit — shows, sets or removes a world's render limit: a circle, a square or a
 * rectangle.
 */
public final class LimitSubCommand implements TaerraSubCommand {

  @Override
  @KeyPattern.Value
  @NotNull
  public String name() {
    return "limit";
  }

  @Override
  @NotNull
  public TaerraPermission permission() {
    return TaerraPermission.COMMAND_LIMIT;
  }

  @NotNull private final ConfigEditor editor;
  /**
   * Reports the result of a limit change. It is separate from the inherited feedback() method,
   * which sends plain replies.
   */
  @NotNull private final RenderFeedback feedback;
  @NotNull private final WorldLimits limits;

  public LimitSubCommand(
      @NotNull ConfigEditor editor,
      @NotNull RenderFeedback feedback,
      @NotNull WorldLimits limits) {
    this.editor = editor;
    this.feedback = feedback;
    this.limits = limits;
  }

  @Override
  @NotNull
  public LiteralArgumentBuilder<CommandSourceStack> command() {
    return builder()
        .then(
            Commands.argument("world", ArgumentTypes.world())
                .executes(this::show)
                .then(
                    Commands.literal("circle")
                        .then(
                            Commands.argument("center", ArgumentTypes.columnBlockPosition())
                                .then(
                                    Commands.argument("radius", IntegerArgumentType.integer(1))
                                        .executes(
                                            context -> {
                                              // The center is resolved against the command source,
                                              // so relative input such as "~ ~" uses the sender's
                                              // position. Only the block X and Z are used.
                                              var center = column(context, "center");
                                              return apply(
                                                  context,
                                                  WorldLimit.circle(
                                                      center.blockX(),
                                                      center.blockZ(),
                                                      IntegerArgumentType.getInteger(
                                                          context, "radius")));
                                            }))))
                .then(
                    Commands.literal("square")
                        .then(
                            Commands.argument("center", ArgumentTypes.columnBlockPosition())
                                .then(
                                    Commands.argument("radius", IntegerArgumentType.integer(1))
                                        .executes(
                                            context -> {
                                              var center = column(context, "center");
                                              return apply(
                                                  context,
                                                  WorldLimit.square(
                                                      center.blockX(),
                                                      center.blockZ(),
                                                      IntegerArgumentType.getInteger(
                                                          context, "radius")));
                                            }))))
                .then(
                    Commands.literal("rectangle")
                        .then(
                            Commands.argument("from", ArgumentTypes.columnBlockPosition())
                                .then(
                                    Commands.argument("to", ArgumentTypes.columnBlockPosition())
                                        .executes(
                                            context -> {
                                              // The corners are passed in the order typed.
                                              // describe() later reads minX/minZ and maxX/maxZ
                                              // from the limit itself, not from these corners.
                                              var from = column(context, "from");
                                              var to = column(context, "to");
                                              return apply(
                                                  context,
                                                  WorldLimit.rectangle(
                                                      from.blockX(),
                                                      from.blockZ(),
                                                      to.blockX(),
                                                      to.blockZ()));
                                            }))))
                .then(Commands.literal("remove").executes(context -> apply(context, null))));
  }

  private int show(@NotNull CommandContext<CommandSourceStack> context) {
    var worldName = WorldKeys.id(world(context));
    // A null result means the world has no limit.
    var limit = limits.get(worldName);
    feedback(
        context,
        limit == null
            ? Messages.info("limit.none", Messages.world(worldName))
            : Messages.info("limit.current", Messages.world(worldName), describe(limit)));
    return Command.SINGLE_SUCCESS;
  }

  private int apply(
      @NotNull CommandContext<CommandSourceStack> context, @Nullable WorldLimit limit) {
    var world = world(context);
    // Java evaluates arguments left to right, so editor.setLimit runs last, after the description
    // is built, and its result becomes report's final argument. The sender's name is recorded as
    // the actor.
    feedback.report(
        sender(context),
        WorldKeys.id(world),
        limit == null ? Messages.tr("render.what.unlimited") : Messages.tr("render.what.limited", describe(limit)),
        editor.setLimit(world, limit, context.getSource().getSender().getName()));
    return Command.SINGLE_SUCCESS;
  }

  /** Resolves a column position argument against the command's source. */
  @NotNull
  private static ColumnBlockPosition column(
      @NotNull CommandContext<CommandSourceStack> context, @NotNull String input)
      throws CommandSyntaxException {
    // Resolution can throw CommandSyntaxException, which brigadier reports to the sender as a
    // command error.
    return context
        .getArgument(input, ColumnBlockPositionResolver.class)
        .resolve(context.getSource());
  }

  @NotNull
  private static World world(@NotNull CommandContext<CommandSourceStack> context) {
    return context.getArgument("world", World.class);
  }

  @NotNull
  private static Component describe(@NotNull WorldLimit limit) {
    // Circle and square share one pattern: the translation key comes from the lowercased enum
    // name, so CIRCLE gives "limit.circle". Locale.ROOT keeps that lowercasing independent of the
    // server locale. For example, a square of radius 100 centred on 0, 0 renders "limit.square"
    // with 100 and "0, 0".
    return switch (limit.shape()) {
      case CIRCLE, SQUARE ->
          Messages.tr(
              "limit." + limit.shape().name().toLowerCase(Locale.ROOT),
              Messages.value(limit.radius()),
              Messages.value(limit.centerX() + ", " + limit.centerZ()));
      case RECTANGLE ->
          Messages.tr(
              "limit.rectangle",
              Messages.value(limit.minX() + ", " + limit.minZ()),
              Messages.value(limit.maxX() + ", " + limit.maxZ()));
    };
  }
}
