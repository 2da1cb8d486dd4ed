// Stand-in for Bukkit's BlockState: a captured block state at a position; only the members TAERRA calls.
package org.bukkit.block;

public interface BlockState {
    Block getBlock();
}
