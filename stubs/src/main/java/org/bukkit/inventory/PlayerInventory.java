// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory): a player's inventory with a held slot.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    /** The live stack in the held slot, or an AIR stack when that slot is empty. */
    ItemStack getItemInMainHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
