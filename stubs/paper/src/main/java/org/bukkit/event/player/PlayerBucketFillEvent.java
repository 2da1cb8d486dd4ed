// Stand-in for Bukkit's PlayerBucketFillEvent: a player filled a bucket.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Unlike Bukkit's constructor, takes no clicked-on block, bucket, item or hand.
     */
    public PlayerBucketFillEvent(Player player, Block blockClicked, BlockFace blockFace) {
        super(player, blockClicked, blockFace);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
