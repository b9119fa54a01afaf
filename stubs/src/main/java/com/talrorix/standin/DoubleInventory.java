// Stand-in for a Paper server's double-chest inventory: the two halves' inventories seen as one, held by a DoubleChest.
package com.talrorix.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.block.DoubleChest;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class DoubleInventory extends StandInInventory {
    private final StandInInventory left;
    private final StandInInventory right;
    private DoubleChest holder;

    public DoubleInventory(StandInInventory left, StandInInventory right) {
        super(0, null, Component.text("Large Chest"));
        this.left = left;
        this.right = right;
    }

    void setHolder(DoubleChest holder) {
        this.holder = holder;
    }

    @Override
    protected ItemStack raw(int index) {
        return index < left.getSize() ? left.raw(index) : right.raw(index - left.getSize());
    }

    @Override
    protected void store(int index, ItemStack item) {
        if (index < left.getSize()) {
            left.store(index, item);
        } else {
            right.store(index - left.getSize(), item);
        }
    }

    @Override
    public int getSize() {
        return left.getSize() + right.getSize();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
