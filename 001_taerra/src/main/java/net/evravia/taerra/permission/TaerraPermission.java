package net.evravia.taerra.permission;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.function.Predicate;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All permissions TAERRA registers, in one place.
 * <p>
 * Each constant wraps a Bukkit permission below the {@code taerra.} prefix, with its description and default.
 */
public enum TaerraPermission {
    //region administration: server-side tools and web-map configuration
    /** Lets the user use {@code /taerra status}. */
    COMMAND_STATUS("command.status",
        "Gives the user the right to use the '/taerra status' command.", PermissionDefault.OP),
    /** Lets the user use {@code /taerra render}. */
    COMMAND_RENDER("command.render",
        "Gives the user the right to use the '/taerra render' command.", PermissionDefault.OP),
    /** Lets the user use {@code /taerra waypoint}. */
    COMMAND_WAYPOINT("command.waypoint",
        "Gives the user the right to use the '/taerra waypoint' command.", PermissionDefault.OP),
    /** Lets the user use {@code /taerra limit}. */
    COMMAND_LIMIT("command.limit",
        "Gives the user the right to limit the area of a world the map renders with '/taerra limit'.",
        PermissionDefault.OP),
    /** Lets the user use {@code /taerra config}. */
    COMMAND_CONFIG("command.config",
        "Gives the user the right to change settings and enable worlds with '/taerra config'.",
        PermissionDefault.OP),
    /** Lets the user log in to the web map; granted to everybody by default. */
    COMMAND_LOGIN("command.login", "Gives the user the right to log in to the web map with '/taerra login'.",
        PermissionDefault.TRUE),
    /** Lets the user log other players out of the web map. */
    COMMAND_LOGOUT_OTHERS("command.logout.others",
        "Gives the user the right to log other players out of the web map with '/taerra logout <player>'.",
        PermissionDefault.OP),
    /**
     * Operator-only by default, like the other administration commands.
     */
    COMMAND_MOD("command.mod", "Gives the user the right to see who plays with the TAERRA mod with '/taerra mod'.",
        PermissionDefault.OP),

    /** Lets the web map show hidden players, marked as hidden, while the user is logged in. */
    WEB_SEE_HIDDEN("web.see-hidden",
        "Lets the user see hidden players on the web map, marked as hidden, while logged in.",
        PermissionDefault.OP),
    /** Right-clicking the web map teleports the user. */
    WEB_TELEPORT("web.teleport",
        "Lets the user teleport themselves by right-clicking the web map while logged in.", PermissionDefault.OP),
    /** Rendering a whole world or the chunks selected on the map again, and cancelling a render. */
    WEB_RENDER("web.render",
        "Lets the user render a whole world or chunks selected on the map again, and cancel a render, while logged in.",
        PermissionDefault.OP),
    /** Hiding and revealing the chunks selected on the map. */
    WEB_HIDE("web.hide",
        "Lets the user hide and reveal chunks selected on the map while logged in.", PermissionDefault.OP),
    /** Creating, editing, moving and deleting markers while logged in. */
    WEB_MARKERS("web.markers",
        "Lets the user add, edit, move and remove markers on the map while logged in.", PermissionDefault.OP),
    /** Creating private marker groups. */
    WEB_MARKERS_PRIVATE("web.markers.private",
        "Lets the user create private marker groups on the map while logged in.", PermissionDefault.OP),
    /** Markers only their creator sees. */
    WEB_MARKERS_PERSONAL("web.markers.personal",
        "Lets the user add, edit, move and remove their own markers only they see, while logged in.",
        PermissionDefault.TRUE),
    /** Changing TAERRA's settings on the web map and in the mod. */
    WEB_CONFIG("web.config", "Lets the user change TAERRA's settings on the web map and in the mod while logged in.",
        PermissionDefault.OP),
    //endregion

    //region visibility on the web map
    /** Hides the player from the web map. */
    HIDE("hide", "Hides the player from the web map.", PermissionDefault.FALSE),
    /**
     * The lone semicolon ends the constant list. New constants go above it, each ending in a
     * comma.
     */
    ;

    /**
     * The actual Bukkit permission.
     */
    @NotNull
    private final Permission permission;

    /**
     * @param name                 the name of this permission below the {@code taerra.} prefix
     *                             (<b>not</b> fully qualified!)
     * @param description          the description of the permission
     * @param permissionDefault    what the permission defaults to
     */
    TaerraPermission(@NotNull String name, @NotNull String description, @NotNull PermissionDefault permissionDefault) {
        // The prefix is added here, so constants pass the short name; "command.status" becomes
        // "taerra.command.status". A name that already carries the prefix would come out as
        // "taerra.taerra.…".
        permission = new Permission("taerra." + name, description, permissionDefault);
    }

    /**
     * Registers every permission the server does not know yet.
     */
    public static void registerPermissions(@NotNull Plugin plugin) {
        // Constants are registered in declaration order.
        Arrays.stream(values()).forEach(taerraPermission -> {
            // Bukkit's addPermission throws on a name it already knows, so known nodes are
            // skipped. This makes a second call harmless, and a node registered earlier keeps its
            // own description and default.
            if (plugin.getServer().getPluginManager().getPermission(taerraPermission.permission.getName()) == null) {
                plugin.getServer().getPluginManager().addPermission(taerraPermission.permission);
            }
        });
    }

    /**
     * The fully-qualified node. Checks want {@link #check} instead.
     */
    @NotNull
    public String node() {
        // This is the prefixed name, e.g. "taerra.web.teleport".
        return this.permission.getName();
    }

    /**
     * Checks whether this permission was granted to the given permissible.
     * @param permissible the entity to check the permission for
     * @return whether this permission was granted to the given permissible
     */
    @Contract("null -> false")
    public boolean check(@Nullable Permissible permissible) {
        // A missing permissible counts as not granted rather than throwing, as the contract
        // states.
        if (permissible == null) return false;
        return permissible.hasPermission(this.permission);
    }

    /**
     * As a command requirement that checks against the sender of the source.
     *
     * @return a predicate, which checks against the sender of a source.
     */
    @NotNull
    public Predicate<CommandSourceStack> commandRequirement() {
        // This checks the Permission object, not its name, so Bukkit falls back to this constant's
        // default when nothing is set explicitly. Unlike check, the sender is not null-guarded
        // here.
        return commandSourceStack -> commandSourceStack.getSender().hasPermission(this.permission);
    }
}
