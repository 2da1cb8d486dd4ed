// Stand-in for Paper's ArgumentTypes: only the argument types TAERRA uses, parsing for real.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.papermc.paper.command.brigadier.argument.position.ColumnBlockPosition;
import io.papermc.paper.command.brigadier.argument.resolvers.ColumnBlockPositionResolver;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

/**
 * world() takes the text up to whitespace, tries it as a namespaced key and then as a world name,
 * and rewinds the cursor before failing; columnBlockPosition() reads x and z now and resolves "~"
 * parts later, using 0 when the source has no location.
 */
public final class ArgumentTypes {
    private ArgumentTypes() {
    }

    /** A loaded world, by namespaced key ("minecraft:overworld", "overworld") or by world name. */
    public static ArgumentType<World> world() {
        return reader -> {
            final int start = reader.getCursor();
            while (reader.canRead() && !Character.isWhitespace(reader.peek())) {
                reader.skip();
            }
            final String input = reader.getString().substring(start, reader.getCursor());
            final NamespacedKey key = NamespacedKey.fromString(input);
            World world = key == null ? null : Bukkit.getWorld(key);
            if (world == null) {
                world = Bukkit.getWorld(input);
            }
            if (world == null) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown world '" + input + "'", reader.getString(), start);
            }
            return world;
        };
    }

    /** A column "x z"; each part may be relative to the source location as "~" or "~offset". */
    public static ArgumentType<ColumnBlockPositionResolver> columnBlockPosition() {
        return reader -> {
            final Coordinate x = Coordinate.read(reader);
            if (!reader.canRead() || reader.peek() != ' ') {
                throw new CommandSyntaxException("Incomplete column position, expected 'x z'", reader.getString(),
                        reader.getCursor());
            }
            reader.skip();
            final Coordinate z = Coordinate.read(reader);
            return source -> {
                final Location origin = source.getLocation();
                return new Column(x.resolve(origin == null ? 0 : origin.getBlockX()),
                        z.resolve(origin == null ? 0 : origin.getBlockZ()));
            };
        };
    }

    private record Column(int blockX, int blockZ) implements ColumnBlockPosition {
    }

    private record Coordinate(boolean relative, int value) {
        static Coordinate read(StringReader reader) throws CommandSyntaxException {
            final boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) {
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') {
                    return new Coordinate(true, 0);
                }
            }
            return new Coordinate(relative, reader.readInt());
        }

        int resolve(int origin) {
            return relative ? origin + value : value;
        }
    }
}
