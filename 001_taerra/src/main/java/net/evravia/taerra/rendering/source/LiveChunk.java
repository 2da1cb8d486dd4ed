/*
 * Captures a chunk's block-state and biome section containers from a running world into a record
 * that ParsedAnvilChunk.fromLive later packs into section data. Both lists are filled in one loop,
 * so index i of each describes the same section, and the factory supplies the palette strategies
 * the packing step needs.
 */
package net.evravia.taerra.rendering.source;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.jetbrains.annotations.NotNull;

/** Detached snapshot of a chunk's section containers, holding copies so it can be read after capture. */
public record LiveChunk(
    @NotNull List<PalettedContainer<BlockState>> states,
    @NotNull List<PalettedContainerRO<Holder<Biome>>> biomes,
    @NotNull PalettedContainerFactory factory) {

  /** Captures copies of all sections of the chunk. */
  public static @NotNull LiveChunk capture(final @NotNull World world, final int chunkX, final int chunkZ) {
    // The cast requires a CraftBukkit world; any other World implementation fails here with a
    // ClassCastException.
    final var level = ((CraftWorld) world).getHandle();
    final List<PalettedContainer<BlockState>> states = new ArrayList<>();
    final List<PalettedContainerRO<Holder<Biome>>> biomes = new ArrayList<>();
    // ParsedAnvilChunk.fromLive reads list index i as section slot i, so this order is what
    // decides which height each container lands at.
    for (final var section : level.getChunk(chunkX, chunkZ).getSections()) {
      states.add(section.getStates().copy());
      biomes.add(section.getBiomes().copy());
    }
    return new LiveChunk(states, biomes, level.palettedContainerFactory());
  }
}
