/*
 * Registers /render with branches that queue a full-world or radius render, cancel or flush render
 * work, and export a world image at a zoom level from 0 to 12. Render results go through
 * RenderFeedback together with the sender and a label describing the job. Cancel and flush hand
 * their work to feedback.later inside a supplier. Image export reports each layer through a
 * callback and any failure through the future it returns, both sent to the sender captured before
 * the command returns. Radius renders use explicit coordinates or fall back to a default center.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;

import java.util.concurrent.CompletableFuture;

import net.evravia.taerra.chat.Formats;
import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.chat.RenderFeedback;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.rendering.RenderService;
import net.evravia.taerra.storage.MapImageExports;
import net.evravia.taerra.storage.WorldImageExport;
import net.evravia.taerra.util.Throwables;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RenderSubCommand implements TaerraSubCommand {

    private final @NotNull RenderService renders;
    private final @NotNull RenderFeedback feedback;
    private final @NotNull MapImageExports exports;

    public RenderSubCommand(
            final @NotNull RenderService renders,
            final @NotNull RenderFeedback feedback,
            final @NotNull MapImageExports exports
    ) {
        this.renders = renders;
        this.feedback = feedback;
        this.exports = exports;
    }

    private static @NotNull Location defaultCenter(
            final @NotNull CommandContext<? extends CommandSourceStack> context,
            final @NotNull World world
    ) {
        // The executor rather than the sender is checked, so under /execute as the executing
        // player's position is used, and a null or non-player executor falls through to spawn.
        final CommandSender executor = context.getSource().getExecutor();
        // A player standing in a different world is ignored, because their coordinates do not
        // belong to the target world.
        if (executor instanceof final Player player && player.getWorld().equals(world)) {
            return player.getLocation();
        }
        return world.getSpawnLocation();
    }

    private static @NotNull World world(final @NotNull CommandContext<? extends CommandSourceStack> context) {
        return context.getArgument("world", World.class);
    }

    private static @NotNull Component exported(
            final @NotNull String layer,
            final @Nullable WorldImageExport image,
            final long millis
    ) {
        // A null image is reported as an empty layer with a warning rather than as a failure.
        return image == null
                ? Messages.warning("image.empty", Messages.value(layer))
                : Messages.success("image.done",
                        // Hover shows the image size, tile count, file size and duration.
                        Messages.value(layer).hoverEvent(Messages.parts(
                                Messages.value(image.width() + " × " + image.height() + " px"),
                                Messages.tr("unit.tiles", Messages.value(image.tiles())),
                                Messages.value(Formats.megabytes(image.bytes())),
                                Messages.value(Formats.duration(millis))).color(Messages.TEXT)),
                        Messages.copyable("exports/" + image.file().getFileName()));
    }

    @Override
    public @KeyPattern.Value @NotNull String name() {
        return "render";
    }

    @Override
    public @NotNull TaerraPermission permission() {
        return TaerraPermission.COMMAND_RENDER;
    }

    @Override
    public boolean register() {
        return true;
    }

    @Override
    public @NotNull LiteralArgumentBuilder<CommandSourceStack> command() {
        // The root builder has no executes of its own, so a bare /render with no branch does
        // nothing.
        return builder()
                .then(Commands.literal("cancel").executes(this::cancel))
                .then(Commands.literal("flush").executes(this::flush))
                .then(Commands.literal("full")
                        .then(Commands.argument("world", ArgumentTypes.world())
                                .executes(this::full)))
                .then(Commands.literal("radius")
                        .then(Commands.argument("world", ArgumentTypes.world())
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1))
                                        .executes(context -> {
                                            final Location center = defaultCenter(context, world(context));
                                            // Block coordinates floor the location, so a player at
                                            // x = -0.5 centers the render on block -1.
                                            return radius(context, center.getBlockX(), center.getBlockZ());
                                        }))
                                // Explicit center; without it, the player's position or the world spawn is used.
                                .then(Commands.argument("center_x", IntegerArgumentType.integer())
                                        .then(Commands.argument("center_z", IntegerArgumentType.integer())
                                                .then(Commands.argument("radius", IntegerArgumentType.integer(1))
                                                        .executes(context -> radius(context,
                                                                IntegerArgumentType.getInteger(context, "center_x"),
                                                                IntegerArgumentType.getInteger(context, "center_z"))))))))
                .then(Commands.literal("image")
                        .then(Commands.argument("world", ArgumentTypes.world())
                                .executes(context -> image(context, 0))
                                .then(Commands.argument("zoom", IntegerArgumentType.integer(0, 12))
                                        .executes(context -> image(context,
                                                IntegerArgumentType.getInteger(context, "zoom"))))));
    }

    private int full(final @NotNull CommandContext<? extends CommandSourceStack> context) {
        final World world = world(context);
        // The world id, a fixed label and the result of renders.full are passed together so the
        // feedback can name what was queued.
        this.feedback.report(sender(context), WorldKeys.id(world),
                RenderFeedback.full(), this.renders.full(world));
        return Command.SINGLE_SUCCESS;
    }

    private int radius(
            final @NotNull CommandContext<? extends CommandSourceStack> context,
            final int centerX,
            final int centerZ
    ) {
        final World world = world(context);
        final int radius = IntegerArgumentType.getInteger(context, "radius");
        // A radius of 64 centered at 100, -20 shows as "64" and "100, -20" in the label.
        this.feedback.report(sender(context), WorldKeys.id(world),
                Messages.tr("render.what.radius", Messages.value(radius),
                        Messages.value(centerX + ", " + centerZ)),
                this.renders.radius(world, centerX, centerZ, radius));
        return Command.SINGLE_SUCCESS;
    }

    private int cancel(final @NotNull CommandContext<? extends CommandSourceStack> context) {
        final CommandSender sender = sender(context);
        // The cancel call sits inside a supplier, so when it runs is decided by feedback.later.
        // The reason names the sender, for example "Canceled by " followed by their name.
        this.feedback.later(sender, () -> RenderFeedback.canceled(
                this.renders.cancel("Canceled by " + sender.getName())));
        return Command.SINGLE_SUCCESS;
    }

    private int flush(final @NotNull CommandContext<? extends CommandSourceStack> context) {
        final CommandSender sender = sender(context);
        // Flush follows the same pattern as cancel, with the sender's name in the reason.
        this.feedback.later(sender, () -> RenderFeedback.flushed(
                this.renders.flush("Flushed by " + sender.getName())));
        return Command.SINGLE_SUCCESS;
    }

    private int image(
            final @NotNull CommandContext<? extends CommandSourceStack> context,
            final int zoom
    ) {
        final World world = world(context);
        // The export finishes after the command returns, so its results go to the captured sender.
        final CommandSender sender = sender(context);
        final @Nullable CompletableFuture<Void> export =
                this.exports.start(world, zoom, (layer, image, millis) ->
                        this.feedback.send(sender, exported(layer, image, millis)));
        // A null future means no export was started, so only the busy error is sent and no failure
        // handler is attached.
        if (export == null) {
            feedback(context, Messages.error("image.busy"));
            return Command.SINGLE_SUCCESS;
        }
        feedback(context, Messages.info("image.started",
                Messages.value(MapImageExports.LAYERS), Messages.world(WorldKeys.id(world)),
                Messages.value("1/" + (1 << zoom))));
        // Returning null completes the derived future normally after the failure message, and that
        // derived future is not kept.
        export.exceptionally(error -> {
            this.feedback.send(sender, Messages.error("image.failed",
                    Messages.value(Throwables.describe(Throwables.unwrap(error)))));
            return null;
        });
        return Command.SINGLE_SUCCESS;
    }

}
