// Stand-in for the Paper API (org.bukkit.event.entity.EntityExplodeEvent): an explosion and the blocks it destroys.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class EntityExplodeEvent extends CancellableEvent {
    private final List<Block> blocks;

    /** The list is live: listeners remove the blocks that must stay. */
    public EntityExplodeEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
