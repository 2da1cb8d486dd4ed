/*
 * Lets a player list their sessions from WebSessions and end one by id. The list shows each
 * session's device label and how long ago it was last seen. Each non-game session gets a logout
 * button that runs this command's logout branch with that session's id. A button for logging out
 * of all sessions appears only when more than one non-game session exists. Both handlers reply
 * only to players. The static device() and ago() helpers are package-visible.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.ArrayList;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.web.auth.WebSessions;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** /taerra devices — where the player is logged in, and the way to end each session. */
public final class DevicesSubCommand implements TaerraSubCommand {

  @Override
  @KeyPattern.Value
  @NotNull
  public String name() {
    return "devices";
  }

  @Override
  @NotNull
  public TaerraPermission permission() {
    return TaerraPermission.COMMAND_LOGIN;
  }

  @NotNull private final WebSessions sessions;

  public DevicesSubCommand(@NotNull WebSessions sessions) {
    this.sessions = sessions;
  }

  /** The game session, else the browser (on its OS when known), else the OS alone, else unknown. */
  @NotNull
  static Component device(WebSessions.@NotNull Active active) {
    // The game check comes first, so a game session is labelled as the game even if it has device
    // data. If there is device data but neither browser nor OS, the label is unknown.
    var device = active.device();
    if (active.game()) return Messages.tr("devices.game");
    if (device != null && device.browser() != null) {
      return device.os() == null
          ? Component.text(device.browser())
          : Messages.tr("devices.on", Component.text(device.browser()), Component.text(device.os()));
    }
    return device != null && device.os() != null
        ? Messages.tr("devices.on", Messages.tr("devices.unknown"), Component.text(device.os()))
        : Messages.tr("devices.unknown");
  }

  /** How long ago, in the largest whole unit. */
  @NotNull
  static Component ago(long millis) {
    // A negative gap is clamped to zero. Each unit truncates: 90,000 ms gives "now"? No: 90,000 ms
    // is 1.5 minutes, which gives 1 minute; 59 minutes gives 59 minutes; 36 hours gives 1 day.
    var since = Duration.ofMillis(Math.max(0, millis));
    if (since.toMinutes() < 1) return Messages.tr("devices.now");
    if (since.toHours() < 1) {
      return Messages.tr("devices.minutes", Component.text(since.toMinutes()));
    }
    return since.toDays() < 1
        ? Messages.tr("devices.hours", Component.text(since.toHours()))
        : Messages.tr("devices.days", Component.text(since.toDays()));
  }

  @Override
  @NotNull
  public LiteralArgumentBuilder<CommandSourceStack> command() {
    // The device id must be a single word, which matches the ids the logout buttons insert.
    return builder()
        .executes(this::list)
        .then(
            Commands.literal("logout")
                .then(
                    Commands.argument("device", StringArgumentType.word())
                        .executes(this::logout)));
  }

  private int list(@NotNull CommandContext<CommandSourceStack> context) {
    if (!(sender(context) instanceof Player player)) {
      feedback(context, Messages.error("error.player_only"));
      return Command.SINGLE_SUCCESS;
    }
    var devices = sessions.devices(player.getUniqueId(), null);
    if (devices.isEmpty()) {
      feedback(context, Messages.info("logout.none"));
      return Command.SINGLE_SUCCESS;
    }
    // Read once, so every row measures from the same instant.
    var now = System.currentTimeMillis();
    var lines = new ArrayList<Component>();
    lines.add(Messages.header(Messages.tr("devices.title")));
    for (var device : devices) {
      // The game session gets a "here" marker and no logout button.
      lines.add(
          device.game()
              ? Messages.indent(
                  device(device).color(Messages.VALUE), Messages.tr("devices.here"))
              : Messages.indent(
                  device(device).color(Messages.VALUE),
                  ago(now - device.seen()),
                  Messages.button(
                      "/taerra devices logout " + device.id(), Messages.tr("devices.logout"))));
    }
    // Counts only non-game sessions.
    if (devices.stream().filter(device -> !device.game()).count() > 1) {
      lines.add(
          Messages.indent(
              Messages.button("/taerra logout", Messages.tr("devices.logout_all"))));
    }
    feedback(context, Messages.lines(lines));
    return Command.SINGLE_SUCCESS;
  }

  private int logout(@NotNull CommandContext<CommandSourceStack> context) {
    if (!(sender(context) instanceof Player player)) {
      feedback(context, Messages.error("error.player_only"));
      return Command.SINGLE_SUCCESS;
    }
    var id = StringArgumentType.getString(context, "device");
    // Looks up the session among the player's own sessions, to get its label for the reply. If the
    // id is not found, or endDevice returns false, the reply says the session is gone.
    var device =
        sessions.devices(player.getUniqueId(), null).stream()
            .filter(known -> known.id().equals(id))
            .findFirst()
            .orElse(null);
    feedback(
        context,
        device != null && sessions.endDevice(player.getUniqueId(), id)
            ? Messages.success("devices.logged_out", device(device).color(Messages.VALUE))
            : Messages.error("devices.gone"));
    return Command.SINGLE_SUCCESS;
  }
}
