// Stand-in for Paper's CommandSourceStack: who runs a command, as whom, and where.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public interface CommandSourceStack {
    Location getLocation();

    CommandSender getSender();

    /** The entity the command runs as, or null. */
    Entity getExecutor();
}
