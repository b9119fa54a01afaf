// Stand-in for the Paper API (org.bukkit.inventory.InventoryView): an open inventory (top) over the player's (bottom).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final Component title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, Component title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public Component title() {
        return title;
    }

    public int countSlots() {
        return top.getSize() + bottom.getSize();
    }

    /** Raw slots count the top inventory's slots first, then the bottom's. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /**
     * This only subtracts the top size; Paper also reorders a player's bottom inventory so its
     * hotbar comes out as slots 0 to 8, so converted bottom slots differ from a real server.
     */
    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) {
            inv.setItem(convertSlot(rawSlot), item);
        }
    }
}
