// Stand-in for the Paper API (org.bukkit.entity.minecart.HopperMinecart): a minecart with a hopper.
package org.bukkit.entity.minecart;

import org.bukkit.inventory.InventoryHolder;

public interface HopperMinecart extends InventoryHolder {
}
