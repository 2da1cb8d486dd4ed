// Stand-in for Bukkit's PlayerBucketEvent: a player used a bucket on a block face.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Keeps only the clicked block and face, not Bukkit's bucket, item or hand.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block blockClicked;
    private final BlockFace blockFace;

    protected PlayerBucketEvent(Player player, Block blockClicked, BlockFace blockFace) {
        super(player);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }
}
