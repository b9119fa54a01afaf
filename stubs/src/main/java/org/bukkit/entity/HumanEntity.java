// Stand-in for the Paper API (org.bukkit.entity.HumanEntity): a human with an inventory that can open others.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender, InventoryHolder {
    Location getLocation();

    World getWorld();

    @Override
    PlayerInventory getInventory();

    /** Opens the inventory (firing InventoryOpenEvent); null when a listener cancelled it. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
