// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryMoveItemEvent): a block (e.g. a hopper) moves an item.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper's event, it has no setItem, so listeners cannot replace the moved stack.
 */
public class InventoryMoveItemEvent extends CancellableEvent {
    private final Inventory source;
    private final Inventory destination;
    private final boolean sourceInitiated;
    private ItemStack item;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean didSourceInitiate) {
        this.source = source;
        this.item = item;
        this.destination = destination;
        this.sourceInitiated = didSourceInitiate;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getDestination() {
        return destination;
    }

    public Inventory getInitiator() {
        return sourceInitiated ? source : destination;
    }

    public ItemStack getItem() {
        return item.clone();
    }
}
