// Stand-in for the Paper API (org.bukkit.inventory.Inventory): numbered slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();

    /** The live stack in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Stores a copy of the stack (null or AIR empties the slot). */
    void setItem(int index, ItemStack item);

    /** The live stacks (null for empty slots) in a new array. */
    ItemStack[] getContents();

    /** Adds copies of the stacks, filling similar stacks first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    int firstEmpty();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();
}
