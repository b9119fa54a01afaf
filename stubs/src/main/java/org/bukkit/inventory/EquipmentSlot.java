// Stand-in for the Paper API (org.bukkit.inventory.EquipmentSlot): which hand.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
