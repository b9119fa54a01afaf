// Stand-in for a Paper server's player inventory (org.bukkit.inventory.PlayerInventory): 36 slots, 0-8 the hotbar.
package com.talrorix.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final HumanEntity owner;
    private volatile int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        // Only the 36 storage slots exist; a real player inventory adds armour and off-hand slots,
        // 41 in all.
        super(36, () -> owner, Component.text("Inventory"));
        this.owner = owner;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Held slot must be 0-8, not " + slot);
        }
        heldSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
