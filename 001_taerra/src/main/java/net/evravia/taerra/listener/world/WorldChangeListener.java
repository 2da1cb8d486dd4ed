/*
 * Turns block-changing server events into calls on a WorldChanges queue. Each handler picks the
 * blocks the event touches and passes them as a list to blocksChanged, while a populated chunk
 * goes to chunkGenerated by world and chunk coordinates. Small helpers turn single blocks,
 * block-state lists and piston-moved blocks into that list. All handlers except chunk population
 * run at MONITOR priority with ignoreCancelled, so they see the outcome after other listeners and
 * queue nothing for cancelled events. The only state is the queue given to the constructor.
 */
package net.evravia.taerra.listener.world;

import java.util.ArrayList;
import java.util.List;

import net.evravia.taerra.rendering.queue.WorldChanges;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Forwards the Bukkit events that change blocks (block, entity, structure, chunk) to the rendering change queue.
 */
public final class WorldChangeListener implements Listener {

    /**
     * Destination for every reported change; set once in the constructor and only written to
     * through blocksChanged or chunkGenerated.
     */
    @NotNull
    private final WorldChanges changes;

    public WorldChangeListener(@NotNull final WorldChanges changes) {
        this.changes = changes;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(@NotNull final BlockPlaceEvent event) {
        markBlock(event.getBlockPlaced());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockMultiPlace(@NotNull final BlockMultiPlaceEvent event) {
        // Marks the positions of all states the event replaced, which covers every block of a
        // multi-block placement rather than only the one block getBlockPlaced returns.
        markBlockStates(event.getReplacedBlockStates());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(@NotNull final BlockBreakEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(@NotNull final BlockBurnEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockIgnite(@NotNull final BlockIgniteEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockForm(@NotNull final BlockFormEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockSpread(@NotNull final BlockSpreadEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFade(@NotNull final BlockFadeEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockGrow(@NotNull final BlockGrowEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeavesDecay(@NotNull final LeavesDecayEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFromTo(@NotNull final BlockFromToEvent event) {
        // Only the destination block is marked, not the block the flow comes from.
        markBlock(event.getToBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(@NotNull final EntityChangeBlockEvent event) {
        markBlock(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerBucketEmpty(@NotNull final PlayerBucketEmptyEvent event) {
        markBucketBlocks(event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerBucketFill(@NotNull final PlayerBucketFillEvent event) {
        markBucketBlocks(event);
    }

    /** Depending on the clicked side, the affected block is the clicked block itself or the one adjacent to it.
     *  Both are marked. */
    private void markBucketBlocks(@NotNull final PlayerBucketEvent event) {
        markBlock(event.getBlockClicked());
        markBlock(event.getBlockClicked().getRelative(event.getBlockFace()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(@NotNull final EntityExplodeEvent event) {
        // The event's own list is passed on without a copy; at MONITOR priority earlier listeners
        // have already added or removed entries, so the queue gets the final set of destroyed
        // blocks.
        changes.blocksChanged(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(@NotNull final BlockExplodeEvent event) {
        changes.blocksChanged(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(@NotNull final BlockPistonExtendEvent event) {
        // The piston block supplies only the world; the marked positions come from the moved
        // blocks and the event's direction.
        markMovedBlocks(event.getBlocks(), event.getBlock().getWorld(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(@NotNull final BlockPistonRetractEvent event) {
        markMovedBlocks(event.getBlocks(), event.getBlock().getWorld(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStructureGrow(@NotNull final StructureGrowEvent event) {
        // Covers every block state the grown structure writes, for example the logs and leaves of
        // a sapling that became a tree.
        markBlockStates(event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFertilize(@NotNull final BlockFertilizeEvent event) {
        markBlockStates(event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpongeAbsorb(@NotNull final SpongeAbsorbEvent event) {
        markBlockStates(event.getBlocks());
    }

    /**
     * ChunkPopulateEvent cannot be cancelled, so there is no ignoreCancelled filter; the chunk is
     * reported as a whole by chunk coordinates, not block coordinates.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkPopulate(@NotNull final ChunkPopulateEvent event) {
        this.changes.chunkGenerated(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ());
    }

    private void markBlock(@NotNull final Block block) {
        // Wraps the block in a one-element immutable list so every path reaches the queue through
        // the same blocksChanged(List) call; a Block names a world position, so passing it before
        // the change is applied still names the right spot.
        changes.blocksChanged(List.of(block));
    }

    private void markBlockStates(@NotNull final List<? extends BlockState> states) {
        // Each state is mapped to the block at its position, so the queue gets positions even for
        // states that describe content not yet written; toList yields an unmodifiable list.
        changes.blocksChanged(states.stream().map(BlockState::getBlock).toList());
    }

    /** Moved blocks end up one step to the movement direction, so both the block and its target position count as
     *  changed. */
    private void markMovedBlocks(@NotNull final List<? extends Block> blocks, @NotNull final World world,
                                 @NotNull final BlockFace direction) {
        // Capacity is exactly two entries per moved block. Pushing blocks at x=10 and x=11 east
        // yields 10, 11, 11, 12: the overlap at 11 stays as a duplicate and is not filtered here.
        final @NotNull List<Block> touched = new ArrayList<>(blocks.size() * 2);
        for (final @NotNull Block block : blocks) {
            touched.add(block);
            touched.add(block.getRelative(direction));
        }
        this.changes.blocksChanged(touched);
    }
}
