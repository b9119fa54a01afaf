package com.talrorix.chestlock;

import java.io.File;
import java.util.Iterator;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Guards lockable containers against interaction, opening, breaking, neighbour placement and
 * explosions, using the lock data the plugin stores.
 */
public class ChestProtectionListener implements Listener {
    private final TalrorixPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ChestProtectionListener(TalrorixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks run in a fixed order: unlocked, owner by name, owner lock, bypass on regular locks,
     * adminlock permission on admin locks, then shouldAllowAccess. The owner-lock branch must stay
     * before bypass or bypass would open owner locks.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null || !plugin.isLockableContainer(block.getType())) return;

        Player player = event.getPlayer();
        // Only the main-hand item is tested, so a lockpick in the off hand goes through the lock
        // checks.
        ItemStack item = player.getInventory().getItemInMainHand();

        // Let lockpick interactions pass through untouched
        if (isLockpickItem(item)) return;

        Location chestLocation = block.getLocation();

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG] Player " + player.getName() + " right-clicked chest at " +
                chestLocation.getWorld().getName() + "," + chestLocation.getBlockX() + "," +
                chestLocation.getBlockY() + "," + chestLocation.getBlockZ());
        }

        if (!plugin.isChestLocked(chestLocation)) {
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Chest is NOT locked - allowing access");
            }
            return;
        }

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG] Chest IS locked - checking permissions");
        }

        String ownerName = plugin.getChestOwner(chestLocation);

        // Owners are matched by player name, not UUID; a null owner never matches.
        if (player.getName().equals(ownerName)) {
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Player is owner - allowing access");
            }
            return;
        }

        // Check if this is an owner lock
        if (plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
            // Owner locks only allow the owner or trusted players
            if (plugin.shouldAllowAccess(chestLocation, player.getUniqueId())) {
                return; // Player has access through trust
            }

            // Owner locks deny all other access, even bypass
            event.setCancelled(true);

            // Play villager "no" sound
            if (plugin.isVillagerNoSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }

            String ownerLockDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.owner_lock_access_denied",
                    "<red>This is an owner lock. Only the owner or trusted players can access it.");
            player.sendMessage(miniMessage.deserialize(ownerLockDeniedMsg));
            return;
        }

        // Only check bypass for regular locks (not owner or admin locks)
        if (!plugin.getDatabaseManager().isOwnerLock(chestLocation) && !plugin.getDatabaseManager().isAdminLock(chestLocation) && plugin.canBypass(player)) {
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Player has bypass permission - allowing access");
            }
            return;
        }

        // Check if player has adminlock permission for admin locks
        if (plugin.getDatabaseManager().isAdminLock(chestLocation) && player.hasPermission("talrorix.adminlock")) {
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Player has adminlock permission - allowing access to admin lock");
            }
            return;
        }

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG] Player is not owner, checking other access methods");
        }

        // Bypass holders facing an admin lock without the adminlock permission also end up here.
        if (plugin.shouldAllowAccess(chestLocation, player.getUniqueId())) {
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Player has access through trust/GriefDefender/temporary - allowing access");
            }
            return;
        }

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG] Player denied access - cancelling event");
        }

        event.setCancelled(true);

        // Play villager "no" sound
        if (plugin.isVillagerNoSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }

        // Check if this is an admin lock for access denied message
        if (plugin.getDatabaseManager().isAdminLock(chestLocation)) {
            String adminAccessDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.admin_access_denied", "<red>This chest is locked by an admin.");
            player.sendMessage(miniMessage.deserialize(adminAccessDeniedMsg));
        } else {
            String accessDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.access_denied",
                    "<red>This chest is locked by <yellow>{owner}<red>.");
            player.sendMessage(miniMessage.deserialize(accessDeniedMsg.replace("{owner}", ownerName)));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Only players are checked; other viewers open unhindered.
        if (!(event.getPlayer() instanceof Player player)) return;

        Inventory inventory = event.getInventory();
        Location chestLocation = plugin.getContainerLocation(inventory.getHolder());

        // A holder with no container location leaves the open untouched.
        if (chestLocation == null) return;
        if (!plugin.isChestLocked(chestLocation)) return;

        String ownerName = plugin.getChestOwner(chestLocation);

        if (player.getName().equals(ownerName)) return;

        // Check if this is an owner lock
        if (plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
            // Owner locks only allow the owner or trusted players
            if (plugin.shouldAllowAccess(chestLocation, player.getUniqueId())) {
                return; // Player has access through trust
            }

            // Owner locks deny all other access, even bypass
            event.setCancelled(true);

            // Play villager "no" sound
            if (plugin.isVillagerNoSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }

            String ownerLockDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.owner_lock_access_denied",
                    "<red>This is an owner lock. Only the owner or trusted players can access it.");
            player.sendMessage(miniMessage.deserialize(ownerLockDeniedMsg));
            return;
        }

        // Only check bypass for regular locks (not owner or admin locks)
        if (!plugin.getDatabaseManager().isOwnerLock(chestLocation) && !plugin.getDatabaseManager().isAdminLock(chestLocation) && plugin.canBypass(player)) return;

        // Check if player has adminlock permission for admin locks
        if (plugin.getDatabaseManager().isAdminLock(chestLocation) && player.hasPermission("talrorix.adminlock")) return;

        if (plugin.shouldAllowAccess(chestLocation, player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);

        // Play villager "no" sound
        if (plugin.isVillagerNoSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }

        // Check if this is an admin lock for access denied message
        if (plugin.getDatabaseManager().isAdminLock(chestLocation)) {
            String adminAccessDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.admin_access_denied", "<red>This chest is locked by an admin.");
            player.sendMessage(miniMessage.deserialize(adminAccessDeniedMsg));
        } else {
            String accessDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.access_denied",
                    "<red>This chest is locked by <yellow>{owner}<red>.");
            player.sendMessage(miniMessage.deserialize(accessDeniedMsg.replace("{owner}", ownerName)));
        }
    }

    /**
     * If the broken block carries its own lock data, that data alone decides. Only otherwise is
     * the double-chest partner's lock consulted.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!plugin.isLockableContainer(block.getType())) return;

        Location chestLocation = block.getLocation();

        // Prioritize chests with lock metadata - check this first
        if (plugin.hasChestMetadata(chestLocation)) {
            // The owner name may be null; the checks below compare it with the player's name.
            Player player = event.getPlayer();
            String ownerName = plugin.getChestOwner(chestLocation);

            // Check if this is an owner lock
            if (plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
                // Owner locks can only be broken by the owner
                if (!player.getName().equals(ownerName)) {
                    event.setCancelled(true);

                    String msg = plugin.getMessageManager().getRawMessage("chest_locking.owner_lock_break_denied",
                            "<red>This is an owner lock. Only the owner can break it.");
                    player.sendMessage(miniMessage.deserialize(msg));
                    return;
                } else {
                    // Owner is breaking their own owner lock, clean up the lock
                    plugin.deleteChest(chestLocation, false);
                    if (plugin.isDebugEnabled()) {
                        plugin.getLogger().info("[DEBUG] Owner broke their owner-locked chest - cleaned up lock data for this block only");
                    }
                    return;
                }
            }

            // Only check bypass for regular locks (not owner or admin locks)
            if (!plugin.getDatabaseManager().isAdminLock(chestLocation) && plugin.canBypass(player)) {
                // Bypass holders can break locked chests, clean up the lock
                plugin.deleteChest(chestLocation, false);
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Bypass broke chest - cleaned up lock data for this block only");
                }
                return;
            }

            // Check if player is admin lock holder
            if (plugin.getDatabaseManager().isAdminLock(chestLocation) && player.hasPermission("talrorix.adminlock")) {
                // Admin lock holders can break admin-locked chests, clean up the lock
                plugin.deleteChest(chestLocation, false);
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Adminlock holder broke admin-locked chest - cleaned up lock data for this block only");
                }
                return;
            }

            // Owner can break their own locked chests - clean up the lock
            if (ownerName != null && player.getName().equals(ownerName)) {
                // Owner is breaking their own regular lock, clean up the lock
                plugin.deleteChest(chestLocation, false);
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Owner broke their own chest - cleaned up lock data for this block only");
                }
                return;
            }

            // Not owner and not bypass holder - cancel the break
            event.setCancelled(true);

            String breakDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.break_denied",
                    "<red>You cannot break this chest as it is locked by <yellow>{owner}<red>.");
            player.sendMessage(miniMessage.deserialize(breakDeniedMsg.replace("{owner}",
                    ownerName != null ? ownerName : "unknown")));
            return;
        }

        // Only check double chest protection if the broken chest doesn't have metadata
        if (isPartOfDoubleChestWithMetadata(chestLocation)) {
            Player player = event.getPlayer();
            // The partner's lock data decides for this unlocked half.
            Location partnerLoc = plugin.findDoubleChestPartner(chestLocation);
            String ownerName = getDoubleChestPartnerOwner(chestLocation);

            // Check if this is an owner lock
            if (partnerLoc != null && plugin.getDatabaseManager().isOwnerLock(partnerLoc)) {
                // Owner locks can only be broken by the owner
                if (!player.getName().equals(ownerName)) {
                    event.setCancelled(true);

                    String msg = plugin.getMessageManager().getRawMessage("chest_locking.owner_lock_break_denied",
                            "<red>This is an owner lock. Only the owner can break it.");
                    player.sendMessage(miniMessage.deserialize(msg));
                }
                // An owner breaking the unlocked half returns here with the partner's lock left in
                // place.
                return;
            }

            // Only check bypass for regular locks (not owner or admin locks)
            if (!plugin.getDatabaseManager().isAdminLock(partnerLoc) && plugin.canBypass(player)) return;

            // If the partner has no known owner, the break is allowed.
            if (ownerName != null && !player.getName().equals(ownerName)) {
                event.setCancelled(true);

                String doubleChestBreakDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.double_chest_break_denied",
                        "<red>You cannot break this chest as it is part of a double chest locked by <yellow>{owner}<red>.");
                player.sendMessage(miniMessage.deserialize(doubleChestBreakDeniedMsg.replace("{owner}", ownerName)));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        if (!plugin.isLockableContainer(block.getType())) return;

        Location chestLocation = block.getLocation();
        Player player = event.getPlayer();
        // A new container may join a locked chest: drop cached answers for it and its partner
        plugin.invalidateLock(chestLocation);

        // Only the four horizontal neighbours are checked, since chests pair only side by side.
        Location[] cardinalDirections = {
            chestLocation.clone().add(1, 0, 0),
            chestLocation.clone().add(-1, 0, 0),
            chestLocation.clone().add(0, 0, 1),
            chestLocation.clone().add(0, 0, -1)
        };

        for (Location adjacentLocation : cardinalDirections) {
            Block adjacentBlock = adjacentLocation.getBlock();
            // Only check for locked chest adjacency if the adjacent chest actually has lock metadata
            if (plugin.isLockableContainer(adjacentBlock.getType()) && plugin.hasChestMetadata(adjacentLocation)) {
                String ownerName = plugin.getChestOwner(adjacentLocation);

                // A locked neighbour with no known owner does not block placement.
                if (ownerName != null && !player.getName().equals(ownerName)) {
                    event.setCancelled(true);

                    String placeDeniedMsg = plugin.getMessageManager().getRawMessage("chest_locking.place_denied",
                            "<red>You cannot place a chest next to a locked chest owned by <yellow>{owner}<red>.");
                    player.sendMessage(miniMessage.deserialize(placeDeniedMsg.replace("{owner}", ownerName)));
                    // A cancelled place ends here, so auto-lock never runs for it.
                    return;
                }
            }
        }

        // Auto-lock on place if enabled (only if no adjacent chest conflicts)
        if (plugin.isAutoLockOnPlaceEnabledForPlayer(player.getUniqueId())) {
            // Check if the chest is in someone else's claim
            if (plugin.isInSomeoneElsesClaim(chestLocation, player.getUniqueId())) {
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Auto-lock skipped - chest is in someone else's claim");
                }
                return;
            }

            // Check if world is blacklisted
            if (plugin.isWorldBlacklisted(chestLocation.getWorld().getName())) {
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Auto-lock skipped - world is blacklisted");
                }
                return;
            }

            // If locking fails, the player gets no message and only debug logging reports it.
            if (plugin.lockChest(chestLocation, player.getName())) {
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Auto-locked chest for player " + player.getName() +
                        " at " + chestLocation.getWorld().getName() + "," + chestLocation.getBlockX() +
                        "," + chestLocation.getBlockY() + "," + chestLocation.getBlockZ());
                }

                // Double-check that this isn't a double chest before showing the autolock message
                plugin.runSync(() -> {
                    // The block state is read inside the runSync task, not during the event, to
                    // decide whether the block joined a double chest.
                    BlockState blockState = block.getState();
                    boolean isDouble = false;

                    if (plugin.isDoubleChestType(block.getType())) {
                        Object holder = null;
                        
                        if (blockState instanceof Chest) {
                            holder = ((Chest) blockState).getInventory().getHolder();
                        } else {
                            try {
                                // This reflection covers double-chest types whose state is not a
                                // Chest. Any failure leaves holder null, and the block then counts
                                // as single.
                                Object inv = blockState.getClass().getMethod("getInventory").invoke(blockState);
                                holder = inv != null ? inv.getClass().getMethod("getHolder").invoke(inv) : null;
                            } catch (Throwable ignore) {}
                        }
                        
                        String holderClass = holder != null ? holder.getClass().getSimpleName() : "";
                        // Only the holder's simple class name is compared.
                        isDouble = "DoubleChest".equals(holderClass) || "DoubleChestInventory".equals(holderClass);
                    }

                    if (!isDouble) {
                        // Only show the auto-lock message if this is truly not a double chest
                        String autoLockMsg = plugin.getMessageManager().getRawMessage("chest_locking.auto_lock_success");
                        player.sendMessage(miniMessage.deserialize(autoLockMsg));
                    } else if (plugin.isDebugEnabled()) {
                        plugin.getLogger().info("[DEBUG] Container became part of a double chest - not showing auto-lock message");
                    }
                });
            } else if (plugin.isDebugEnabled()) {
                plugin.getLogger().warning("[DEBUG] Failed to auto-lock chest for player " + player.getName());
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Removing a block from this list keeps it from being destroyed by the explosion.
        Iterator<Block> iterator = event.blockList().iterator();

        while (iterator.hasNext()) {
            Block block = iterator.next();

            if (!plugin.isLockableContainer(block.getType())) continue;

            Location chestLocation = block.getLocation();

            // Only prevent explosion destruction if the chest has our lock metadata
            if (plugin.hasChestMetadata(chestLocation)) {
                // A locked container is spared whatever its type.
                iterator.remove();
                continue;
            }

            // Only protect double chest parts if the chest has our metadata
            if (plugin.isDoubleChestType(block.getType())) {
                // Single halves without lock data on either side stay in the list and are
                // destroyed.
                if (isPartOfDoubleChestWithMetadata(chestLocation)) {
                    iterator.remove();
                }
            }
        }
    }

    private boolean isPartOfDoubleChestWithMetadata(Location chestLocation) {
        // Only return true if the chest actually has our lock metadata
        Location otherLocation = plugin.findDoubleChestPartner(chestLocation);
        return otherLocation != null && plugin.hasChestMetadata(otherLocation);
    }

    private String getDoubleChestPartnerOwner(Location chestLocation) {
        Location otherLocation = plugin.findDoubleChestPartner(chestLocation);
        if (otherLocation != null && plugin.hasChestMetadata(otherLocation)) {
            return plugin.getChestOwner(otherLocation);
        }
        return null;
    }

    /**
     * Check if the given item is a lockpick item based on configuration
     */
    private boolean isLockpickItem(ItemStack item) {
        // An item counts as a lockpick only with a configured material and a display name
        // containing "Lockpick", case-sensitive.
        if (item == null || !isConfiguredLockpickMaterial(item.getType())) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return false;

        String displayName = meta.getDisplayName();
        return displayName != null && displayName.contains("Lockpick");
    }

    /**
     * Check if the given material matches any configured lockpick material
     */
    private boolean isConfiguredLockpickMaterial(Material material) {
        // Load the GUI configuration
        File guiConfigFile = new File(plugin.getDataFolder(), "gui.yml");
        // gui.yml is read from disk on every call, so edits apply without a reload. Without the
        // file, only GOLD_NUGGET counts.
        if (!guiConfigFile.exists()) {
            // Default lockpick material if config doesn't exist
            return material == Material.GOLD_NUGGET;
        }

        YamlConfiguration guiConfig = YamlConfiguration.loadConfiguration(guiConfigFile);

        // Check all lockpick types for their configured materials
        String[] lockpickTypes = {"weak_lockpick", "medium_lockpick", "advanced_lockpick", "professional_lockpick", "mythical_lockpick"};

        for (String lockpickType : lockpickTypes) {
            String mainMaterial = guiConfig.getString("shop_items." + lockpickType + ".material", "GOLD_NUGGET");
            // Fallback chain: item.material falls back to material, which falls back to
            // GOLD_NUGGET. So a type with neither key still matches gold nuggets.
            String itemMaterial = guiConfig.getString("shop_items." + lockpickType + ".item.material", mainMaterial);

            // Exact enum names are compared, so lower-case values in the config never match.
            if (material.name().equals(mainMaterial) || material.name().equals(itemMaterial)) {
                return true;
            }
        }

        return false;
    }
}
