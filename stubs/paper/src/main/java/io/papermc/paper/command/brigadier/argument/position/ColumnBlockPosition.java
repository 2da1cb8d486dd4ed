// Stand-in for Paper's ColumnBlockPosition: a block column (x, z).
package io.papermc.paper.command.brigadier.argument.position;

public interface ColumnBlockPosition {
    int blockX();

    int blockZ();
}
