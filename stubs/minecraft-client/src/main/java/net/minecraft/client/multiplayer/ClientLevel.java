// Stand-in for Minecraft's ClientLevel: the level the client shows, as TAERRA's mod reads it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's level; the stand-in client creates one per dimension it enters. */
public class ClientLevel extends Level {
    public ClientLevel(final ResourceKey<Level> dimension, final DimensionType dimensionType) {
        super(dimension, dimensionType);
    }

    /** A level for a dimension id; the nether and end get their dimension types, anything else the overworld's. */
    public static ClientLevel of(final ResourceKey<Level> dimension) {
        DimensionType type = dimension == Level.NETHER ? DimensionType.NETHER
                : dimension == Level.END ? DimensionType.END : DimensionType.OVERWORLD;
        return new ClientLevel(dimension, type);
    }
}
