// Stand-in for a Paper server's inventories (org.bukkit.inventory.Inventory): slots of item stacks with a holder,
// a title and viewers. Block inventories, custom inventories (Bukkit.createInventory) and the base of the others.
package com.talrorix.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots are a plain array in which null marks an empty slot, and setItem stores a copy, so a stack
 * passed in can change later without touching the inventory.
 */
public class StandInInventory implements Inventory {
    private final ItemStack[] slots;
    private final Supplier<InventoryHolder> holder;
    private final Component title;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public StandInInventory(int size, Supplier<InventoryHolder> holder, Component title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** The title a view of this inventory shows. */
    public Component title() {
        return title;
    }

    protected ItemStack raw(int index) {
        return slots[index];
    }

    protected void store(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return raw(index);
    }

    @Override
    public void setItem(int index, ItemStack item) {
        store(index, isEmpty(item) ? null : item.clone());
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) {
            out[i] = raw(i);
        }
        return out;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item is passed over here, whereas Paper's addItem rejects a null item with an
            // IllegalArgumentException.
            if (isEmpty(items[i])) {
                continue;
            }
            ItemStack rest = items[i].clone();
            int max = Math.max(1, rest.getType().getMaxStackSize());
            for (int s = 0; s < getSize() && rest.getAmount() > 0; s++) {
                ItemStack there = raw(s);
                if (there != null && there.isSimilar(rest) && there.getAmount() < max) {
                    int moved = Math.min(max - there.getAmount(), rest.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            for (int s = 0; s < getSize() && rest.getAmount() > 0; s++) {
                if (raw(s) == null) {
                    ItemStack put = rest.clone();
                    put.setAmount(Math.min(max, rest.getAmount()));
                    store(s, put);
                    rest.setAmount(rest.getAmount() - put.getAmount());
                }
            }
            if (rest.getAmount() > 0) {
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < getSize(); i++) {
            if (raw(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder == null ? null : holder.get();
    }

    /** Closes this inventory for everyone viewing it. */
    public void closeForViewers() {
        for (HumanEntity viewer : new ArrayList<>(viewers)) {
            viewer.closeInventory();
        }
    }

    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }
}
