// Stand-in for the Paper API (org.bukkit.util.RayTraceResult): what a ray trace hit.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Block hitBlock;

    public RayTraceResult(Block hitBlock) {
        this.hitBlock = hitBlock;
    }

    public Block getHitBlock() {
        return hitBlock;
    }
}
