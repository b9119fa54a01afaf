/*
 * Handles right-clicks made with a lockpick item. A chain of early-return checks validates the
 * targeted container, and then a random roll is tested against a success rate: the lockpick tier's
 * rate minus the reinforcement resistance. On success the player gets timed access to the
 * container and to any double-chest partner. On failure the lock stays as it is, and in both cases
 * the owner may be alerted and one matching lockpick is consumed. Recognising a lockpick, its tier
 * and whether two lockpicks match all try item-template tags first, then fall back to material and
 * display-name checks.
 */
package com.talrorix.chestlock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;

// This class handles the lockpicking mechanics and temporary access. It defines success rates, consumes lockpick items, and grants temporary access if successful.
public class LockpickItemListener implements Listener {
    private final TalrorixPlugin plugin;
    /**
     * One generator serves every event; each attempt draws one nextDouble and compares it with the
     * computed success rate.
     */
    private final Random random;
    /**
     * Message templates are filled by plain string replacement first and only then parsed, so
     * substituted values such as tier names can carry their own colour tags.
     */
    private final MiniMessage miniMessage;

    public LockpickItemListener(TalrorixPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.miniMessage = MiniMessage.miniMessage();
    }
    // Handles player interaction events for lockpicking chests. Validates lockpick usage, checks for temporary access, resistance, and alerts the owner.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Check if lockpicking is enabled in config
        if (!plugin.isLockpickingEnabled()) {
            // Returns before the event is touched, so with lockpicking disabled the lockpick
            // behaves as an ordinary item.
            return;
        }
        Player player = event.getPlayer();
        
        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }
        // Non-lockpick items return here uncancelled, so their normal interaction proceeds.
        if (!isLockpickItem(item)) {
            return;
        }
        // Left clicks and physical actions are ignored, so only right-clicks into air or at a
        // block reach the lockpicking logic.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        
        // From here on every right-click with a lockpick suppresses the vanilla interaction,
        // including clicks that only end in an error message.
        event.setCancelled(true);
        // The target comes from a ray trace rather than the clicked block, so a RIGHT_CLICK_AIR
        // within reach of a container still counts.
        Block targetBlock = getTargetBlock(player);
        if (targetBlock == null || !plugin.isLockableContainer(targetBlock.getType())) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.must_look_at_chest"));
            return;
        }
        // All access, lock, trust and reinforcement lookups below use this canonical location
        // instead of the raw block location.
        Location chestLocation = plugin.getCanonicalContainerLocation(targetBlock.getLocation());
        // Existing temporary access opens the container directly, with no roll, no consumed
        // lockpick and no recorded attempt.
        if (plugin.hasTemporaryAccess(chestLocation, player.getUniqueId())) {
            openChest(player, chestLocation);
            return;
        }
        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.must_look_at_locked_chest"));
            return;
        }
        
        // Admin and owner locks are refused before any roll, so no lockpick is used and no attempt
        // is counted.
        if (plugin.getDatabaseManager().isAdminLock(chestLocation)) {
            if (plugin.isVillagerNoSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.admin_lock_unpickable"));
            return;
        }
        
        if (plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
            if (plugin.isVillagerNoSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.owner_lock_unpickable"));
            return;
        }
        
        String ownerName = plugin.getChestOwner(chestLocation);
        // Ownership is compared by player name, not UUID; a null owner name simply fails this
        // equals check.
        if (player.getName().equals(ownerName)) {
            // Check if the player trying to lockpick their own chest
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.cannot_lockpick_own"));
            return;
        }
        // The claim integration is optional; when it is absent this check is skipped entirely.
        if (plugin.getGriefDefenderIntegration() != null
            && plugin.getGriefDefenderIntegration().isLockpickBlockedInTrustedForeignClaim(chestLocation, player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.blocked_trusted_claim"));
            return;
        }
        if (!plugin.isLockpickingOfflinePlayersAllowed()) {
            // The owner counts as present only when an exact-name lookup finds them online;
            // otherwise the chest is protected.
            Player owner = Bukkit.getPlayerExact(ownerName);
            if (owner == null || !owner.isOnline()) {
                player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.owner_offline_protected"));
                return;
            }
        }
        // Check if the player is already trusted on this chest
        if (plugin.isPlayerTrusted(chestLocation, player.getUniqueId())) {
            // Trusted players are turned away, so lockpicks are never consumed on chests they
            // could already open.
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.already_trusted"));
            return;
        }
        
        // The base rate comes from the lockpick tier; the reinforcement resistance is then
        // subtracted from it.
        double successRate = getLockpickSuccessRate(item);

        int reinforcementCount = plugin.getDatabaseManager().getChestReinforcementCount(chestLocation);
        if (reinforcementCount > 0) {
            // Resistance grows linearly, and the result is clamped at zero. Example: 3
            // reinforcements at 0.05 each give 0.15, so a 0.3 lockpick drops to 0.15, while a
            // 0.005 lockpick clamps to 0.0 and can never succeed.
            double resistanceIncrease = plugin.getConfig().getDouble("reinforcement.resistance_increase", 0.05); // 5% per reinforcement
            double totalResistance = reinforcementCount * resistanceIncrease;
            successRate = Math.max(0.0, successRate - totalResistance);
            
            if (plugin.isDebugEnabled()) {
                String debugBaseRate = plugin.getMessageManager().getRawMessage("lockpicking.debug_base_rate", "<gray>[DEBUG] Base success rate: <white>{rate}");
                String debugResistance = plugin.getMessageManager().getRawMessage("lockpicking.debug_resistance", "<gray>[DEBUG] Reinforcement resistance: <white>{resistance}");
                String debugFinalRate = plugin.getMessageManager().getRawMessage("lockpicking.debug_final_rate", "<gray>[DEBUG] Final success rate: <white>{rate}");
                // The base rate is recomputed here because successRate has already been reduced
                // above.
                player.sendMessage(miniMessage.deserialize(debugBaseRate.replace("{rate}", String.format("%.3f", getLockpickSuccessRate(item)))));
                player.sendMessage(miniMessage.deserialize(debugResistance.replace("{resistance}", String.format("%.3f", totalResistance))));
                player.sendMessage(miniMessage.deserialize(debugFinalRate.replace("{rate}", String.format("%.3f", successRate))));
            }
        }

        if (reinforcementCount > 0) {
            // Every attempt on a reinforced chest is recorded before the roll, whether it later
            // succeeds or fails.
            plugin.getDatabaseManager().recordLockpickAttempt(chestLocation);
            int attemptsPerDegradation = plugin.getConfig().getInt("reinforcement.attempts_per_degradation", 5);
            // A threshold of zero or less disables degradation. With the default of 5, degradation
            // triggers once the recorded count reaches 5.
            if (attemptsPerDegradation > 0) {
                int currentAttempts = plugin.getDatabaseManager().getChestLockpickAttempts(chestLocation);
                if (currentAttempts >= attemptsPerDegradation) {
                    plugin.getDatabaseManager().degradeReinforcement(chestLocation);
                    
                    // The degradation alert goes only to an online owner and, unlike the pick
                    // alerts, ignores the owner's lockpick-alert setting.
                    Player owner = Bukkit.getPlayerExact(ownerName);
                    if (owner != null) {
                        String degradationAlert = plugin.getMessageManager().getRawMessage("reinforcement.degradation_alert", "<yellow><bold>ALERT! <yellow>Your chest reinforcement at {location} has degraded from lockpicking attempts!");
                        owner.sendMessage(miniMessage.deserialize(degradationAlert.replace("{location}", formatLocation(chestLocation))));
                    }
                    
                    if (plugin.isDebugEnabled()) {
                        String debugDegradation = plugin.getMessageManager().getRawMessage("lockpicking.debug_degradation", "<gray>[DEBUG] Reinforcement degraded after {attempts} attempts");
                        player.sendMessage(miniMessage.deserialize(debugDegradation.replace("{attempts}", String.valueOf(currentAttempts))));
                    }
                }
            }
        }
        
        // nextDouble lies in [0, 1), so a rate of 1.0 or more always succeeds and a rate of 0.0
        // never does.
        if (random.nextDouble() < successRate) {
            // Lockpicking succeeded - do NOT remove chest lock
            String tierName = getLockpickTierName(item);
            String successMessage = plugin.getMessageManager().getRawMessage("lockpicking.success", "<green><bold>SUCCESS! <green>You successfully picked the lock with your {tier}!");
            player.sendMessage(miniMessage.deserialize(successMessage.replace("{tier}", tierName)));
            
            // Access lasts this many seconds; the same value is used for both the grant and the
            // message.
            int durationSeconds = plugin.getConfig().getInt("lockpicking.temporary_access_seconds", 60);
            // Seconds become minutes to two decimals, with trailing zeros dropped: 60 becomes "1",
            // 90 becomes "1.5" and 100 becomes "1.67".
            String durationMinutes = BigDecimal.valueOf(durationSeconds).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();

            String tempAccessMsg = plugin.getMessageManager().getRawMessage("lockpicking.success_temporary_access", "<green>You now have temporary access to this chest for {duration} minutes!");
            tempAccessMsg = tempAccessMsg.replace("{duration}", durationMinutes);
            player.sendMessage(miniMessage.deserialize(tempAccessMsg));
            
            Player owner = Bukkit.getPlayerExact(ownerName);
            // The warning needs the owner to be online and to have lockpick alerts enabled.
            if (owner != null && plugin.areLockpickAlertsEnabled(ownerName)) {
                String ownerWarning = plugin.getMessageManager().getRawMessage("lockpicking.owner_warning", "<red><bold>WARNING! <red>Your chest at {location} was lockpicked by {player}!");
                ownerWarning = ownerWarning.replace("{location}", formatLocation(chestLocation));
                ownerWarning = ownerWarning.replace("{player}", player.getName());
                owner.sendMessage(miniMessage.deserialize(ownerWarning));
            }
            
            // A success also consumes one lockpick, before access is granted.
            removeOneLockpick(player, item);
            plugin.addTemporaryAccess(chestLocation, player.getUniqueId(), durationSeconds);
            
            // The partner half gets its own grant only when it lacks access, so an existing
            // partner grant is left unchanged.
            Location doubleChestLocation = plugin.findDoubleChestPartner(chestLocation);
            if (doubleChestLocation != null) {
                if (!plugin.hasTemporaryAccess(doubleChestLocation, player.getUniqueId())) {
                    plugin.addTemporaryAccess(doubleChestLocation, player.getUniqueId(), durationSeconds);
                    if (plugin.isDebugEnabled()) {
                        String debugDoubleChest = plugin.getMessageManager().getRawMessage("lockpicking.debug_double_chest", "<gray>[DEBUG] Also granted temporary access to double chest partner at {location}");
                        player.sendMessage(miniMessage.deserialize(debugDoubleChest.replace("{location}", formatLocation(doubleChestLocation))));
                    }
                } else if (plugin.isDebugEnabled()) {
                    String debugAlreadyAccess = plugin.getMessageManager().getRawMessage("lockpicking.debug_already_access", "<gray>[DEBUG] Player already has access to double chest partner at {location}");
                    player.sendMessage(miniMessage.deserialize(debugAlreadyAccess.replace("{location}", formatLocation(doubleChestLocation))));
                }
            }
        } else {
            // Lockpicking failed - lockpick breaks
            if (plugin.isVillagerNoSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
            String tierName = getLockpickTierName(item);
            
            String failedMessage = plugin.getMessageManager().getRawMessage("lockpicking.failed", "<red><bold>FAILED! <red>Your {tier} broke and the lock remains secure.");
            player.sendMessage(miniMessage.deserialize(failedMessage.replace("{tier}", tierName)));
            
            // A failed attempt alerts the owner under the same online and alert-setting conditions
            // as a success, but does not name the picker.
            Player owner = Bukkit.getPlayerExact(ownerName);
            if (owner != null && plugin.areLockpickAlertsEnabled(ownerName)) {
                String ownerAlert = plugin.getMessageManager().getRawMessage("lockpicking.owner_alert", "<yellow><bold>ALERT! <yellow>Someone attempted to lockpick your chest at {location}!");
                owner.sendMessage(miniMessage.deserialize(ownerAlert.replace("{location}", formatLocation(chestLocation))));
            }
            
            // The failed lockpick is removed the same way as on success; the lock and its records
            // are left untouched.
            removeOneLockpick(player, item);
        }
    }
    
    /**
     * Checks run in order. A lock-tool tag rejects first, so an item tagged as both is never a
     * lockpick, and a lockpick tag then accepts whatever the material. Untagged items need a
     * configured material plus a display name. Gold nuggets must also contain "lockpick" in the
     * lowercased plain name, while other configured materials accept any name.
     */
    private boolean isLockpickItem(ItemStack item) {
        if (item == null) {
            return false;
        }
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm != null && tm.isTaggedLockTool(item)) {
            return false;
        }
        if (tm != null && tm.isTaggedLockpick(item)) {
            return true;
        }
        if (!isConfiguredLockpickMaterial(item.getType())) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return false;
        }

        Component displayName = meta.displayName();
        if (displayName == null) {
            return false;
        }

        String plain = PlainTextComponentSerializer.plainText().serialize(displayName);
        String lower = plain.toLowerCase(Locale.ROOT);

        if (item.getType() == Material.GOLD_NUGGET) {
            return lower.contains("lockpick");
        }
        return true;
    }

    /**
     * Without the shop GUI configuration only gold nuggets qualify. Otherwise the material is
     * matched case-insensitively against the material and item.material entries of the five tiers.
     * A missing material entry defaults to GOLD_NUGGET, and a missing item.material falls back to
     * that tier's material.
     */
    private boolean isConfiguredLockpickMaterial(Material material) {
        FileConfiguration guiConfig = plugin.getShopGUI() != null ? plugin.getShopGUI().getGuiConfiguration() : null;
        if (guiConfig == null) {
            return material == Material.GOLD_NUGGET;
        }

        String[] lockpickTypes = {"weak_lockpick", "medium_lockpick", "advanced_lockpick", "professional_lockpick", "mythical_lockpick"};
        String matName = material.name();

        for (String lockpickType : lockpickTypes) {
            String mainMaterial = guiConfig.getString("shop_items." + lockpickType + ".material", "GOLD_NUGGET");
            String itemMaterial = guiConfig.getString("shop_items." + lockpickType + ".item.material", mainMaterial);

            if (mainMaterial != null && matName.equalsIgnoreCase(mainMaterial.trim())) {
                return true;
            }
            if (itemMaterial != null && matName.equalsIgnoreCase(itemMaterial.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tagged tier key selects "lockpicking.success_rates.<tier>", using the medium default when
     * the key is unset. Untagged items search the display component's toString, not its plain
     * text, for case-sensitive tier words. The first match in the order Weak, Medium, Advanced,
     * Professional, Mythical wins, and no match gives the medium rate.
     */
    private double getLockpickSuccessRate(ItemStack item) {
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm != null) {
            String tier = tm.getLockpickTierKey(item);
            if (tier != null) {
                return plugin.getConfig().getDouble("lockpicking.success_rates." + tier, getDefaultSuccessRate());
            }
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            Component displayName = meta.displayName();
            if (displayName == null) {
                return getDefaultSuccessRate();
            }
            String displayNameStr = displayName.toString();
            
            if (displayNameStr.contains("Weak")) {
                return plugin.getConfig().getDouble("lockpicking.success_rates.weak", 0.005);
            } else if (displayNameStr.contains("Medium")) {
                return plugin.getConfig().getDouble("lockpicking.success_rates.medium", 0.05);
            } else if (displayNameStr.contains("Advanced")) {
                return plugin.getConfig().getDouble("lockpicking.success_rates.advanced", 0.1);
            } else if (displayNameStr.contains("Professional")) {
                return plugin.getConfig().getDouble("lockpicking.success_rates.professional", 0.3);
            } else if (displayNameStr.contains("Mythical")) {
                return plugin.getConfig().getDouble("lockpicking.success_rates.mythical", 1.0);
            } else {
                return getDefaultSuccessRate();
            }
        } else {
            return getDefaultSuccessRate();
        }
    }
    
    /**
     * Shared fallback for unknown tiers and unnamed items: the configured medium rate, or 0.05
     * when unset.
     */
    private double getDefaultSuccessRate() {
        return plugin.getConfig().getDouble("lockpicking.success_rates.medium", 0.05);
    }
    
    /**
     * Returns MiniMessage markup, since the result is spliced into templates before parsing.
     * Tagged and untagged items use the same tier words as the rate lookup, so the name shown
     * matches the rate used. Untagged fallbacks return a plain "Lockpick" without a colour tag.
     */
    private String getLockpickTierName(ItemStack item) {
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm != null && tm.isTaggedLockpick(item)) {
            String tier = tm.getLockpickTierKey(item);
            if (tier != null) {
                switch (tier) {
                    case "weak": return "<gray>Weak Lockpick";
                    case "medium": return "<yellow>Medium Lockpick";
                    case "advanced": return "<aqua>Advanced Lockpick";
                    case "professional": return "<light_purple>Professional Lockpick";
                    case "mythical": return "<dark_purple>Mythical Lockpick";
                    default: return "<gray>Lockpick";
                }
            }
            return "<gray>Lockpick";
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            Component displayName = meta.displayName();
            if (displayName == null) {
                return "Lockpick";
            }
            String displayNameStr = displayName.toString();
            if (displayNameStr.contains("Weak")) {
                return "<gray>Weak Lockpick";
            } else if (displayNameStr.contains("Medium")) {
                return "<yellow>Medium Lockpick";
            } else if (displayNameStr.contains("Advanced")) {
                return "<aqua>Advanced Lockpick";
            } else if (displayNameStr.contains("Professional")) {
                return "<light_purple>Professional Lockpick";
            } else if (displayNameStr.contains("Mythical")) {
                return "<dark_purple>Mythical Lockpick";
            } else {
                return "Lockpick";
            }
        } else {
            return "Lockpick";
        }
    }
    
    private Block getTargetBlock(Player player) {
        // Reach is 8 blocks and fluids are ignored, so the ray passes through water to the
        // container behind it.
        RayTraceResult rayTrace = player.rayTraceBlocks(8.0, FluidCollisionMode.NEVER);
        if (rayTrace != null) {
            Block hit = rayTrace.getHitBlock();
            if (hit != null) {
                return hit;
            }
        }
        // Fallback when the ray trace hits nothing.
        try {
            // The fallback uses the older target-block lookup over the same distance. Any error
            // yields null, which the caller reports as not looking at a chest.
            Block legacy = player.getTargetBlock(null, 8);
            return legacy != null && legacy.getType().isBlock() ? legacy : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Removes one item from the first inventory slot that matches, in getContents order, which is
     * not necessarily the held stack. It stops after one removal and does nothing if no slot
     * matches.
     */
    private void removeOneLockpick(Player player, ItemStack lockpick) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null && isExactLockpickMatch(item, lockpick)) {
                if (item.getAmount() > 1) {
                    item.setAmount(item.getAmount() - 1);
                } else {
                    // A single remaining item is cleared from the slot instead of being set to
                    // amount zero.
                    player.getInventory().setItem(i, null);
                }
                break;
            }
        }
    }
    
    /**
     * Both items must be lockpicks. When both are tagged, the template manager decides. Otherwise,
     * including a tagged item paired with an untagged one, the display components' toString values
     * must be equal, and a missing name on either side means no match.
     */
    private boolean isExactLockpickMatch(ItemStack item1, ItemStack item2) {
        if (!isLockpickItem(item1) || !isLockpickItem(item2)) {
            return false;
        }
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm != null && tm.isTaggedLockpick(item1) && tm.isTaggedLockpick(item2)) {
            return tm.sameTaggedLockpick(item1, item2);
        }
        ItemMeta meta1 = item1.getItemMeta();
        ItemMeta meta2 = item2.getItemMeta();
        if (meta1 == null || meta2 == null) {
            return false;
        }
        Component displayName1 = meta1.displayName();
        Component displayName2 = meta2.displayName();
        if (displayName1 == null || displayName2 == null) {
            return false;
        }
        return displayName1.toString().equals(displayName2.toString());
    }
    
    private String formatLocation(Location location) {
        // Coordinates are shown to one decimal, for example "World: world, X: 10.0, Y: 64.0, Z:
        // -3.0".
        return String.format("World: %s, X: %.1f, Y: %.1f, Z: %.1f", 
            location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * Opens nothing if the block is no longer a lockable container, for example if it was broken
     * while access was still active.
     */
    private void openChest(Player player, Location chestLocation) {
        Block block = chestLocation.getBlock();
        if (!plugin.isLockableContainer(block.getType())) {
            return;
        }
        BlockState state = block.getState();
        // Any block state that holds an inventory is opened through the standard holder interface.
        if (state instanceof InventoryHolder holder) {
            player.openInventory(holder.getInventory());
            return;
        }
        if (plugin.isDoubleChestType(block.getType())) {
            try {
                // Double-chest types whose state is not a holder are tried through a reflective
                // getInventory call. Any failure leaves the player with nothing opened and no
                // message.
                Object inv = state.getClass().getMethod("getInventory").invoke(state);
                if (inv instanceof Inventory inventory) {
                    player.openInventory(inventory);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
