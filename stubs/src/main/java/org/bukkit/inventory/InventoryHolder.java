// Stand-in for the Paper API (org.bukkit.inventory.InventoryHolder): anything that owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
