// Stand-in for the Paper API (org.bukkit.inventory.ItemFlag): flags that hide parts of an item's tooltip.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES
}
