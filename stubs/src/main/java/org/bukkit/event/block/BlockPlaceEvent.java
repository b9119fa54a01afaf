// Stand-in for the Paper API (org.bukkit.event.block.BlockPlaceEvent): a player places a block (already set).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) {
        this.placed = placed;
        this.player = player;
    }

    public Block getBlock() {
        return placed;
    }

    public Player getPlayer() {
        return player;
    }
}
