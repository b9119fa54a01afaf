// Stand-in for the Paper API (org.bukkit.block.DoubleChest): the holder of a double chest's inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Block left;
    private final Block right;
    private final Inventory inventory;

    /**
     * Paper builds a DoubleChest from its DoubleChestInventory alone, but this stub also takes
     * both chest blocks.
     */
    public DoubleChest(Block left, Block right, Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryHolder getLeftSide() {
        return left.getState() instanceof Chest chest ? chest : null;
    }

    public InventoryHolder getRightSide() {
        return right.getState() instanceof Chest chest ? chest : null;
    }
}
