// Stand-in for the Paper API (org.bukkit.block.Container): a block state that holds an inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
}
