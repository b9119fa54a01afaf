/*
 * Intercepts player inventory clicks and, when the open view's title matches the shop GUI's title
 * component, cancels the click so items stay put and hands the raw slot and clicked item to the
 * shop GUI.
 */
package com.talrorix.chestlock;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShopGUIListener implements Listener {
    
    private final TalrorixPlugin plugin;
    
    public ShopGUIListener(TalrorixPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        Component shopTitle = plugin.getShopGUI().getShopTitleComponent();
        Component inventoryTitle = event.getView().title();
        
        // Shop views are recognised only by title equality, so any inventory sharing that exact
        // title is treated as the shop.
        if (shopTitle.equals(inventoryTitle)) {
            // Cancellation covers every slot in the view, including the player's own inventory
            // below the shop.
            event.setCancelled(true);
            
            ItemStack clickedItem = event.getCurrentItem();
            // Clicks with no current item are still cancelled but never reach the handler.
            if (clickedItem != null) {
                plugin.getShopGUI().handleShopClick(player, event.getRawSlot(), clickedItem);
            }
        }
    }
}
