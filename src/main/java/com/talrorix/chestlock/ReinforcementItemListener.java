/*
 * Handles right-clicks made while holding a lock reinforcement item. It checks the held item, the
 * targeted container, the lock state, ownership and the configured reinforcement cap, then records
 * one more reinforcement through the database manager, consumes one matching item and reports the
 * new level. An item is recognised either by a template tag, or by a configured material plus a
 * display name. The same test is reused to choose which inventory stack to decrement. Messages
 * with placeholders are fetched as raw MiniMessage strings, and the placeholders are replaced
 * before parsing.
 */
package com.talrorix.chestlock;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ReinforcementItemListener implements Listener {

    private final TalrorixPlugin plugin;
    /**
     * One parser instance is reused for every raw message this listener builds.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    public ReinforcementItemListener(TalrorixPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // When reinforcement is switched off, the event is left completely untouched, including
        // its cancellation state.
        if (!plugin.isReinforcementEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        
        // Check if player is holding a lock reinforcement item
        if (item == null || !isReinforcementItem(item)) {
            return;
        }
        
        // Only trigger on right-click
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        
        // Cancelled before any target checks, so even a rejected attempt suppresses the item's
        // normal right-click use.
        event.setCancelled(true);
        
        // Check if player is looking at a chest
        Block targetBlock = player.getTargetBlock(null, 8);
        // The target is searched up to 8 blocks away; anything that is not a lockable container
        // ends the attempt here.
        if (targetBlock == null || !plugin.isLockableContainer(targetBlock.getType())) {
            player.sendMessage(plugin.getMessageManager().getMessage("reinforcement.must_look_at_chest"));
            return;
        }
        
        // Normalised through the plugin so that the lock, owner and reinforcement lookups below
        // all share one location key.
        Location chestLocation = plugin.getCanonicalContainerLocation(targetBlock.getLocation());
        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("reinforcement.only_locked_chests"));
            return;
        }
        
        String ownerName = plugin.getChestOwner(chestLocation);
        // Ownership is compared by player name; holders of chestlock.reinforce.others may
        // reinforce anyone's chest.
        if (!player.getName().equals(ownerName) && !player.hasPermission("chestlock.reinforce.others")) {
            player.sendMessage(plugin.getMessageManager().getMessage("reinforcement.only_own_chests"));
            return;
        }
        
        int currentReinforcements = plugin.getDatabaseManager().getChestReinforcementCount(chestLocation);
        int maxReinforcements = plugin.getConfig().getInt("reinforcement.max_reinforcements", 1);
        // With the default cap of 1, a chest that already has one reinforcement is rejected here.
        if (currentReinforcements >= maxReinforcements) {
            String maxReinforcementsMsg = plugin.getMessageManager().getRawMessage("reinforcement.max_reinforcements", "<red>This chest is already at maximum reinforcement level (<white>{max}<red>).");
            player.sendMessage(miniMessage.deserialize(maxReinforcementsMsg.replace("{max}", String.valueOf(maxReinforcements))));
            return;
        }
        
        // Apply reinforcement
        boolean success = plugin.getDatabaseManager().addReinforcement(chestLocation);
        // On failure the item is not consumed and only the failure message is sent.
        if (success) {
            // Play anvil sound if enabled
            if (plugin.isAnvilSoundsEnabled()) {
                chestLocation.getWorld().playSound(chestLocation, Sound.BLOCK_ANVIL_USE, 1.0f, 1.0f);
            }
            
            // Remove one reinforcement item from player's inventory
            removeOneReinforcement(player, item);
            
            // Get new reinforcement count and resistance percentage
            int newCount = plugin.getDatabaseManager().getChestReinforcementCount(chestLocation);
            // The reported figure is cumulative: a new count of 3 with the default 0.05 gives 3 *
            // 0.05 * 100, shown by "%.1f" as 15.0.
            double resistanceIncrease = plugin.getConfig().getDouble("reinforcement.resistance_increase", 0.05);
            double totalResistance = newCount * resistanceIncrease * 100;
            
            String successMsg = plugin.getMessageManager().getRawMessage("reinforcement.apply_success", "<green><bold>SUCCESS! <green>Chest reinforced! Lockpicking resistance increased by <yellow>{resistance}%<green>.");
            String levelMsg = plugin.getMessageManager().getRawMessage("reinforcement.reinforcement_level", "<yellow>Reinforcement level: <green>{current}<gray>/<green>{max}");
            
            player.sendMessage(miniMessage.deserialize(successMsg.replace("{resistance}", String.format("%.1f", totalResistance))));
            player.sendMessage(miniMessage.deserialize(levelMsg.replace("{current}", String.valueOf(newCount)).replace("{max}", String.valueOf(maxReinforcements))));
            
            // Notify owner if not the reinforcer
            if (!player.getName().equals(ownerName)) {
                // Only an owner who is online under exactly this name receives the notice;
                // otherwise it is silently skipped.
                Player owner = Bukkit.getPlayerExact(ownerName);
                if (owner != null) {
                    String ownerNotice = plugin.getMessageManager().getRawMessage("reinforcement.owner_notice", "<yellow><bold>NOTICE! <yellow>{player} reinforced your chest at {location}!");
                    ownerNotice = ownerNotice.replace("{player}", player.getName());
                    ownerNotice = ownerNotice.replace("{location}", formatLocation(chestLocation));
                    owner.sendMessage(miniMessage.deserialize(ownerNotice));
                }
            }
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("reinforcement.apply_failed"));
        }
    }
    
    /**
     * Check if an item is a lock reinforcement item (tagged item, or configured material with a display name)
     */
    private boolean isReinforcementItem(ItemStack item) {
        if (item == null) return false;
        
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        // A tagged item is accepted whatever its material or name.
        if (tm != null && tm.isTaggedReinforcement(item)) {
            return true;
        }
        
        // Check if material matches configured shop item material
        if (!isConfiguredReinforcementMaterial(item.getType())) {
            return false;
        }
        
        // Require a display name on untagged items
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            Component displayName = meta.displayName();
            if (displayName != null) {
                String plain = PlainTextComponentSerializer.plainText().serialize(displayName).toLowerCase(Locale.ROOT);
                // Iron ingots need "reinforcement" in the lowercased plain name, so "Lock
                // Reinforcement" passes but a plain renamed ingot does not.
                if (item.getType() == Material.IRON_INGOT) {
                    // For vanilla iron ingots, we strictly require "reinforcement" in the name
                    return plain.contains("reinforcement");
                }
                // Other configured materials only need a display name
                return true;
            }
        }
        
        // Untagged items without a display name are never accepted, even when their material
        // matches.
        return false;
    }
    
    /**
     * Helper to check if the given item type matches the configured material for reinforcement.
     */
    private boolean isConfiguredReinforcementMaterial(Material material) {
        // Without a shop GUI configuration, only iron ingots can qualify as the material.
        FileConfiguration guiConfig = (plugin.getShopGUI() != null) ? plugin.getShopGUI().getGuiConfiguration() : null;
        if (guiConfig == null) {
            // Fallback to default material if config is not loaded
            return material == Material.IRON_INGOT;
        }
        
        // Check main configured material
        String mainMaterial = guiConfig.getString("shop_items.lock_reinforcement.material", "IRON_INGOT");
        // Check nested material path as well
        String itemMaterial = guiConfig.getString("shop_items.lock_reinforcement.item.material", mainMaterial);
        
        String matName = material.name();
        // Either key may match, so a main material of IRON_INGOT with a nested material of
        // iron_block accepts both; case and surrounding spaces are ignored.
        return (mainMaterial != null && matName.equalsIgnoreCase(mainMaterial.trim())) ||
               (itemMaterial != null && matName.equalsIgnoreCase(itemMaterial.trim()));
    }
    
    /**
     * Remove one reinforcement item from player's inventory matching the reference item
     */
    private void removeOneReinforcement(Player player, ItemStack reference) {
        ItemStack[] contents = player.getInventory().getContents();
        // Slots are scanned from 0, and the first matching stack is decremented. That stack may be
        // in a different slot from the one the player clicked with.
        for (int i = 0; i < contents.length; i++) {
            ItemStack invItem = contents[i];
            if (invItem != null && isReinforcementItem(invItem) && isSameReinforcementStack(invItem, reference)) {
                if (invItem.getAmount() > 1) {
                    invItem.setAmount(invItem.getAmount() - 1);
                } else {
                    // A last single item is removed by clearing the slot rather than by setting
                    // its amount to zero.
                    player.getInventory().setItem(i, null);
                }
                // Stops after the first match, so exactly one item is taken per successful
                // reinforcement.
                break;
            }
        }
    }

    /**
     * Helper to verify if two reinforcement items are of the same kind.
     */
    private boolean isSameReinforcementStack(ItemStack invItem, ItemStack reference) {
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        // Tagged items are compared on clones with the amount fixed at 1, leaving the real stacks
        // unchanged.
        if (tm != null && tm.isTaggedReinforcement(invItem) && tm.isTaggedReinforcement(reference)) {
            ItemStack a = invItem.clone();
            ItemStack b = reference.clone();
            a.setAmount(1);
            b.setAmount(1);
            return a.isSimilar(b);
        }
        
        ItemMeta im = invItem.getItemMeta();
        ItemMeta rm = reference.getItemMeta();
        if (im == null || rm == null) return false;
        
        Component d1 = im.displayName();
        Component d2 = rm.displayName();
        // If either item has no display name, the two never count as the same kind.
        if (d1 == null || d2 == null) return false;
        
        // Names are compared by their component string forms rather than by plain text, so the
        // styling must match as well as the wording.
        return d1.toString().equals(d2.toString());
    }
    
    /**
     * Format location for display
     */
    private String formatLocation(Location location) {
        // Prints the stored location's raw coordinates to one decimal, so a block-aligned x of 10
        // shows as 10.0.
        return String.format("World: %s, X: %.1f, Y: %.1f, Z: %.1f",
            location.getWorld().getName(),
            location.getX(),
            location.getY(),
            location.getZ()
        );
    }
}
