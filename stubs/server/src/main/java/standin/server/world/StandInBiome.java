// Stand-in server: a biome of the BIOME registry, backed by a minecraft-server stub Biome and its Holder.
package standin.server.world;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.block.CraftBiome;

public final class StandInBiome extends CraftBiome {
    private final NamespacedKey key;
    /** The one holder of this biome, as chunk sections store it (palettes compare holders by identity). */
    private final Holder<Biome> holder;

    StandInBiome(String name, Biome biome) {
        super(biome);
        this.key = NamespacedKey.minecraft(name);
        this.holder = new Holder<>(new ResourceKey<>(key.asString()), biome);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public Holder<Biome> holder() {
        return holder;
    }

    @Override
    public String toString() {
        return key.asString();
    }
}
