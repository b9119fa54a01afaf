/*
 * Turns main-hand clicks with an item tagged as a lock tool into chest actions: right click calls
 * the plugin's lock toggle and sends its feedback, left click calls the plugin's inspect. The
 * target is the clicked block if it is a lockable container, else the block hit by an 8-block ray
 * trace. The handler runs only when lock_tool.enabled is true (the default) and the player has
 * talrorix.use, and it cancels every left or right click made with the tool before checking the
 * target.
 */
package com.talrorix.chestlock;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public class LockToolListener implements Listener {
    private final TalrorixPlugin plugin;

    public LockToolListener(TalrorixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled = false makes this run even for events another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Bukkit fires the event once per hand; skipping the off hand handles each click once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!plugin.getConfig().getBoolean("lock_tool.enabled", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("talrorix.use")) {
            return;
        }
        ItemStack item = event.getItem();
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm == null || !tm.isTaggedLockTool(item)) {
            return;
        }
        Action action = event.getAction();
        boolean right = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        boolean left = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        if (!right && !left) {
            return;
        }
        // Cancelled before the target check, so even a miss stops the tool's normal use.
        event.setCancelled(true);
        Block targetBlock = resolveTargetLockableBlock(player, event);
        if (targetBlock == null || !plugin.isLockableContainer(targetBlock.getType())) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return;
        }
        // The canonical location, not the raw clicked block, is what the lock and inspect calls
        // receive.
        Location chestLocation = plugin.getCanonicalContainerLocation(targetBlock.getLocation());
        if (right) {
            TalrorixPlugin.LockChestActionResult result = plugin.tryLockToolToggle(player, chestLocation);
            plugin.sendLockChestActionFeedback(player, result);
        } else {
            plugin.performChestInspect(player, chestLocation);
        }
    }

    private Block resolveTargetLockableBlock(Player player, PlayerInteractEvent event) {
        // A clicked block is used only when it is lockable; any other click, including clicks on
        // air, falls through to the ray trace.
        Action action = event.getAction();
        if ((action == Action.RIGHT_CLICK_BLOCK || action == Action.LEFT_CLICK_BLOCK) && event.getClickedBlock() != null
                && plugin.isLockableContainer(event.getClickedBlock().getType())) {
            return event.getClickedBlock();
        }
        return rayTraceBlock(player);
    }

    /** Ray-traces up to 8 blocks; falls back to {@link Player#getTargetBlock} if needed. */
    private Block rayTraceBlock(Player player) {
        // Fluids are ignored, so the trace passes through water and lava to the block behind.
        RayTraceResult rayTrace = player.rayTraceBlocks(8.0, FluidCollisionMode.NEVER);
        if (rayTrace != null) {
            Block hit = rayTrace.getHitBlock();
            if (hit != null) {
                return hit;
            }
        }
        try {
            // The older lookup is the fallback when the ray trace hits no block; any error it
            // throws gives null, which the caller reports as not looking at a chest.
            Block legacy = player.getTargetBlock(null, 8);
            return legacy != null && legacy.getType().isBlock() ? legacy : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
