// Stand-in for Paper's ColumnBlockPositionResolver: resolves a parsed column position (maybe relative).
package io.papermc.paper.command.brigadier.argument.resolvers;

import io.papermc.paper.command.brigadier.argument.position.ColumnBlockPosition;

public interface ColumnBlockPositionResolver extends ArgumentResolver<ColumnBlockPosition> {
}
