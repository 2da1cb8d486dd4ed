/*
 * Handles the login subcommand in two forms. With no argument it asks the session store for a new
 * code tied to the player's UUID, name and skin, then replies with a clickable link built from the
 * web base URL. With a code argument it normalizes and approves a code the player typed. On both
 * successful paths the player's current web grants, computed from the player and the config, are
 * stored under their UUID after the code is created or approved. Both paths reject non-player
 * senders with an error message.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.web.auth.WebGrants;
import net.evravia.taerra.web.auth.WebSessions;
import net.evravia.taerra.web.player.PlayerAvatars;
import net.kyori.adventure.key.KeyPattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// /login: creates a login code and link, or pairs with a code typed by the player.
public final class LoginSubCommand implements TaerraSubCommand {

    /**
     * The web settings supply the base URL for the link and the public URL check, the config feeds
     * the grant calculation, and the session store holds codes, approvals and grants.
     */
    private final @NotNull WebSettings web;
    private final @NotNull TaerraConfig config;
    private final @NotNull WebSessions sessions;

    public LoginSubCommand(
            final @NotNull WebSettings web,
            final @NotNull TaerraConfig config,
            final @NotNull WebSessions sessions
    ) {
        this.web = web;
        this.config = config;
        this.sessions = sessions;
    }

    @Override
    public @KeyPattern.Value @NotNull String name() {
        return "login";
    }

    @Override
    public @NotNull TaerraPermission permission() {
        return TaerraPermission.COMMAND_LOGIN;
    }

    @Override
    public @NotNull LiteralArgumentBuilder<CommandSourceStack> command() {
        // A bare /login runs login, while any text after it is captured by a greedy string
        // argument, so a code containing spaces still arrives whole and is only trimmed later.
        return builder().executes(this::login)
                .then(Commands.argument("code", StringArgumentType.greedyString()).executes(this::pair));
    }

    // Bare /login: issue a login code and send a clickable link.
    private int login(final @NotNull CommandContext<CommandSourceStack> context) {
        final CommandSender sender = sender(context);
        // Codes and grants are keyed on a player UUID and skin, so the console and command blocks
        // get an error instead.
        if (!(sender instanceof final Player player)) {
            feedback(context, Messages.error("error.player_only"));
            // The command still reports success to Brigadier, so the error message is the only
            // feedback the sender sees.
            return Command.SINGLE_SUCCESS;
        }
        final String code = this.sessions.createCode(player.getUniqueId(), player.getName(), PlayerAvatars.skin(player));
        // Store the player's current web grants.
        this.sessions.grant(player.getUniqueId(), WebGrants.of(player, this.config));
        // The code is appended after "/#login=", so a base URL B and code X give the link
        // B/#login=X, with the code carried in the URL fragment.
        feedback(context, Messages.info("login.link", Messages.link(
                this.web.baseUrl() + "/#login=" + code, Messages.tr("login.open"))));
        // Without a public URL, hint admins at the setting.
        if (this.web.publicUrl().isEmpty() && TaerraPermission.COMMAND_CONFIG.check(player)) {
            feedback(context, Messages.warning("login.no_public_url", Messages.suggest(
                    "/taerra config web.public-url", Messages.tr("login.public_url_hint"))));
        }
        return Command.SINGLE_SUCCESS;
    }

    private int pair(final @NotNull CommandContext<CommandSourceStack> context) {
        final CommandSender sender = sender(context);
        if (!(sender instanceof final Player player)) {
            feedback(context, Messages.error("error.player_only"));
            return Command.SINGLE_SUCCESS;
        }
        // Only surrounding whitespace is removed here, and this raw typed text is what the
        // unknown-code error echoes back.
        final String typed = StringArgumentType.getString(context, "code").strip();
        // Normalize the typed code before approving it.
        final @Nullable String code = WebSessions.pairCode(typed);
        final WebSessions.Approval approval = this.sessions.approve(
                code, player.getUniqueId(), player.getName(), PlayerAvatars.skin(player));
        if (approval != WebSessions.Approval.APPROVED) {
            // Every non-approved result other than TOO_MANY is reported as an unknown code.
            feedback(context, approval == WebSessions.Approval.TOO_MANY
                    ? Messages.error("login.too_many_codes")
                    : Messages.error("login.unknown_code", Messages.value(typed)));
            return Command.SINGLE_SUCCESS;
        }
        // Grants are stored only after a successful approval, so a rejected code leaves the
        // player's grants untouched.
        this.sessions.grant(player.getUniqueId(), WebGrants.of(player, this.config));
        // The confirmation shows the normalized code rather than what was typed.
        feedback(context, Messages.success("login.paired", Messages.value(code)));
        return Command.SINGLE_SUCCESS;
    }

}
