package com.talrorix.chestlock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Hopper;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Blocks hoppers and hopper minecarts from moving items out of locked containers
 */
public class HopperBlockerListener implements Listener {

    private final TalrorixPlugin plugin;

    // Track hopper ownership, kept in the database across restarts
    // Key: hopper location, Value: UUID of player who placed it
    private final Map<Location, UUID> hopperOwners = new HashMap<>();

    public HopperBlockerListener(TalrorixPlugin plugin) {
        this.plugin = plugin;
        // Ownership is loaded from the database once. After that, place and break update this map
        // and the database together. Keys are block locations, which is what Hopper.getLocation
        // returns for the lookup below.
        hopperOwners.putAll(plugin.getDatabaseManager().getHopperOwners());
        if (plugin.isHopperDebugEnabled()) {
            plugin.getLogger().info("[HOPPER DEBUG] HopperBlockerListener initialized and registered");
        }
    }

    /**
     * Track when players place hoppers for ownership checking
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // MONITOR with ignoreCancelled records only placements that actually went through, after
        // every other listener has decided.
        if (event.getBlock().getType() == Material.HOPPER) {
            Location hopperLocation = event.getBlock().getLocation();
            UUID placerUUID = event.getPlayer().getUniqueId();
            hopperOwners.put(hopperLocation, placerUUID);
            plugin.getDatabaseManager().setHopperOwner(hopperLocation, placerUUID);

            if (plugin.isHopperDebugEnabled()) {
                plugin.getLogger().info("[HOPPER DEBUG] Tracked hopper placement by " +
                    event.getPlayer().getName() + " at " + hopperLocation);
            }
        }
    }

    /**
     * Clean up hopper ownership when blocks are broken
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (event.getBlock().getType() == Material.HOPPER) {
            Location hopperLocation = event.getBlock().getLocation();
            // Both stores are cleared even when nothing was recorded; the debug line only reports
            // a real removal.
            UUID removed = hopperOwners.remove(hopperLocation);
            plugin.getDatabaseManager().removeHopperOwner(hopperLocation);

            if (plugin.isHopperDebugEnabled() && removed != null) {
                plugin.getLogger().info("[HOPPER DEBUG] Removed hopper ownership data for " + hopperLocation);
            }
        }
    }

    /**
     * Prevent hoppers from sucking items out of locked containers
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // HIGHEST lets this cancel land after most other listeners. With ignoreCancelled off, it
        // also runs for events that are already cancelled.
        if (plugin.isHopperDebugEnabled()) {
            plugin.getLogger().info("[HOPPER DEBUG] InventoryMoveItemEvent triggered - Already cancelled: " + event.isCancelled());
        }

        // Check if the initiator of the move is a hopper or hopper minecart
        InventoryHolder initiator = event.getInitiator().getHolder();
        if (plugin.isHopperDebugEnabled()) {
            plugin.getLogger().info("[HOPPER DEBUG] Initiator type: " + (initiator != null ? initiator.getClass().getSimpleName() : "NULL"));
        }

        // Skip if NOT hopper or hopper minecart
        boolean isHopperLike = initiator instanceof Hopper || initiator instanceof HopperMinecart;
        // Moves started by anything other than a hopper or hopper minecart are never checked.
        if (!isHopperLike) {
            if (plugin.isHopperDebugEnabled()) {
                plugin.getLogger().info("[HOPPER DEBUG] Not a hopper or hopper minecart, allowing event");
            }
            return; // Allow non-hopper entities
        }

        // Get the source inventory and its holder
        Inventory sourceInventory = event.getSource();
        InventoryHolder sourceHolder = sourceInventory.getHolder();
        if (plugin.isHopperDebugEnabled()) {
            plugin.getLogger().info("[HOPPER DEBUG] Source holder type: " + (sourceHolder != null ? sourceHolder.getClass().getSimpleName() : "NULL"));
        }

        // Use shared utility method to resolve container location
        Location chestLocation = plugin.getContainerLocation(sourceHolder);

        if (chestLocation == null) {
            if (plugin.isHopperDebugEnabled()) {
                plugin.getLogger().info("[HOPPER DEBUG] Source is not a lockable container, allowing event");
            }
            return;
        }

        if (plugin.isHopperDebugEnabled()) {
            plugin.getLogger().info("[HOPPER DEBUG] Resolved container location: " + chestLocation);
        }

        if (plugin.isHopperDebugEnabled()) {
            plugin.getLogger().info("[HOPPER DEBUG] Hopper attempting to extract from chest at " +
                chestLocation.getWorld().getName() + "," + chestLocation.getBlockX() + "," +
                chestLocation.getBlockY() + "," + chestLocation.getBlockZ());
        }

        // Check if this chest is locked
        boolean isLocked = plugin.isChestLocked(chestLocation);
        if (plugin.isHopperDebugEnabled()) {
            plugin.getLogger().info("[HOPPER DEBUG] Chest locked status: " + isLocked);
        }

        // If the chest is locked by Talrorix, check if this hopper is allowed to access it
        if (isLocked) {
            // If the hopper was placed by the chest owner, allow it
            Location hopperLocation = null;
            UUID hopperPlacer = null;

            // Only block hoppers have a recorded placer. A hopper minecart leaves hopperPlacer
            // null, so it is always blocked from a locked container.
            if (initiator instanceof Hopper) {
                hopperLocation = ((Hopper) initiator).getLocation();
                hopperPlacer = hopperOwners.get(hopperLocation);
                if (plugin.isHopperDebugEnabled()) {
                    plugin.getLogger().info("[HOPPER DEBUG] Hopper placer UUID: " + hopperPlacer);
                }
            }
            // For HopperMinecart, we can't easily determine the placer, so we block it

            // Check if this hopper was placed by the chest owner
            boolean placedByOwner = false;
            if (hopperPlacer != null) {
                // The chest owner is stored as a name and resolved to a UUID to compare with the
                // placer's UUID. A hopper with no recorded placer never counts as the owner's.
                String chestOwnerName = plugin.getChestOwner(chestLocation);
                if (chestOwnerName != null) {
                    OfflinePlayer chestOwner = plugin.getServer().getOfflinePlayer(chestOwnerName);
                    if (chestOwner != null && chestOwner.getUniqueId().equals(hopperPlacer)) {
                        placedByOwner = true;
                    }
                }
                if (plugin.isHopperDebugEnabled()) {
                    plugin.getLogger().info("[HOPPER DEBUG] Hopper placed by chest owner: " + placedByOwner);
                }
            }

            if (placedByOwner) {
                if (plugin.isHopperDebugEnabled()) {
                    plugin.getLogger().info("[HOPPER DEBUG] Hopper placed by chest owner - allowing extraction");
                }
                return;
            }

            if (plugin.isHopperDebugEnabled()) {
                plugin.getLogger().info("[HOPPER DEBUG] Chest is locked and hopper not placed by owner - blocking hopper extraction");
            }
            // Cancelling can leave open inventory views showing items that did not move, so the
            // viewers are refreshed.
            event.setCancelled(true);
            syncAffectedInventoryViewers(event);

            if (plugin.isHopperDebugEnabled()) {
                plugin.getLogger().info("[HOPPER DEBUG] Event cancelled: " + event.isCancelled());
            }

            // Log the blocked attempt
            String ownerName = plugin.getChestOwner(chestLocation);
            if (plugin.isHopperDebugEnabled()) {
                plugin.getLogger().info("[HOPPER DEBUG] Blocked hopper extraction attempt from locked chest at " +
                    chestLocation.getWorld().getName() + " " + chestLocation.getBlockX() + "," +
                    chestLocation.getBlockY() + "," + chestLocation.getBlockZ() +
                    " (Owner: " + (ownerName != null ? ownerName : "Unknown") + ")");
            }
        } else {
            if (plugin.isHopperDebugEnabled()) {
                plugin.getLogger().info("[HOPPER DEBUG] Chest is not locked - allowing hopper extraction");
            }
        }
    }

    /**
     * Schedules an inventory refresh on the next tick for distinct players viewing the source,
     * destination or initiator inventories of a cancelled {@link InventoryMoveItemEvent}.
     */
    private void syncAffectedInventoryViewers(InventoryMoveItemEvent event) {
        // A Set keeps each player once, even one viewing several of the three inventories, such as
        // a hopper that is both initiator and destination.
        Set<Player> viewers = new HashSet<>();
        collectViewers(event.getSource(), viewers);
        collectViewers(event.getDestination(), viewers);
        collectViewers(event.getInitiator(), viewers);
        if (viewers.isEmpty()) {
            return;
        }
        // The refresh runs on the next tick, after the cancelled move is settled. The players to
        // refresh are captured now.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (Player p : viewers) {
                p.updateInventory();
            }
        });
    }

    private void collectViewers(Inventory inv, Set<Player> out) {
        if (inv == null) {
            return;
        }
        for (HumanEntity viewer : inv.getViewers()) {
            if (viewer instanceof Player) {
                out.add((Player) viewer);
            }
        }
    }
}
