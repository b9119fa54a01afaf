// Stand-in for the Paper API (org.bukkit.block.Chest): a chest, maybe one half of a double chest.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {
    /** This half's own inventory (getInventory() is the whole double chest's when paired). */
    Inventory getBlockInventory();
}
