/*
 * Runs the /chest command and its tab completion for a container-locking plugin. onCommand
 * lowercases the first argument, rejects names outside SUBCOMMANDS, checks a permission node for
 * the gated subcommands, and hands off to one handler method per subcommand. Most handlers find
 * the container the player is looking at through getTargetBlock and getTargetContainerLocation,
 * run a fixed chain of ownership and state checks, and then call into the plugin and its database
 * manager to change lock, trust, lockpick or reinforcement data. Replies are MiniMessage strings
 * taken from the message manager, with built-in fallbacks. The only state kept here is a cache of
 * offline player names, which a background task refills and tab completion reads.
 */
package com.talrorix.chestlock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.StringUtil;

/**
 * One object serves as both the command executor and the tab completer. Both entry points
 * therefore share the same plugin reference and the same offline-name cache. Every handler returns
 * true, even when it refuses the request, so Bukkit never prints the command's own usage line for
 * those paths.
 */
public class ChestCommand implements CommandExecutor, TabCompleter {
    /**
     * Source of every manager, config value and lock operation these handlers use. No lock, trust
     * or reinforcement state is kept in this class.
     */
    private final TalrorixPlugin plugin;
    /**
     * One parser, reused to turn tag strings such as <red>...<yellow> into Adventure Components.
     * Fallback texts and message-manager raw strings both pass through it.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /** Synchronized cache - access must be synchronized on this list when iterating */
    private final List<String> cachedOfflinePlayerNames = Collections.synchronizedList(new ArrayList<>());

    /**
     * Membership in this list decides whether onCommand accepts a subcommand at all. Its order is
     * also the order in which first-argument tab completions appear. "ownerlock" is absent from
     * it, so that name works only as an argument to help.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "lock", "unlock", "trust", "untrust", "trustall", "untrustall",
        "trustgroup", "trustgroupall", "untrustgroup", "untrustgroupall",
        "lockpick", "lockpickget", "inspect", "help",
        "shop", "reload", "cleanup", "delete", "adminlock", "olock", "update", "alerts",
        "cleartrusts", "cleartrustsgroups", "cleartrustsboth", "autolock", "bypass", "itemset"
    );

    /**
     * Subcommands whose second argument is a player name. The tab completer uses this list to
     * offer online and cached offline names for them.
     */
    private static final List<String> PLAYER_TARGET_COMMANDS = Arrays.asList("trust", "untrust", "trustall", "untrustall");
    /**
     * Subcommands whose second argument is a permission group name. For these the tab completer
     * offers the group list from the LuckPerms integration instead of player names.
     */
    private static final List<String> GROUP_TARGET_COMMANDS = Arrays.asList("trustgroup", "trustgroupall", "untrustgroup", "untrustgroupall");
    /** Subcommands that require their own permission node to use and to appear in tab completion. */
    private static final List<String> PERMISSION_COMMANDS = Arrays.asList("lockpick", "lockpickget", "shop", "reload", "cleanup", "adminlock", "olock", "update", "itemset");

    /** Returns the permission node for a subcommand (e.g. olock -> talrorix.ownerlock). */
    private static String permissionForSubcommand(String subcommand) {
        // "olock" cannot use the default pattern because its node is spelled differently from the
        // subcommand.
        if ("olock".equals(subcommand)) return "talrorix.ownerlock";
        if ("itemset".equals(subcommand)) return "talrorix.itemset";
        // Every other gated subcommand maps directly to its own node; for example, "reload"
        // becomes talrorix.reload and "cleanup" becomes talrorix.cleanup.
        return "talrorix." + subcommand;
    }

    /**
     * Fills the name cache once at construction and then schedules refills. The timer's delay and
     * period are both 6000 ticks, so the first timed refill runs one full period after the initial
     * load.
     */
    public ChestCommand(TalrorixPlugin plugin) {
        this.plugin = plugin;
        // Load offline players async on startup
        loadOfflinePlayersAsync();
        // Reload offline players every 5 minutes to keep cache fresh
        plugin.runAsyncTimer(this::loadOfflinePlayersAsync, 6000L, 6000L); // 5 minutes in ticks
    }
    
    /**
     * Rebuilds the offline-name cache on a background task. The scan keeps only players who have
     * joined before and whose stored name is not null. Tab completion can therefore suggest names
     * that were known at the last refresh but could not yet see a player who joined afterwards.
     */
    private void loadOfflinePlayersAsync() {
        plugin.runAsync(() -> {
            // Collecting into a local list means the shared cache is touched only after the whole
            // scan of offline players has finished.
            List<String> offlineNames = new ArrayList<>();
            for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                if (offlinePlayer.hasPlayedBefore() && offlinePlayer.getName() != null) {
                    offlineNames.add(offlinePlayer.getName());
                }
            }
            // Clearing before adding makes each refresh replace the cache rather than append to
            // it, so names do not pile up as duplicates across refreshes.
            cachedOfflinePlayerNames.clear();
            cachedOfflinePlayerNames.addAll(offlineNames);
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /chest with no arguments prints the general help and counts as handled.
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Only the subcommand name is lowercased, so "LOCK" and "lock" match. The full args array
        // reaches the handlers unchanged, so later arguments keep the case the user typed.
        String subcommand = args[0].toLowerCase();

        // For an unknown subcommand, its lowercased form is put into the error text, and the full
        // help list follows it.
        if (!SUBCOMMANDS.contains(subcommand)) {
            String unknownSubcommand = plugin.getMessageManager().getRawMessage("general.unknown_subcommand", "<red>Unknown subcommand: <yellow>{subcommand}");
            sender.sendMessage(miniMessage.deserialize(unknownSubcommand.replace("{subcommand}", subcommand)));
            sendHelpMessage(sender);
            return true;
        }
        
        // The dispatch checks a node only for subcommands listed in PERMISSION_COMMANDS. Others,
        // such as delete, alerts, autolock and bypass, check their own nodes inside their
        // handlers, and some gated handlers check a node a second time.
        if (PERMISSION_COMMANDS.contains(subcommand) && !sender.hasPermission(permissionForSubcommand(subcommand))) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        switch (subcommand) {
            case "lock": return handleLock(sender);
            case "unlock": return handleUnlock(sender);
            case "trust": return handleTrust(sender, args);
            case "untrust": return handleUntrust(sender, args);
            case "trustall": return handleTrustAll(sender, args);
            case "untrustall": return handleUntrustAll(sender, args);
            case "trustgroup": return handleTrustGroup(sender, args);
            case "trustgroupall": return handleTrustGroupAll(sender, args);
            case "untrustgroup": return handleUntrustGroup(sender, args);
            case "untrustgroupall": return handleUntrustGroupAll(sender, args);
            case "lockpick": return handleLockpick(sender, args);
            case "lockpickget": return handleLockpickGet(sender, args);
            case "inspect": return handleInspect(sender);
            case "help": return handleHelp(sender, args);
            case "shop": return handleShop(sender);
            case "reload": return handleReload(sender);
            case "cleanup": return handleCleanup(sender);
            case "adminlock": return handleAdminLock(sender);
            case "olock": return handleOwnerLock(sender);
            // Alerts is the only case gated by a feature switch here in the dispatch. When the
            // feature is off, handleAlerts never runs and its permission check is skipped.
            case "alerts":
                if (!plugin.isLockpickAlertsFeatureEnabled()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("errors.alerts_feature_disabled"));
                    return true;
                }
                return handleAlerts(sender);
            case "delete": return handleDelete(sender, args);
            case "update": return handleUpdate(sender);
            case "cleartrusts": return handleClearTrusts(sender);
            case "cleartrustsgroups": return handleClearTrustsGroups(sender);
            case "cleartrustsboth": return handleClearTrustsBoth(sender);
            case "autolock": return handleAutoLock(sender);
            case "bypass": return handleBypass(sender);
            case "itemset": return handleItemset(sender, args);
            // Every entry of SUBCOMMANDS has a case above, so this branch is reached only if a
            // name is added to that list without a matching case. Returning false makes Bukkit
            // print the command's usage text.
            default: return false;
        }
    }

    /**
     * Player-only wrapper around the plugin's lock routine. All validation and the choice of reply
     * are left to tryPlayerLockChest and sendLockChestActionFeedback.
     */
    private boolean handleLock(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        // The location can be null when the player is not looking at a lockable container. It is
        // passed on as is, so the plugin's result object must cover the "no container" case.
        Location chestLocation = getTargetContainerLocation(player);
        
        TalrorixPlugin.LockChestActionResult result = plugin.tryPlayerLockChest(player, chestLocation);
        plugin.sendLockChestActionFeedback(player, result);
        return true;
    }

    private boolean handleUnlock(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        Location chestLocation = getTargetContainerLocation(player);
        
        TalrorixPlugin.LockChestActionResult result = plugin.tryPlayerUnlockChest(player, chestLocation);
        plugin.sendLockChestActionFeedback(player, result);
        return true;
    }

    /**
     * Trusts one named player on the container being looked at. The checks run in a fixed order:
     * sender is a player, a name was given, a container is targeted, it is locked, the sender owns
     * it or can bypass, and the name is known to the server. Only then is the trust stored.
     */
    private boolean handleTrust(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_trust", "<red>Usage: <yellow>/chest trust <player>");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        Player player = (Player) sender;
        String targetPlayerName = args[1];
        Location chestLocation = getTargetContainerLocation(player);

        // A null location means the ray trace found nothing, or found a block that is not a
        // lockable container.
        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        // Trust can only be attached to a container that already has a lock, so unlocked
        // containers are rejected before the ownership check.
        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.must_look_at_locked_chest"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        boolean hasBypassPermission = plugin.canBypass(player);
        // Ownership is an exact, case-sensitive comparison between the sender's current name and
        // the stored owner name. Players with bypass skip this check and may trust others on any
        // locked container.
        if (!player.getName().equals(ownerName) && !hasBypassPermission) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.cannot_trust_own_chest"));
            return true;
        }

        // The name is resolved only through the server's local user cache, which returns null for
        // names it has never stored. A name not in that cache is therefore reported as "never
        // played", the same as a player who has not joined yet.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayerIfCached(targetPlayerName);
        if (targetPlayer == null || !targetPlayer.hasPlayedBefore()) {
            String playerNeverPlayed = plugin.getMessageManager().getRawMessage("trust_system.player_never_played", "<red>Player <yellow>{player}<red> has never played on this server.");
            player.sendMessage(miniMessage.deserialize(playerNeverPlayed.replace("{player}", targetPlayerName)));
            return true;
        }

        // Trust is stored by UUID here, while every removal path in this class calls
        // removeTrustedPlayer with a name string.
        plugin.addTrustedPlayer(chestLocation, targetPlayer.getUniqueId());

        String trustSuccess = plugin.getMessageManager().getRawMessage("trust_system.trust_success", "<green>Successfully trusted <yellow>{player}<green> on this chest!");
        player.sendMessage(miniMessage.deserialize(trustSuccess.replace("{player}", targetPlayerName)));

        return true;
    }

    /**
     * Has two modes. With "all", it strips every trusted player from every chest the sender owns.
     * With any other word, it removes that one name from the container the sender is looking at.
     */
    private boolean handleUntrust(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_untrust", "<red>Usage: <yellow>/chest untrust <player|all>");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        Player player = (Player) sender;
        String target = args[1];

        // The comparison ignores case, so "ALL" also takes the bulk branch. A player whose name is
        // literally "all" always lands here rather than in the single-name path.
        if (target.equalsIgnoreCase("all")) {
            // The sender's chests are looked up by the sender's name. Bulk removal needs no
            // targeted block, so it works from anywhere.
            List<Location> ownedChests = plugin.getDatabaseManager().getAllChestLocksByOwner(player.getName());

            if (ownedChests.isEmpty()) {
                String noChests = plugin.getMessageManager().getRawMessage("trust_system.trustall_no_chests", "<yellow>You don't own any locked chests.");
                player.sendMessage(miniMessage.deserialize(noChests));
                return true;
            }

            int totalUntrustedCount = 0;
            int chestsAffected = 0;

            for (Location chestLocation : ownedChests) {
                // Admin locks and owner locks are skipped, so trusts on those containers survive a
                // bulk untrust.
                if (plugin.getDatabaseManager().isAdminLock(chestLocation) || plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
                    continue;
                }

                // chestsAffected counts chests whose trusted list was not empty, while
                // totalUntrustedCount counts only removals that reported success. For example, two
                // chests with trusted lists of two names and one name give 3 players from 2
                // chests, provided every removal succeeds.
                List<String> trustedPlayers = plugin.getTrustedPlayers(chestLocation);
                if (!trustedPlayers.isEmpty()) {
                    chestsAffected++;
                    for (String trustedPlayerName : trustedPlayers) {
                        if (plugin.removeTrustedPlayer(chestLocation, trustedPlayerName)) {
                            totalUntrustedCount++;
                        }
                    }
                }
            }

            if (totalUntrustedCount > 0) {
                String untrustAllSuccess = plugin.getMessageManager().getRawMessage("trust_system.untrust_all_success",
                    "<green>Successfully removed trust for <yellow>{count}<green> player(s) from <yellow>{chests}<green> chest(s)!");
                player.sendMessage(miniMessage.deserialize(untrustAllSuccess
                    .replace("{count}", String.valueOf(totalUntrustedCount))
                    .replace("{chests}", String.valueOf(chestsAffected))));
            } else {
                String noTrustedPlayers = plugin.getMessageManager().getRawMessage("trust_system.untrust_all_none", "<yellow>No players were trusted on any of your chests.");
                player.sendMessage(miniMessage.deserialize(noTrustedPlayers));
            }

            return true;
        }

        // Single-name mode removes the typed name exactly as given. Unlike trust, it does not look
        // the name up first.
        String targetPlayerName = target;
        Location chestLocation = getTargetContainerLocation(player);

        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.must_look_at_locked_chest"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        boolean hasBypassPermission = plugin.canBypass(player);
        if (!player.getName().equals(ownerName) && !hasBypassPermission) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.cannot_untrust_own_chest"));
            return true;
        }

        // The result of removeTrustedPlayer picks the reply. False is reported as "not trusted",
        // whatever caused the removal to fail.
        if (plugin.removeTrustedPlayer(chestLocation, targetPlayerName)) {
            String untrustSuccess = plugin.getMessageManager().getRawMessage("trust_system.untrust_success", "<green>Successfully removed trust for <yellow>{player}<green> on this chest!");
            player.sendMessage(miniMessage.deserialize(untrustSuccess.replace("{player}", targetPlayerName)));
        } else {
            String playerNotTrusted = plugin.getMessageManager().getRawMessage("trust_system.player_not_trusted", "<red>Player <yellow>{player}<red> was not trusted on this chest.");
            player.sendMessage(miniMessage.deserialize(playerNotTrusted.replace("{player}", targetPlayerName)));
        }

        return true;
    }

    /**
     * Trusts one player on many of the sender's chests at once. An optional third argument limits
     * this to chests within a radius of the sender. Admin and owner locks are left out, and chests
     * that already trust the player are not counted.
     */
    private boolean handleTrustAll(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_trustall", "<red>Usage: <yellow>/chest trustall <player> [radius]");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        Player player = (Player) sender;
        String targetPlayerName = args[1];
        // Null means no radius was given, and in that case every owned chest is considered.
        Double radius = null;
        if (args.length >= 3) {
            try {
                double r = Double.parseDouble(args[2]);
                // Accepts any value above 0 and up to 100 inclusive, fractions included. For
                // example, "0.5" and "100" pass, while "0" and "150" are refused.
                if (r <= 0 || r > 100) {
                    sender.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("trust_system.radius_invalid", "<red>Radius must be between 1 and 100.")));
                    return true;
                }
                radius = r;
            } catch (NumberFormatException e) {
                sender.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("trust_system.radius_invalid", "<red>Radius must be a number between 1 and 100.")));
                return true;
            }
        }

        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayerIfCached(targetPlayerName);
        if (targetPlayer == null || !targetPlayer.hasPlayedBefore()) {
            String playerNeverPlayed = plugin.getMessageManager().getRawMessage("trust_system.player_never_played", "<red>Player <yellow>{player}<red> has never played on this server.");
            player.sendMessage(miniMessage.deserialize(playerNeverPlayed.replace("{player}", targetPlayerName)));
            return true;
        }

        UUID targetPlayerUUID = targetPlayer.getUniqueId();
        List<Location> ownedChests = plugin.getDatabaseManager().getAllChestLocksByOwner(player.getName());
        if (radius != null) {
            Location playerLoc = player.getLocation();
            // The radius is copied into an effectively final primitive so the stream lambda can
            // capture it.
            double r = radius;
            ownedChests = ownedChests.stream()
                .filter(loc -> loc.getWorld() != null && loc.getWorld().equals(playerLoc.getWorld()) && playerLoc.distance(loc) <= r)
                .collect(Collectors.toList());
        }

        // Shows the same "no chests" message whether the sender owns nothing at all or the radius
        // filter removed every chest.
        if (ownedChests.isEmpty()) {
            String noChests = plugin.getMessageManager().getRawMessage("trust_system.trustall_no_chests",
                "<yellow>You don't own any locked chests.");
            player.sendMessage(miniMessage.deserialize(noChests));
            return true;
        }

        int trustedCount = 0;
        for (Location chestLocation : ownedChests) {
            if (plugin.getDatabaseManager().isAdminLock(chestLocation) || plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
                continue;
            }

            // Checking first makes the command idempotent: a second run adds nothing and counts
            // zero. A zero count shows "already trusted on all", which also happens when every
            // owned chest is an admin or owner lock.
            if (!plugin.isPlayerTrusted(chestLocation, targetPlayerUUID)) {
                plugin.addTrustedPlayer(chestLocation, targetPlayerUUID);
                trustedCount++;
            }
        }

        if (trustedCount > 0) {
            String trustAllSuccess = plugin.getMessageManager().getRawMessage("trust_system.trustall_success",
                "<green>Successfully trusted <yellow>{player}<green> on <yellow>{count}<green> chest(s)!");
            player.sendMessage(miniMessage.deserialize(trustAllSuccess
                .replace("{player}", targetPlayerName)
                .replace("{count}", String.valueOf(trustedCount))));
        } else {
            String alreadyTrustedAll = plugin.getMessageManager().getRawMessage("trust_system.trustall_already_trusted",
                "<yellow>Player <white>{player}<yellow> is already trusted on all your chests.");
            player.sendMessage(miniMessage.deserialize(alreadyTrustedAll.replace("{player}", targetPlayerName)));
        }

        return true;
    }

    /**
     * Mirror of handleTrustAll. It removes one player's trust from the sender's chests, optionally
     * within a radius, and skips admin and owner locks. Only chests where the player's UUID is
     * currently trusted are attempted.
     */
    private boolean handleUntrustAll(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_untrustall", "<red>Usage: <yellow>/chest untrustall <player> [radius]");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        Player player = (Player) sender;
        String targetPlayerName = args[1];
        Double radius = null;
        if (args.length >= 3) {
            try {
                double r = Double.parseDouble(args[2]);
                if (r <= 0 || r > 100) {
                    sender.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("trust_system.radius_invalid", "<red>Radius must be between 1 and 100.")));
                    return true;
                }
                radius = r;
            } catch (NumberFormatException e) {
                sender.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("trust_system.radius_invalid", "<red>Radius must be a number between 1 and 100.")));
                return true;
            }
        }

        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayerIfCached(targetPlayerName);
        if (targetPlayer == null || !targetPlayer.hasPlayedBefore()) {
            String playerNeverPlayed = plugin.getMessageManager().getRawMessage("trust_system.player_never_played", "<red>Player <yellow>{player}<red> has never played on this server.");
            player.sendMessage(miniMessage.deserialize(playerNeverPlayed.replace("{player}", targetPlayerName)));
            return true;
        }

        UUID targetPlayerUUID = targetPlayer.getUniqueId();
        List<Location> ownedChests = plugin.getDatabaseManager().getAllChestLocksByOwner(player.getName());
        if (radius != null) {
            Location playerLoc = player.getLocation();
            double r = radius;
            ownedChests = ownedChests.stream()
                .filter(loc -> loc.getWorld() != null && loc.getWorld().equals(playerLoc.getWorld()) && playerLoc.distance(loc) <= r)
                .collect(Collectors.toList());
        }

        if (ownedChests.isEmpty()) {
            String noChests = plugin.getMessageManager().getRawMessage("trust_system.trustall_no_chests", "<yellow>You don't own any locked chests.");
            player.sendMessage(miniMessage.deserialize(noChests));
            return true;
        }

        int untrustedCount = 0;
        for (Location chestLocation : ownedChests) {
            if (plugin.getDatabaseManager().isAdminLock(chestLocation) || plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
                continue;
            }

            // Trust is tested by UUID, but removal needs a stored name string, so the name to
            // remove is worked out next.
            if (plugin.isPlayerTrusted(chestLocation, targetPlayerUUID)) {
                String playerNameToRemove = targetPlayerName;
                // Without a known name, find the stored trusted name that resolves to the target UUID
                if (targetPlayer.getName() == null) {
                    List<String> trustedPlayers = plugin.getTrustedPlayers(chestLocation);
                    for (String trustedName : trustedPlayers) {
                        OfflinePlayer trustedPlayer = Bukkit.getOfflinePlayer(trustedName);
                        if (trustedPlayer.hasPlayedBefore() && trustedPlayer.getUniqueId().equals(targetPlayerUUID)) {
                            playerNameToRemove = trustedName;
                            break;
                        }
                    }
                }

                // The count includes only chests where removal actually reported success, so a
                // chest that tested as trusted but failed removal is not counted.
                if (plugin.removeTrustedPlayer(chestLocation, playerNameToRemove)) {
                    untrustedCount++;
                }
            }
        }

        if (untrustedCount > 0) {
            String untrustAllSuccess = plugin.getMessageManager().getRawMessage("trust_system.untrustall_success",
                "<green>Successfully removed trust for <yellow>{player}<green> on <yellow>{count}<green> chest(s)!");
            player.sendMessage(miniMessage.deserialize(untrustAllSuccess
                .replace("{player}", targetPlayerName)
                .replace("{count}", String.valueOf(untrustedCount))));
        } else {
            String notTrustedAll = plugin.getMessageManager().getRawMessage("trust_system.untrustall_not_trusted",
                "<yellow>Player <white>{player}<yellow> was not trusted on any of your chests.");
            player.sendMessage(miniMessage.deserialize(notTrustedAll.replace("{player}", targetPlayerName)));
        }

        return true;
    }

    /**
     * Trusts a LuckPerms group on the targeted locked container. The integration check and the
     * group-existence check both run before the block is targeted, so a bad group name is reported
     * even when the sender is not looking at a container.
     */
    private boolean handleTrustGroup(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_trustgroup", "<red>Usage: <yellow>/chest trustgroup <group>");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        // A null integration and an unavailable one give the same reply, so group commands fail
        // early whether or not LuckPerms is installed.
        if (plugin.getLuckPermsIntegration() == null || !plugin.getLuckPermsIntegration().isAvailable()) {
            String noLuckPerms = plugin.getMessageManager().getRawMessage("trust_system.luckperms_not_available", "<red>LuckPerms is not installed or not enabled.");
            sender.sendMessage(miniMessage.deserialize(noLuckPerms));
            return true;
        }

        Player player = (Player) sender;
        String groupName = args[1];

        if (!plugin.getLuckPermsIntegration().groupExists(groupName)) {
            String groupNotFound = plugin.getMessageManager().getRawMessage("trust_system.group_not_found", "<red>LuckPerms group <yellow>{group}<red> does not exist.");
            player.sendMessage(miniMessage.deserialize(groupNotFound.replace("{group}", groupName)));
            return true;
        }

        Location chestLocation = getTargetContainerLocation(player);

        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.must_look_at_locked_chest"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        boolean hasBypassPermission = plugin.canBypass(player);
        if (!player.getName().equals(ownerName) && !hasBypassPermission) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.cannot_trust_own_chest"));
            return true;
        }

        // A group already trusted here gets its own message, so repeating the command never stores
        // a duplicate.
        if (plugin.isGroupTrusted(chestLocation, groupName)) {
            String alreadyTrusted = plugin.getMessageManager().getRawMessage("trust_system.group_already_trusted",
                "<yellow>Group <white>{group}<yellow> is already trusted on this chest.");
            player.sendMessage(miniMessage.deserialize(alreadyTrusted.replace("{group}", groupName)));
            return true;
        }

        plugin.addTrustedGroup(chestLocation, groupName);

        String trustGroupSuccess = plugin.getMessageManager().getRawMessage("trust_system.trustgroup_success",
            "<green>Successfully trusted group <yellow>{group}<green> on this chest!");
        player.sendMessage(miniMessage.deserialize(trustGroupSuccess.replace("{group}", groupName)));

        return true;
    }

    /**
     * Applies a group trust to all of the sender's chests. Unlike trustall, there is no radius
     * option and no targeted block is needed. Admin and owner locks are skipped.
     */
    private boolean handleTrustGroupAll(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_trustgroupall", "<red>Usage: <yellow>/chest trustgroupall <group>");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        if (plugin.getLuckPermsIntegration() == null || !plugin.getLuckPermsIntegration().isAvailable()) {
            String noLuckPerms = plugin.getMessageManager().getRawMessage("trust_system.luckperms_not_available", "<red>LuckPerms is not installed or not enabled.");
            sender.sendMessage(miniMessage.deserialize(noLuckPerms));
            return true;
        }

        Player player = (Player) sender;
        String groupName = args[1];

        if (!plugin.getLuckPermsIntegration().groupExists(groupName)) {
            String groupNotFound = plugin.getMessageManager().getRawMessage("trust_system.group_not_found", "<red>LuckPerms group <yellow>{group}<red> does not exist.");
            player.sendMessage(miniMessage.deserialize(groupNotFound.replace("{group}", groupName)));
            return true;
        }

        List<Location> ownedChests = plugin.getDatabaseManager().getAllChestLocksByOwner(player.getName());

        if (ownedChests.isEmpty()) {
            String noChests = plugin.getMessageManager().getRawMessage("trust_system.trustall_no_chests",
                "<yellow>You don't own any locked chests.");
            player.sendMessage(miniMessage.deserialize(noChests));
            return true;
        }

        int chestsAffected = 0;
        for (Location chestLocation : ownedChests) {
            if (plugin.getDatabaseManager().isAdminLock(chestLocation) || plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
                continue;
            }

            // Only chests that do not yet trust the group are changed and counted. A count of zero
            // means nothing changed, and the "already trusted" message is shown.
            if (!plugin.isGroupTrusted(chestLocation, groupName)) {
                plugin.addTrustedGroup(chestLocation, groupName);
                chestsAffected++;
            }
        }

        if (chestsAffected > 0) {
            String trustGroupAllSuccess = plugin.getMessageManager().getRawMessage("trust_system.trustgroupall_success",
                "<green>Successfully trusted group <yellow>{group}<green> on <yellow>{chests}<green> chest(s)!");
            player.sendMessage(miniMessage.deserialize(trustGroupAllSuccess
                .replace("{group}", groupName)
                .replace("{chests}", String.valueOf(chestsAffected))));
        } else {
            String alreadyTrustedAll = plugin.getMessageManager().getRawMessage("trust_system.trustgroupall_already_trusted",
                "<yellow>Group <white>{group}<yellow> is already trusted on all your chests.");
            player.sendMessage(miniMessage.deserialize(alreadyTrustedAll.replace("{group}", groupName)));
        }

        return true;
    }

    /**
     * Removes one group's trust from the targeted container, after the same availability,
     * group-existence, lock and ownership checks that trustgroup uses.
     */
    private boolean handleUntrustGroup(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_untrustgroup", "<red>Usage: <yellow>/chest untrustgroup <group>");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        if (plugin.getLuckPermsIntegration() == null || !plugin.getLuckPermsIntegration().isAvailable()) {
            String noLuckPerms = plugin.getMessageManager().getRawMessage("trust_system.luckperms_not_available", "<red>LuckPerms is not installed or not enabled.");
            sender.sendMessage(miniMessage.deserialize(noLuckPerms));
            return true;
        }

        Player player = (Player) sender;
        String groupName = args[1];

        if (!plugin.getLuckPermsIntegration().groupExists(groupName)) {
            String groupNotFound = plugin.getMessageManager().getRawMessage("trust_system.group_not_found", "<red>LuckPerms group <yellow>{group}<red> does not exist.");
            player.sendMessage(miniMessage.deserialize(groupNotFound.replace("{group}", groupName)));
            return true;
        }

        Location chestLocation = getTargetContainerLocation(player);

        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.must_look_at_locked_chest"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        boolean hasBypassPermission = plugin.canBypass(player);
        if (!player.getName().equals(ownerName) && !hasBypassPermission) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.cannot_untrust_own_chest"));
            return true;
        }

        // A group that is not on this container is reported and no removal is attempted. This
        // means removeTrustedGroup is called only for groups known to be present.
        if (!plugin.isGroupTrusted(chestLocation, groupName)) {
            String noGroupTrusted = plugin.getMessageManager().getRawMessage("trust_system.no_players_trusted_from_group", "<yellow>Group <white>{group}<yellow> is not trusted on this chest.");
            player.sendMessage(miniMessage.deserialize(noGroupTrusted.replace("{group}", groupName)));
            return true;
        }

        plugin.removeTrustedGroup(chestLocation, groupName);

        String untrustGroupSuccess = plugin.getMessageManager().getRawMessage("trust_system.untrustgroup_success",
            "<green>Successfully removed trust for group <yellow>{group}<green> on this chest!");
        player.sendMessage(miniMessage.deserialize(untrustGroupSuccess.replace("{group}", groupName)));

        return true;
    }

    /**
     * Removes a group's trust from every owned chest except admin and owner locks. The count
     * covers only chests where the group was trusted, and the return value of removeTrustedGroup
     * is not consulted.
     */
    private boolean handleUntrustGroupAll(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (args.length < 2) {
            String usageMsg = plugin.getMessageManager().getRawMessage("trust_system.usage_untrustgroupall", "<red>Usage: <yellow>/chest untrustgroupall <group>");
            sender.sendMessage(miniMessage.deserialize(usageMsg));
            return true;
        }

        if (plugin.getLuckPermsIntegration() == null || !plugin.getLuckPermsIntegration().isAvailable()) {
            String noLuckPerms = plugin.getMessageManager().getRawMessage("trust_system.luckperms_not_available", "<red>LuckPerms is not installed or not enabled.");
            sender.sendMessage(miniMessage.deserialize(noLuckPerms));
            return true;
        }

        Player player = (Player) sender;
        String groupName = args[1];

        if (!plugin.getLuckPermsIntegration().groupExists(groupName)) {
            String groupNotFound = plugin.getMessageManager().getRawMessage("trust_system.group_not_found", "<red>LuckPerms group <yellow>{group}<red> does not exist.");
            player.sendMessage(miniMessage.deserialize(groupNotFound.replace("{group}", groupName)));
            return true;
        }

        List<Location> ownedChests = plugin.getDatabaseManager().getAllChestLocksByOwner(player.getName());

        if (ownedChests.isEmpty()) {
            String noChests = plugin.getMessageManager().getRawMessage("trust_system.trustall_no_chests",
                "<yellow>You don't own any locked chests.");
            player.sendMessage(miniMessage.deserialize(noChests));
            return true;
        }

        int chestsAffected = 0;
        for (Location chestLocation : ownedChests) {
            if (plugin.getDatabaseManager().isAdminLock(chestLocation) || plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
                continue;
            }

            if (plugin.isGroupTrusted(chestLocation, groupName)) {
                plugin.removeTrustedGroup(chestLocation, groupName);
                chestsAffected++;
            }
        }

        if (chestsAffected > 0) {
            String untrustGroupAllSuccess = plugin.getMessageManager().getRawMessage("trust_system.untrustgroupall_success",
                "<green>Successfully removed trust for group <yellow>{group}<green> from <yellow>{count}<green> chest(s)!");
            player.sendMessage(miniMessage.deserialize(untrustGroupAllSuccess
                .replace("{count}", String.valueOf(chestsAffected))
                .replace("{group}", groupName)));
        } else {
            String noPlayersTrusted = plugin.getMessageManager().getRawMessage("trust_system.no_players_trusted_from_group",
                "<yellow>Group <white>{group}<yellow> is not trusted on any of your chests.");
            player.sendMessage(miniMessage.deserialize(noPlayersTrusted.replace("{group}", groupName)));
        }

        return true;
    }

    /**
     * Validates a lockpick attempt on the targeted container before any item is used. The checks
     * run in a fixed order: feature on, tier spelled correctly, container targeted and locked, not
     * the sender's own, not blocked by the claim integration, owner online when offline picking is
     * forbidden, and sender not already holding any form of access.
     */
    private boolean handleLockpick(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (!plugin.isLockpickingEnabled()) {
            sender.sendMessage(miniMessage.deserialize("<red>The lockpicking feature is currently disabled."));
            return true;
        }

        Player player = (Player) sender;
        
        String tier = null;
        // The tier is optional, but without one the command only prints usage further down. When a
        // tier is given it is lowercased and trimmed, and an invalid one is echoed back exactly as
        // typed.
        if (args.length > 1) {
            tier = args[1].toLowerCase().trim();
            if (!isValidLockpickTier(tier)) {
                player.sendMessage(miniMessage.deserialize("<red>Invalid lockpick tier! Valid tiers: weak, medium, advanced, professional, mythical"));
                player.sendMessage(miniMessage.deserialize("<gray>You entered: '" + args[1] + "'"));
                return true;
            }
        }

        Location chestLocation = getTargetContainerLocation(player);

        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.must_look_at_locked_chest"));
            return true;
        }

        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.not_locked"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        // Ownership is compared by exact name, so an owner can never pick their own lock.
        if (player.getName().equals(ownerName)) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.cannot_lockpick_own"));
            return true;
        }

        // The claim integration is optional. When it is present, it can refuse an attempt on a
        // container inside a claim where the picker is trusted.
        if (plugin.getGriefDefenderIntegration() != null &&
            plugin.getGriefDefenderIntegration().isLockpickBlockedInTrustedForeignClaim(chestLocation, player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.blocked_trusted_claim"));
            return true;
        }

        // With offline picking disabled, the owner must be online under the exact stored name. An
        // owner who has since renamed is treated as offline.
        if (!plugin.isLockpickingOfflinePlayersAllowed()) {
            Player owner = Bukkit.getPlayerExact(ownerName);
            if (owner == null || !owner.isOnline()) {
                player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.owner_offline_protected"));
                return true;
            }
        }

        // Trusted, temporary and general access are each checked in turn, so the picker gets a
        // specific message and no lockpick is spent on a container they could already open.
        if (plugin.isPlayerTrusted(chestLocation, player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.already_trusted"));
            return true;
        }

        if (plugin.hasTemporaryAccess(chestLocation, player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.already_have_temporary_access"));
            return true;
        }

        if (plugin.shouldAllowAccess(chestLocation, player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.already_have_access"));
            return true;
        }

        // Without a tier, the player is only told they need a lockpick, and no inventory item is
        // touched.
        if (tier != null) {
            return attemptLockpickWithTier(player, chestLocation, tier);
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.need_lockpick_item"));
            player.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest lockpick <tier> <gray>(weak|medium|advanced|professional|mythical)"));
            return true;
        }
    }

    /**
     * The five tiers accepted for picking. "reinforcement", which lockpickget can hand out, is not
     * one of them.
     */
    private boolean isValidLockpickTier(String tier) {
        return tier.equals("weak") || tier.equals("medium") || tier.equals("advanced") || 
               tier.equals("professional") || tier.equals("mythical");
    }

    /**
     * Runs one lockpick attempt on a container that handleLockpick has already validated. Admin
     * and owner locks are refused before an item is taken. A lockpick is then used up, its tier's
     * success rate is lowered by the chest's reinforcements, the attempt is logged for
     * degradation, and a single random roll decides between temporary access and failure.
     */
    private boolean attemptLockpickWithTier(Player player, Location chestLocation, String tier) {
        boolean adminLock = plugin.getDatabaseManager().isAdminLock(chestLocation);
        // This refusal comes before consumeLockpick, so trying to pick an admin or owner lock
        // never costs an item.
        if (adminLock || plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
            if (plugin.isVillagerNoSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
            player.sendMessage(plugin.getMessageManager().getMessage(adminLock
                ? "lockpicking.admin_lock_unpickable" : "lockpicking.owner_lock_unpickable"));
            return true;
        }

        // The item is spent before the roll, so a failed attempt still uses up one lockpick of
        // that tier.
        if (!consumeLockpick(player, tier)) {
            player.sendMessage(plugin.getMessageManager().getMessage("lockpicking.need_lockpick_item"));
            return true;
        }

        double successRate = getLockpickSuccessRate(tier);
        
        int reinforcementCount = plugin.getDatabaseManager().getChestReinforcementCount(chestLocation);
        // Each reinforcement subtracts a fixed amount from the rate, and the result is floored at
        // zero. For example, professional 0.3 with two reinforcements at 0.05 gives 0.2, and
        // mythical 1.0 with 30 reinforcements gives max(0, 1.0 − 1.5) = 0.
        if (reinforcementCount > 0) {
            double resistanceIncrease = plugin.getConfig().getDouble("reinforcement.resistance_increase", 0.05);
            double totalResistance = reinforcementCount * resistanceIncrease;
            successRate = Math.max(0.0, successRate - totalResistance);
        }
        
        // Attempts are recorded only on reinforced chests, and before the roll, so successful
        // attempts count toward degradation as well as failed ones.
        if (reinforcementCount > 0) {
            plugin.getDatabaseManager().recordLockpickAttempt(chestLocation);
            
            int attemptsPerDegradation = plugin.getConfig().getInt("reinforcement.attempts_per_degradation", 5);
            // A threshold of zero or below turns degradation off. Otherwise degradation runs on
            // every attempt where the stored count is at or above the threshold; with the default
            // of 5, that first happens on the fifth recorded attempt.
            if (attemptsPerDegradation > 0) {
                int currentAttempts = plugin.getDatabaseManager().getChestLockpickAttempts(chestLocation);
                
                if (currentAttempts >= attemptsPerDegradation) {
                    plugin.getDatabaseManager().degradeReinforcement(chestLocation);
                    
                    String ownerName = plugin.getChestOwner(chestLocation);
                    // The degradation alert goes to the owner if they are online, and unlike the
                    // success and failure alerts below, it does not check the owner's alert
                    // toggle.
                    Player owner = Bukkit.getPlayerExact(ownerName);
                    if (owner != null) {
                        String degradationAlert = plugin.getMessageManager().getRawMessage("reinforcement.degradation_alert", "<yellow><bold>ALERT! <yellow>Your chest reinforcement at {location} has degraded from lockpicking attempts!");
                        owner.sendMessage(miniMessage.deserialize(degradationAlert
                            .replace("{location}", formatLocation(chestLocation))));
                    }
                }
            }
        }
        
        Random random = new Random();
        // nextDouble returns a value in [0, 1), so a rate of 1.0 always succeeds and a rate of 0
        // never does. A new Random is created for each attempt.
        if (random.nextDouble() < successRate) {
            String tierDisplayName = getTierDisplayName(tier);
            String successMessage = plugin.getMessageManager().getRawMessage("lockpicking.success", "<green><bold>SUCCESS! <green>You successfully picked the lock with your {tier}!");
            player.sendMessage(miniMessage.deserialize(successMessage.replace("{tier}", tierDisplayName)));
            
            int durationSeconds = plugin.getConfig().getInt("lockpicking.temporary_access_seconds", 60);
            // Converts seconds to minutes with two decimals, rounding half up, and drops trailing
            // zeros. For example, 60 gives "1", 90 gives "1.5", 45 gives "0.75", and 100 gives
            // "1.67".
            String durationMinutes = BigDecimal.valueOf(durationSeconds).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            String tempAccessMsg = plugin.getMessageManager().getRawMessage("lockpicking.success_temporary_access", "<green>You now have temporary access to this chest for {duration} minutes!");
            tempAccessMsg = tempAccessMsg.replace("{duration}", durationMinutes);
            player.sendMessage(miniMessage.deserialize(tempAccessMsg));
            
            String ownerName = plugin.getChestOwner(chestLocation);
            Player owner = Bukkit.getPlayerExact(ownerName);
            // The owner is warned only when online under the exact stored name and when their
            // lockpick alerts are switched on.
            if (owner != null && plugin.areLockpickAlertsEnabled(ownerName)) {
                String ownerWarning = plugin.getMessageManager().getRawMessage("lockpicking.owner_warning", "<red><bold>WARNING! <red>Your chest at {location} was lockpicked by {player}!");
                ownerWarning = ownerWarning.replace("{location}", formatLocation(chestLocation));
                ownerWarning = ownerWarning.replace("{player}", player.getName());
                owner.sendMessage(miniMessage.deserialize(ownerWarning));
            }
            
            // Access is granted after the messages have been sent, for the configured number of
            // seconds, keyed by the picker's UUID.
            plugin.addTemporaryAccess(chestLocation, player.getUniqueId(), durationSeconds);
            
            // When the container has a double-chest partner, that half gets the same access.
            // Checking first avoids adding a second entry for a half the picker can already open.
            Location doubleChestLocation = plugin.findDoubleChestPartner(chestLocation);
            if (doubleChestLocation != null && !plugin.hasTemporaryAccess(doubleChestLocation, player.getUniqueId())) {
                plugin.addTemporaryAccess(doubleChestLocation, player.getUniqueId(), durationSeconds);
            }
        } else {
            // On failure the lockpick is already gone. The owner alert here is generic and does
            // not name the picker.
            if (plugin.isVillagerNoSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
            
            String tierDisplayName = getTierDisplayName(tier);
            String failedMessage = plugin.getMessageManager().getRawMessage("lockpicking.failed", "<red><bold>FAILED! <red>Your {tier} broke and the lock remains secure.");
            player.sendMessage(miniMessage.deserialize(failedMessage.replace("{tier}", tierDisplayName)));
            
            String ownerName = plugin.getChestOwner(chestLocation);
            Player owner = Bukkit.getPlayerExact(ownerName);
            if (owner != null && plugin.areLockpickAlertsEnabled(ownerName)) {
                String ownerAlert = plugin.getMessageManager().getRawMessage("lockpicking.owner_alert", "<yellow><bold>ALERT! <yellow>Someone attempted to lockpick your chest at {location}!");
                owner.sendMessage(miniMessage.deserialize(ownerAlert
                    .replace("{location}", formatLocation(chestLocation))));
            }
        }
        
        return true;
    }

    /** Uses up one lockpick of the tier from the player's inventory; false when they hold none. */
    private boolean consumeLockpick(Player player, String tier) {
        ItemTemplateManager templates = plugin.getItemTemplateManager();
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && templates != null && tier.equals(templates.getLockpickTierKey(contents[i]))) {
                contents[i].setAmount(contents[i].getAmount() - 1);
                player.getInventory().setItem(i, contents[i].getAmount() > 0 ? contents[i] : null);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads each tier's base success chance from config and falls back to the built-in default
     * when a key is missing. Because callers validate the tier first, the final default of 0.05
     * applies only to strings outside the five known tiers.
     */
    private double getLockpickSuccessRate(String tier) {
        switch (tier.toLowerCase()) {
            case "weak":
                return plugin.getConfig().getDouble("lockpicking.success_rates.weak", 0.005);
            case "medium":
                return plugin.getConfig().getDouble("lockpicking.success_rates.medium", 0.05);
            case "advanced":
                return plugin.getConfig().getDouble("lockpicking.success_rates.advanced", 0.1);
            case "professional":
                return plugin.getConfig().getDouble("lockpicking.success_rates.professional", 0.3);
            case "mythical":
                return plugin.getConfig().getDouble("lockpicking.success_rates.mythical", 1.0);
            default:
                return 0.05;
        }
    }

    /**
     * MiniMessage-coloured names that are put into the success and failure messages. The colours
     * match those on the fallback lockpick items.
     */
    private String getTierDisplayName(String tier) {
        switch (tier.toLowerCase()) {
            case "weak":
                return "<gray>Weak Lockpick";
            case "medium":
                return "<yellow>Medium Lockpick";
            case "advanced":
                return "<aqua>Advanced Lockpick";
            case "professional":
                return "<light_purple>Professional Lockpick";
            case "mythical":
                return "<dark_purple>Mythical Lockpick";
            default:
                return "Lockpick";
        }
    }

    /**
     * Gives lockpick or reinforcement items to the sender or to an online player. The second and
     * third arguments are read loosely: a number in slot two means a weak quantity, and a word
     * means a tier. Quantity, tier and the permission to give to others are all checked before any
     * item is built.
     */
    private boolean handleLockpickGet(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (!plugin.isLockpickingEnabled()) {
            sender.sendMessage(miniMessage.deserialize("<red>The lockpicking feature is currently disabled."));
            return true;
        }

        Player player = (Player) sender;
        
        // Default when no arguments follow: one weak lockpick for the sender. When a second
        // argument exists, both branches below overwrite this tier.
        String tier = args.length > 1 ? args[1].toLowerCase() : "weak";
        int quantity = 1;
        String targetPlayerName = null;
        
        // Parsing rules, for example: "5 name" gives 5 weak to name; "medium" gives 1 medium to
        // self; "medium 10" gives 10 medium; "medium 10 name" gives 10 medium to name; "medium
        // name" gives 1 medium to name, because the failed number parse makes slot three the
        // target.
        if (args.length > 1) {
            try {
                quantity = Integer.parseInt(args[1]);
                tier = "weak";
                if (args.length > 2) {
                    targetPlayerName = args[2];
                }
            } catch (NumberFormatException e) {
                tier = args[1].toLowerCase();
                if (args.length > 2) {
                    try {
                        quantity = Integer.parseInt(args[2]);
                        if (args.length > 3) {
                            targetPlayerName = args[3];
                        }
                    } catch (NumberFormatException e2) {
                        targetPlayerName = args[2];
                    }
                }
            }
        }

        // Refuses zero, negatives and anything above 64, one full stack, before the tier is even
        // validated.
        if (quantity <= 0 || quantity > 64) {
            player.sendMessage(miniMessage.deserialize("<red>Quantity must be between 1 and 64."));
            return true;
        }

        // Unlike /chest lockpick, this list accepts "reinforcement", so the same command also
        // hands out reinforcement items.
        List<String> validTiers = Arrays.asList("weak", "medium", "advanced", "professional", "mythical", "reinforcement");
        if (!validTiers.contains(tier)) {
            String invalidTierMsg = plugin.getMessageManager().getRawMessage("lockpick_items.invalid_tier", "<red>Invalid tier. Valid tiers: <yellow>{tiers}");
            player.sendMessage(miniMessage.deserialize(invalidTierMsg.replace("{tiers}", String.join(", ", validTiers))));
            return true;
        }

        // The item is built at size one and then resized, so its display data comes from the shop
        // template or the fallback builder, whichever produced it.
        ItemStack lockpick = createLockpickItem(tier);
        lockpick.setAmount(quantity);

        Player targetPlayer = player;
        if (targetPlayerName != null) {
            // talrorix.lockpickget.other is checked only once a target name has been parsed, so
            // giving to oneself needs no extra node.
            if (!player.hasPermission("talrorix.lockpickget.other")) {
                player.sendMessage(miniMessage.deserialize("<red>You don't have permission to give lockpicks to other players."));
                return true;
            }
            
            // Only an exact online name is accepted. Offline players cannot be given items.
            targetPlayer = plugin.getServer().getPlayerExact(targetPlayerName);
            if (targetPlayer == null) {
                player.sendMessage(miniMessage.deserialize("<red>Player <yellow>" + targetPlayerName + "<red> is not online."));
                return true;
            }
        }

        // addItem returns the stacks that did not fit. Subtracting them makes the reported
        // quantity what actually landed in the inventory; for example, 10 requested with room for
        // 4 reports 4.
        for (ItemStack leftover : targetPlayer.getInventory().addItem(lockpick).values()) {
            quantity -= leftover.getAmount();
        }
        
        // Capitalises only the first letter for the message, so "professional" becomes
        // "Professional". Colours from getTierDisplayName are not used here.
        String tierDisplay = tier.substring(0, 1).toUpperCase() + tier.substring(1);
        
        // When giving to oneself, one "received" message is sent. When giving to someone else, the
        // giver and the receiver each get their own message naming the other.
        if (targetPlayer.equals(player)) {
            String receivedMsg = plugin.getMessageManager().getRawMessage("lockpick_items.received", "<green>You received <yellow>{quantity}x {tier} Lockpick<green>!");
            player.sendMessage(miniMessage.deserialize(receivedMsg
                .replace("{quantity}", String.valueOf(quantity))
                .replace("{tier}", tierDisplay)));
        } else {
            String givenMsg = plugin.getMessageManager().getRawMessage("lockpick_items.given_to_other", "<green>You gave <yellow>{quantity}x {tier} Lockpick<green> to <yellow>{player}<green>!");
            player.sendMessage(miniMessage.deserialize(givenMsg
                .replace("{quantity}", String.valueOf(quantity))
                .replace("{tier}", tierDisplay)
                .replace("{player}", targetPlayer.getName())));
            
            String receivedMsg = plugin.getMessageManager().getRawMessage("lockpick_items.received_from_other", "<green>You received <yellow>{quantity}x {tier} Lockpick<green> from <yellow>{player}<green>!");
            targetPlayer.sendMessage(miniMessage.deserialize(receivedMsg
                .replace("{quantity}", String.valueOf(quantity))
                .replace("{tier}", tierDisplay)
                .replace("{player}", player.getName())));
        }
        
        return true;
    }

    /**
     * Player-only wrapper. The target location, which may be null, goes straight to
     * performChestInspect, which decides what to show and to whom.
     */
    private boolean handleInspect(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        Location chestLocation = getTargetContainerLocation(player);
        
        plugin.performChestInspect(player, chestLocation);
        return true;
    }

    /**
     * With no second argument it shows the general list. Otherwise it prints fixed, hard-coded
     * detail lines for the named subcommand. An unknown name prints nothing and still returns
     * true.
     */
    private boolean handleHelp(CommandSender sender, String[] args) {
        if (args.length == 1) {
            sendHelpMessage(sender);
            return true;
        }

        String subcommand = args[1].toLowerCase();
        switch (subcommand) {
            case "lock":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest lock Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest lock"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Locks a chest you're looking at"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at an unlocked chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>You cannot lock chests in other players' claims"));
                break;
            case "unlock":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest unlock Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest unlock"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Unlocks a locked chest you own"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest you own, or have admin permission to unlock others' chests"));
                break;
            case "trust":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest trust Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest trust <player>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Gives a player access to your locked chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest you own"));
                break;
            case "untrust":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest untrust Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest untrust <player|all>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Removes a player's access to your locked chest, or use 'all' to remove everyone from all your chests"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>For single player: You must be looking at a locked chest you own. For 'all': No targeting required"));
                break;
            case "trustall":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest trustall Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest trustall <player> [radius]"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Trusts a player on your locked chests. Without radius: all your chests. With radius: only chests within that many blocks of you (same world)."));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>Target player must have played on the server before. Radius, if given, must be 1\u2013100."));
                break;
            case "untrustall":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest untrustall Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest untrustall <player> [radius]"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Removes trust for a player on your locked chests. Without radius: all your chests. With radius: only chests within that many blocks of you (same world)."));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>Target player must have played on the server before. Radius, if given, must be 1\u2013100."));
                break;
            case "trustgroup":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest trustgroup Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest trustgroup <group>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Trusts all players in a LuckPerms group on your locked chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest you own, LuckPerms must be installed"));
                break;
            case "trustgroupall":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest trustgroupall Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest trustgroupall <group>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Trusts all players in a LuckPerms group on ALL of your locked chests (excluding admin locks)"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>LuckPerms must be installed"));
                break;
            case "untrustgroup":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest untrustgroup Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest untrustgroup <group>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Removes trust for all players in a LuckPerms group on your locked chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest you own, LuckPerms must be installed"));
                break;
            case "untrustgroupall":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest untrustgroupall Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest untrustgroupall <group>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Removes trust for all players in a LuckPerms group on ALL of your locked chests"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>LuckPerms must be installed"));
                break;
            case "cleartrusts":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest cleartrusts Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest cleartrusts"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Removes all player trusts from the chest you're looking at"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest you own, or have bypass permission"));
                break;
            case "cleartrustsgroups":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest cleartrustsgroups Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest cleartrustsgroups"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Removes all group trusts from the chest you're looking at"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest you own, or have bypass permission. LuckPerms must be installed"));
                break;
            case "cleartrustsboth":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest cleartrustsboth Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest cleartrustsboth"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Removes all player and group trusts from the chest you're looking at"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest you own, or have bypass permission"));
                break;
            case "delete":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest delete Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest delete"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Completely deletes a chest and removes all data from the database"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a chest you own (locked or unlocked), or have admin permission to delete any chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>This action cannot be undone! All locks, trust, and reinforcement data will be permanently removed."));
                break;
            case "lockpick":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest lockpick Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest lockpick"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Attempts to lockpick a locked chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a locked chest and have a lockpick item"));
                break;
            case "lockpickget":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest lockpickget Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest lockpickget [tier] [quantity] [player]"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Gives you a lockpick item of the specified tier (and quantity) to a player"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>None"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>Available tiers: weak, medium, advanced, professional, mythical"));
                break;
            case "inspect":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest inspect Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest inspect"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Shows detailed information about a chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>You must be looking at a chest you own, are trusted on, or have admin permission to inspect any chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>Shows owner, trusted players, and reinforcement status"));
                break;
            case "shop":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest shop Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest shop"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Opens the lockpick shop GUI"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>None"));
                break;
            case "reload":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest reload Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest reload"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Reloads plugin configuration"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>None"));
                break;
            case "cleanup":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest cleanup Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest cleanup"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Manually removes expired chest locks"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>Admin permission required"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>This command is also run automatically every 24 hours"));
                break;
            case "adminlock":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest adminlock Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest adminlock"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Creates an unpickable admin lock on a chest"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>Admin permission required (talrorix.adminlock)"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>Admin locks are permanent and cannot be lockpicked"));
                break;
            case "olock":
            // "ownerlock" is accepted as a help topic alias even though it is not a runnable
            // subcommand.
            case "ownerlock":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest olock (Owner Lock) Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest olock"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Creates an owner lock; only you and trusted players can access. Bypass and adminlock do NOT grant access."));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>talrorix.ownerlock permission, looking at an unlocked lockable container"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>Owner locks are unpickable, never expire, and only the owner or bypass can break them."));
                break;
            case "alerts":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest alerts Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest alerts"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Toggles lockpick alerts for your owned chests"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>talrorix.use permission required"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>When disabled, you won't receive alerts for lockpick attempts or successes on your chests"));
                break;
            case "update":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest update Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest update"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Manually checks for plugin updates"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>talrorix.update permission required"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>This command checks the SpigotMC API for the latest version"));
                break;
            case "itemset":
                sender.sendMessage(miniMessage.deserialize("<gold><bold>=== /chest itemset Help ==="));
                sender.sendMessage(miniMessage.deserialize("<yellow>Usage: <white>/chest itemset <weak|medium|advanced|professional|mythical|reinforcement|locktool>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>       <white>/chest itemset clear <same>"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Description: <white>Saves the item in your main hand as the shop/lockpick template for that tier (full stack data + internal tags)."));
                sender.sendMessage(miniMessage.deserialize("<yellow>Requirements: <white>talrorix.itemset, non-empty main hand"));
                sender.sendMessage(miniMessage.deserialize("<yellow>Note: <white>Templates are stored in plugins/Talrorix/item_templates.yml and reload with <white>/chest reload"));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The shop is gated on the lockpicking flag, so turning lockpicking off also hides the shop.
     * Its player-only reply is hard-coded rather than taken from the message manager.
     */
    private boolean handleShop(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(miniMessage.deserialize("<red>This command can only be used by players."));
            return true;
        }

        if (!plugin.isLockpickingEnabled()) {
            sender.sendMessage(miniMessage.deserialize("<red>The chest shop feature is currently disabled."));
            return true;
        }

        Player player = (Player) sender;
        plugin.getShopGUI().openShop(player);
        return true;
    }

    /**
     * Relies on the talrorix.reload check done in onCommand. Success is always reported after
     * reloadAllConfigs returns.
     */
    private boolean handleReload(CommandSender sender) {
        plugin.reloadAllConfigs();
        sender.sendMessage(miniMessage.deserialize("<green>Configuration reloaded successfully!"));
        return true;
    }

    /**
     * Requires talrorix.admin in addition to the talrorix.cleanup node already checked by the
     * dispatch.
     */
    private boolean handleCleanup(CommandSender sender) {
        if (!sender.hasPermission("talrorix.admin")) {
            sender.sendMessage(miniMessage.deserialize("<red>You don't have permission to use this command."));
            return true;
        }
        
        // The report compares the temporary-access count before and after removeExpiredLocks. For
        // example, 12 before and 9 after reports 3 cleaned. If the count did not fall, "no expired
        // entries" is shown.
        int beforeCount = plugin.getTemporaryAccessCount();
        plugin.removeExpiredLocks();
        
        sender.sendMessage(miniMessage.deserialize("<green>=== Cleanup Report ==="));
        sender.sendMessage(miniMessage.deserialize("<yellow>Temporary access entries before cleanup: <white>" + beforeCount));
        
        int afterCount = plugin.getTemporaryAccessCount();
        sender.sendMessage(miniMessage.deserialize("<yellow>Temporary access entries after cleanup: <white>" + afterCount));
        
        if (beforeCount > afterCount) {
            sender.sendMessage(miniMessage.deserialize("<green>Cleaned up " + (beforeCount - afterCount) + " expired entries!"));
        } else {
            sender.sendMessage(miniMessage.deserialize("<blue>No expired entries found."));
        }
        
        sender.sendMessage(miniMessage.deserialize("<green>Cleanup completed!"));
        return true;
    }

    /**
     * Deletes all stored data for the targeted container. It checks hasChestMetadata rather than
     * isChestLocked, so a container that has records but no lock can still be deleted.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        
        // This node is checked here because delete is not in PERMISSION_COMMANDS.
        if (!player.hasPermission("talrorix.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        Location chestLocation = getTargetContainerLocation(player);
        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (!plugin.hasChestMetadata(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.chest_not_locked"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        // Owner locks can be deleted only by their exact-name owner, and bypass does not help.
        // Every other kind of lock allows the owner or anyone who can bypass.
        if (plugin.getDatabaseManager().isOwnerLock(chestLocation)) {
            if (!player.getName().equals(ownerName)) {
                player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.owner_lock_delete_denied"));
                return true;
            }
        } else if (!player.getName().equals(ownerName) && !plugin.canBypass(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.cannot_delete_others"));
            return true;
        }

        plugin.deleteChest(chestLocation);
        player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.delete_success"));
        return true;
    }

    /**
     * Removes every trusted player name from the targeted locked container, after the usual lock
     * and ownership checks. The reported count includes only removals that returned true.
     */
    private boolean handleClearTrusts(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        Location chestLocation = getTargetContainerLocation(player);

        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.must_look_at_locked_chest"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        boolean hasBypassPermission = plugin.canBypass(player);
        if (!player.getName().equals(ownerName) && !hasBypassPermission) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.cannot_trust_own_chest"));
            return true;
        }

        // The trusted list is fetched once, before the loop, and each name in it is then removed,
        // so the loop works from that snapshot.
        List<String> trustedPlayers = plugin.getTrustedPlayers(chestLocation);
        if (trustedPlayers.isEmpty()) {
            String noTrustedPlayers = plugin.getMessageManager().getRawMessage("trust_system.cleartrusts_no_players", "<yellow>No players are trusted on this chest.");
            player.sendMessage(miniMessage.deserialize(noTrustedPlayers));
            return true;
        }

        int count = 0;
        for (String trustedPlayer : trustedPlayers) {
            if (plugin.removeTrustedPlayer(chestLocation, trustedPlayer)) {
                count++;
            }
        }

        String successMsg = plugin.getMessageManager().getRawMessage("trust_system.cleartrusts_success", "<green>Successfully removed trust for <yellow>{count}<green> player(s) on this chest!");
        player.sendMessage(miniMessage.deserialize(successMsg.replace("{count}", String.valueOf(count))));
        return true;
    }

    /**
     * Like cleartrusts but for groups. It needs the LuckPerms integration before any targeting
     * happens and counts only successful group removals.
     */
    private boolean handleClearTrustsGroups(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        if (plugin.getLuckPermsIntegration() == null || !plugin.getLuckPermsIntegration().isAvailable()) {
            String noLuckPerms = plugin.getMessageManager().getRawMessage("trust_system.luckperms_not_available", "<red>LuckPerms is not installed or not enabled.");
            sender.sendMessage(miniMessage.deserialize(noLuckPerms));
            return true;
        }

        Player player = (Player) sender;
        Location chestLocation = getTargetContainerLocation(player);

        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.must_look_at_locked_chest"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        boolean hasBypassPermission = plugin.canBypass(player);
        if (!player.getName().equals(ownerName) && !hasBypassPermission) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.cannot_trust_own_chest"));
            return true;
        }

        List<String> trustedGroups = plugin.getTrustedGroups(chestLocation);
        if (trustedGroups.isEmpty()) {
            String noTrustedGroups = plugin.getMessageManager().getRawMessage("trust_system.cleartrustsgroups_no_groups", "<yellow>No groups are trusted on this chest.");
            player.sendMessage(miniMessage.deserialize(noTrustedGroups));
            return true;
        }

        int count = 0;
        for (String groupName : trustedGroups) {
            if (plugin.removeTrustedGroup(chestLocation, groupName)) {
                count++;
            }
        }

        String successMsg = plugin.getMessageManager().getRawMessage("trust_system.cleartrustsgroups_success", "<green>Successfully removed trust for <yellow>{count}<green> group(s) on this chest!");
        player.sendMessage(miniMessage.deserialize(successMsg.replace("{count}", String.valueOf(count))));
        return true;
    }

    /**
     * Clears players and groups in one pass. Players are always cleared. Groups are cleared only
     * while LuckPerms is available, and otherwise their count stays 0 without any error.
     */
    private boolean handleClearTrustsBoth(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        Location chestLocation = getTargetContainerLocation(player);

        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (!plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.must_look_at_locked_chest"));
            return true;
        }

        String ownerName = plugin.getChestOwner(chestLocation);
        boolean hasBypassPermission = plugin.canBypass(player);
        if (!player.getName().equals(ownerName) && !hasBypassPermission) {
            player.sendMessage(plugin.getMessageManager().getMessage("trust_system.cannot_trust_own_chest"));
            return true;
        }

        List<String> trustedPlayers = plugin.getTrustedPlayers(chestLocation);
        int playerCount = 0;
        for (String trustedPlayer : trustedPlayers) {
            if (plugin.removeTrustedPlayer(chestLocation, trustedPlayer)) {
                playerCount++;
            }
        }

        int groupCount = 0;
        if (plugin.getLuckPermsIntegration() != null && plugin.getLuckPermsIntegration().isAvailable()) {
            List<String> trustedGroups = plugin.getTrustedGroups(chestLocation);
            for (String groupName : trustedGroups) {
                if (plugin.removeTrustedGroup(chestLocation, groupName)) {
                    groupCount++;
                }
            }
        }

        // The "none" message is chosen only when neither kind was removed, so clearing any single
        // entry leads to the success message.
        if (playerCount == 0 && groupCount == 0) {
            String noTrusts = plugin.getMessageManager().getRawMessage("trust_system.cleartrustsboth_none", "<yellow>No players or groups are trusted on this chest.");
            player.sendMessage(miniMessage.deserialize(noTrusts));
            return true;
        }

        String successMsg = plugin.getMessageManager().getRawMessage("trust_system.cleartrustsboth_success", "<green>Successfully removed trust for <yellow>{players}<green> player(s) and <yellow>{groups}<green> group(s) on this chest!");
        player.sendMessage(miniMessage.deserialize(successMsg
            .replace("{players}", String.valueOf(playerCount))
            .replace("{groups}", String.valueOf(groupCount))));
        return true;
    }

    /**
     * Sends the general help one configured line at a time. The itemset line appears only for
     * holders of talrorix.itemset, and the alerts line only while that feature is on. The update
     * line is a fixed string rather than a message key, and other admin lines are shown to
     * everyone.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("help.header"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.lock"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.unlock"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.trust"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.untrust"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.trustall"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.untrustall"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.trustgroup"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.trustgroupall"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.untrustgroup"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.untrustgroupall"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.cleartrusts"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.cleartrustsgroups"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.cleartrustsboth"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.delete"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.lockpick"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.lockpickget"));
        if (sender.hasPermission("talrorix.itemset")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("help.itemset"));
        }
        sender.sendMessage(plugin.getMessageManager().getMessage("help.inspect"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.shop"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.reload"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.cleanup"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.adminlock"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.olock"));
        if (plugin.isLockpickAlertsFeatureEnabled()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("help.alerts"));
        }
        sender.sendMessage(plugin.getMessageManager().getMessage("help.autolock"));
        sender.sendMessage(miniMessage.deserialize("<yellow>/chest update <white>- Manually check for updates"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.help"));
        sender.sendMessage(plugin.getMessageManager().getMessage("help.note"));
    }

    /**
     * Suggests completions by argument position. The first argument gets subcommands filtered by
     * prefix and permission. The second argument gets names, groups, tiers or help topics
     * depending on the subcommand. lockpickget is handled in the second-argument branch for every
     * argument count, and a few other subcommands get third-argument suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (String subcommand : SUBCOMMANDS) {
                if (subcommand.startsWith(partial)) {
                    // Gated subcommands appear only for senders holding their node, so completion
                    // matches what onCommand would allow.
                    if (PERMISSION_COMMANDS.contains(subcommand)) {
                        if (sender.hasPermission(permissionForSubcommand(subcommand))) completions.add(subcommand);
                    } else {
                        completions.add(subcommand);
                    }
                }
            }
            // alerts is already in SUBCOMMANDS with no permission gate, so the loop above adds it
            // whenever the prefix matches. The contains check stops this from adding a second
            // copy.
            if (plugin.isLockpickAlertsFeatureEnabled() && "alerts".startsWith(partial) && !completions.contains("alerts")) {
                completions.add("alerts");
            }
        } else if (args.length == 2 || args[0].equalsIgnoreCase("lockpickget")) {
            String subcommand = args[0].toLowerCase();
            String partial = args[1].toLowerCase();

            // Help topics are all subcommands, with no permission filtering. alerts is likewise
            // never removed here.
            if (subcommand.equals("help")) {
                for (String cmd : SUBCOMMANDS) {
                    if (cmd.startsWith(partial)) {
                        completions.add(cmd);
                    }
                }
                if (plugin.isLockpickAlertsFeatureEnabled() && "alerts".startsWith(partial) && !completions.contains("alerts")) {
                    completions.add("alerts");
                }
            } else if (GROUP_TARGET_COMMANDS.contains(subcommand)) {
                // Group names are matched by prefix ignoring case. When LuckPerms is unavailable,
                // nothing is returned for group commands.
                if (plugin.getLuckPermsIntegration() != null && plugin.getLuckPermsIntegration().isAvailable()) {
                    List<String> groups = plugin.getLuckPermsIntegration().getAllGroups();
                    return StringUtil.copyPartialMatches(partial, groups, new ArrayList<>());
                }
            } else if (PLAYER_TARGET_COMMANDS.contains(subcommand)) {
                // For trust, online names come first, then cached offline names not already
                // listed. Matching ignores case, but the names keep their stored spelling.
                if (subcommand.equals("trust")) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.getName().toLowerCase().startsWith(partial)) {
                            completions.add(player.getName());
                        }
                    }
                    // Offline names come from the periodically refreshed cache
                    synchronized (cachedOfflinePlayerNames) {
                        for (String name : cachedOfflinePlayerNames) {
                            if (name != null && name.toLowerCase().startsWith(partial) && !completions.contains(name)) {
                                completions.add(name);
                            }
                        }
                    }
                } else if (subcommand.equals("trustall") || subcommand.equals("untrustall")) {
                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                        if (onlinePlayer.getName().toLowerCase().startsWith(partial)) {
                            completions.add(onlinePlayer.getName());
                        }
                    }
                    // Offline names come from the periodically refreshed cache
                    synchronized (cachedOfflinePlayerNames) {
                        for (String name : cachedOfflinePlayerNames) {
                            if (name != null && name.toLowerCase().startsWith(partial) && !completions.contains(name)) {
                                completions.add(name);
                            }
                        }
                    }
                } else if (subcommand.equals("untrust")) {
                    // For untrust, the keyword "all" is offered first, ahead of player names, when
                    // the typed prefix matches it.
                    if ("all".startsWith(partial)) {
                        completions.add("all");
                    }
                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                        if (onlinePlayer.getName().toLowerCase().startsWith(partial)) {
                            completions.add(onlinePlayer.getName());
                        }
                    }
                    // Offline names come from the periodically refreshed cache
                    synchronized (cachedOfflinePlayerNames) {
                        for (String name : cachedOfflinePlayerNames) {
                            if (name != null && name.toLowerCase().startsWith(partial) && !completions.contains(name)) {
                                completions.add(name);
                            }
                        }
                    }
                }
            } else if (subcommand.equals("lockpick")) {
                if (args.length == 2) {
                    String[] tiers = {"weak", "medium", "advanced", "professional", "mythical"};
                    for (String tier : tiers) {
                        if (tier.startsWith(partial)) {
                            completions.add(tier);
                        }
                    }
                }
            } else if (subcommand.equals("lockpickget")) {
                if (args.length == 2) {
                    String secondPartial = args[1].toLowerCase();
                    // When the second argument is all digits, the only suggestion is "weak", the
                    // tier handleLockpickGet assumes when a number comes first.
                    if (secondPartial.matches("\\d+")) {
                        List<String> tiers = Arrays.asList("weak", "medium", "advanced", "professional", "mythical", "reinforcement");
                        return tiers.stream()
                            .filter(tier -> tier.startsWith("weak"))
                            .collect(Collectors.toList());
                    } else {
                        List<String> tiers = Arrays.asList("weak", "medium", "advanced", "professional", "mythical", "reinforcement");
                        return tiers.stream()
                            .filter(tier -> tier.startsWith(secondPartial))
                            .collect(Collectors.toList());
                    }
                } else if (args.length == 3) {
                    String thirdPartial = args[2].toLowerCase();
                    String secondArg = args[1].toLowerCase();
                    
                    // After a valid tier, digits in slot three are read as a quantity, so no names
                    // are offered. A word in slot three is offered online names, but only to
                    // senders who may give to others.
                    if (Arrays.asList("weak", "medium", "advanced", "professional", "mythical", "reinforcement").contains(secondArg)) {
                        if (thirdPartial.matches("\\d+")) {
                            if (sender.hasPermission("talrorix.lockpickget.other")) {
                                return new ArrayList<>();
                            }
                        } else {
                            if (sender.hasPermission("talrorix.lockpickget.other")) {
                                List<String> players = new ArrayList<>();
                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    if (player.getName().toLowerCase().startsWith(thirdPartial)) {
                                        players.add(player.getName());
                                    }
                                }
                                return players;
                            }
                        }
                    } else {
                        // When slot two is not a tier, for example a quantity, slot three is the
                        // target player, so matching online names are offered to permitted
                        // senders.
                        if (sender.hasPermission("talrorix.lockpickget.other")) {
                            List<String> players = new ArrayList<>();
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                if (player.getName().toLowerCase().startsWith(thirdPartial)) {
                                    players.add(player.getName());
                                }
                            }
                            return players;
                        }
                    }
                } else if (args.length == 4) {
                    // The fourth argument is always the target player after "tier quantity".
                    if (sender.hasPermission("talrorix.lockpickget.other")) {
                        String fourthPartial = args[3].toLowerCase();
                        List<String> players = new ArrayList<>();
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (player.getName().toLowerCase().startsWith(fourthPartial)) {
                                players.add(player.getName());
                            }
                        }
                        return players;
                    }
                }
            } else if (subcommand.equals("itemset") && sender.hasPermission("talrorix.itemset")) {
                List<String> tierOpts = Arrays.asList("weak", "medium", "advanced", "professional", "mythical", "reinforcement", "locktool");
                if ("clear".startsWith(partial)) {
                    completions.add("clear");
                }
                for (String tier : tierOpts) {
                    if (tier.startsWith(partial)) {
                        completions.add(tier);
                    }
                }
            }
        } else if (args.length == 3) {
            String subcommand = args[0].toLowerCase();
            String partial = args[2].toLowerCase();
            // Handles the second form of itemset, "itemset clear <tier>", offering the same seven
            // keys as the first form.
            if (subcommand.equals("itemset") && args[1].equalsIgnoreCase("clear") && sender.hasPermission("talrorix.itemset")) {
                List<String> tierOpts = Arrays.asList("weak", "medium", "advanced", "professional", "mythical", "reinforcement", "locktool");
                for (String tier : tierOpts) {
                    if (tier.startsWith(partial)) {
                        completions.add(tier);
                    }
                }
                return completions;
            }
            // Suggests common radius values by prefix; for example, typing "1" offers 10 and 100.
            if (subcommand.equals("trustall") || subcommand.equals("untrustall")) {
                for (String r : Arrays.asList("10", "20", "50", "100")) {
                    if (r.startsWith(partial) || partial.isEmpty()) {
                        completions.add(r);
                    }
                }
            }
        }

        return completions;
    }

    /**
     * Gets the block the player is targeting, using a ray trace first and the legacy
     * target-block lookup as a fallback, ignoring any throwable from the latter.
     */
    private Block getTargetBlock(Player player) {
        // Traces up to 8 blocks along the player's view and ignores fluids, so looking through
        // water still hits the container behind it.
        RayTraceResult rayTrace = player.rayTraceBlocks(8.0, FluidCollisionMode.NEVER);
        if (rayTrace != null) {
            Block hit = rayTrace.getHitBlock();
            if (hit != null) {
                return hit;
            }
        }
        try {
            // Fallback for when the ray trace hits nothing. A null transparency set means only air
            // is looked through, and the result must be an actual block type.
            Block legacy = player.getTargetBlock(null, 8);
            return (legacy != null && legacy.getType().isBlock()) ? legacy : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the canonical container location when the player is looking at a lockable container,
     * or {@code null} otherwise.
     */
    private Location getTargetContainerLocation(Player player) {
        Block block = getTargetBlock(player);
        // Any block that the plugin does not treat as a lockable container counts as "not looking
        // at a container".
        if (block == null || !plugin.isLockableContainer(block.getType())) {
            return null;
        }
        // Every lock, trust and lockpick lookup in this class uses this canonical location rather
        // than the raw block location.
        return plugin.getCanonicalContainerLocation(block.getLocation());
    }

    /**
     * Saves or clears the item template for one tier. "clear <tier>" removes the stored template.
     * A tier on its own copies the main-hand item, through a separate manager call for the lock
     * tool and through a shared call for lockpick and reinforcement tiers.
     */
    private boolean handleItemset(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_usage",
                "<yellow>Usage: <white>/chest itemset <weak|medium|advanced|professional|mythical|reinforcement|locktool><newline><yellow>       <white>/chest itemset clear <same>")));
            return true;
        }
        String arg1 = args[1].toLowerCase();
        ItemTemplateManager mgr = plugin.getItemTemplateManager();
        // Checked before the clear and set branches, so both report the same error when templates
        // are not loaded.
        if (mgr == null) {
            player.sendMessage(miniMessage.deserialize("<red>Item templates are not available."));
            return true;
        }
        if ("clear".equals(arg1)) {
            if (args.length < 3) {
                player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_clear_usage",
                    "<yellow>Usage: <white>/chest itemset clear <weak|medium|advanced|professional|mythical|reinforcement|locktool>")));
                return true;
            }
            String tierArg = args[2].toLowerCase();
            // Turns a tier word into its template key. Unknown words give null and are refused.
            // The replies quote the word as typed, not the key.
            String shopKey = ItemTemplateManager.shopKeyFromTierArg(tierArg);
            if (shopKey == null) {
                player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_invalid_tier",
                    "<red>Invalid tier. Use: weak, medium, advanced, professional, mythical, reinforcement, locktool")));
                return true;
            }
            // The boolean from clearTemplate separates "removed a template" from "there was none",
            // and each case gets its own reply.
            if (mgr.clearTemplate(shopKey)) {
                player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_cleared",
                    "<green>Cleared custom template for <yellow>{tier}<green>. Shop will use gui.yml again.").replace("{tier}", tierArg)));
            } else {
                player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_clear_none",
                    "<gray>No custom template was set for <yellow>{tier}<gray>.").replace("{tier}", tierArg)));
            }
            return true;
        }
        String shopKey = ItemTemplateManager.shopKeyFromTierArg(arg1);
        if (shopKey == null) {
            player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_invalid_tier",
                "<red>Invalid tier. Use: weak, medium, advanced, professional, mythical, reinforcement, locktool")));
            return true;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The lock tool is matched by its key, "lock_tool", rather than by the word typed, and it
        // uses a separate save call from the lockpick tiers.
        if ("lock_tool".equals(shopKey)) {
            if (!mgr.setLockToolTemplateFromHand(shopKey, hand)) {
                player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_empty_hand",
                    "<red>Hold an item in your main hand (not air).")));
                return true;
            }
            player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_saved",
                "<green>Saved visuals for <yellow>{tier}<green> from your main hand. Name, lore, and rates still come from gui.yml.").replace("{tier}", arg1)));
            return true;
        }
        // Reinforcement templates are saved with no lockpick tier key, while lockpick tiers pass
        // their word as the key. consumeLockpick later matches items by that key.
        boolean reinforcement = "reinforcement".equals(arg1);
        if (!mgr.setTemplateFromHand(shopKey, reinforcement, reinforcement ? null : arg1, hand)) {
            player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_empty_hand",
                "<red>Hold an item in your main hand (not air).")));
            return true;
        }
        player.sendMessage(miniMessage.deserialize(plugin.getMessageManager().getRawMessage("admin.itemset_saved",
            "<green>Saved visuals for <yellow>{tier}<green> from your main hand. Name, lore, and rates still come from gui.yml.").replace("{tier}", arg1)));
        return true;
    }

    /**
     * Builds the item handed out by lockpickget. The shop's purchase item is preferred when the
     * tier maps to a key and the shop returns one. Otherwise a fallback is built: an iron ingot
     * for reinforcement, a gold nugget for any lockpick tier, with coloured name and lore.
     */
    private ItemStack createLockpickItem(String tier) {
        String shopKey = ItemTemplateManager.shopKeyFromTierArg(tier);
        if (shopKey != null && plugin.getShopGUI() != null) {
            ItemStack fromShop = plugin.getShopGUI().createPurchaseItem(shopKey);
            if (fromShop != null) {
                return fromShop;
            }
        }
        // In this fallback, every lockpick tier shares one material, and only the name, lore and
        // enchant glint tell the tiers apart.
        Material material = tier.equals("reinforcement") ? Material.IRON_INGOT : Material.GOLD_NUGGET;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // When no meta is available, the bare stack is returned with no name or lore.
        if (meta != null) {
            // The switch sets a name for each of the six tiers that lockpickget accepts, so this
            // empty default stays only for other strings.
            String displayName = "";
            List<String> lore = new ArrayList<>();
            
            switch (tier) {
                case "weak":
                    displayName = "<gray><bold>Weak Lockpick";
                    lore.add("<gray>A crude tool for picking locks");
                    // Lore rates read the same config keys and defaults as getLockpickSuccessRate,
                    // so the tooltip matches the base chance before any reinforcement.
                    lore.add("<gray>Success rate: <red>" + formatSuccessRate(plugin.getConfig().getDouble("lockpicking.success_rates.weak", 0.005)));
                    break;
                case "medium":
                    displayName = "<yellow><bold>Medium Lockpick";
                    lore.add("<gray>A basic lockpicking tool");
                    lore.add("<gray>Success rate: <yellow>" + formatSuccessRate(plugin.getConfig().getDouble("lockpicking.success_rates.medium", 0.05)));
                    break;
                case "advanced":
                    displayName = "<aqua><bold>Advanced Lockpick";
                    lore.add("<gray>A well-crafted lockpicking tool");
                    lore.add("<gray>Success rate: <aqua>" + formatSuccessRate(plugin.getConfig().getDouble("lockpicking.success_rates.advanced", 0.1)));
                    break;
                case "professional":
                    displayName = "<light_purple><bold>Professional Lockpick";
                    lore.add("<gray>A high-quality professional tool");
                    lore.add("<gray>Success rate: <light_purple>" + formatSuccessRate(plugin.getConfig().getDouble("lockpicking.success_rates.professional", 0.3)));
                    break;
                case "mythical":
                    displayName = "<dark_purple><bold>Mythical Lockpick";
                    lore.add("<gray>A legendary tool of the gods");
                    lore.add("<gray>Success rate: <dark_purple><bold>" + formatSuccessRate(plugin.getConfig().getDouble("lockpicking.success_rates.mythical", 1.0)));
                    // A hidden enchantment gives the mythical tier a glint without showing an
                    // enchantment line.
                    meta.addEnchant(Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    break;
                case "reinforcement":
                    displayName = "<yellow><bold>Lock Reinforcement";
                    lore.add("<gray>Reinforces a locked chest");
                    lore.add("<gray>Increases lockpicking resistance by <red>" + formatSuccessRate(plugin.getConfig().getDouble("reinforcement.resistance_increase", 0.05)));
                    lore.add("<gray>Makes lockpicks less effective");
                    break;
            }
            
            // Added after the switch, so every tier, reinforcement included, ends with this line.
            lore.add("<gray>Single use only");
            
            meta.displayName(miniMessage.deserialize(displayName));
            // Each lore string is parsed separately, so tags in one line do not spill into the
            // next.
            List<Component> loreComponents = lore.stream().map(miniMessage::deserialize).collect(Collectors.toList());
            meta.lore(loreComponents);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }

    /**
     * Turns a fraction into percentage text. Whole percentages have no decimals, and others show
     * one decimal; for example, 1.0 gives "100%" and 0.005 gives "0.5%".
     */
    private String formatSuccessRate(double successRate) {
        double percentage = successRate * 100;
        if (percentage == (int) percentage) {
            return ((int) percentage) + "%";
        } else {
            return String.format("%.1f%%", percentage);
        }
    }

    /**
     * Shows each coordinate to one decimal with the world name, for owner alerts. The location's
     * world is used directly, so it must be loaded.
     */
    private String formatLocation(Location location) {
        return String.format("World: %s, X: %.1f, Y: %.1f, Z: %.1f", 
            location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * Puts an unpickable admin lock on an unlocked targeted container under the sender's name. It
     * refuses containers that are already locked, so it never converts an existing lock.
     */
    private boolean handleAdminLock(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        
        if (!player.hasPermission("talrorix.adminlock")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        Location chestLocation = getTargetContainerLocation(player);
        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.already_locked"));
            return true;
        }

        // The database call's boolean chooses between the success and failure replies, and nothing
        // else is changed here.
        if (plugin.getDatabaseManager().setAdminLock(chestLocation, player.getName())) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.admin_lock_success"));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.admin_lock_failed"));
        }
        return true;
    }

    /**
     * Same flow as handleAdminLock, but it stores an owner lock. Other handlers skip owner locks
     * in bulk trust changes and limit their deletion to the owner.
     */
    private boolean handleOwnerLock(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("talrorix.ownerlock")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        Location chestLocation = getTargetContainerLocation(player);
        if (chestLocation == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.must_look_at_chest"));
            return true;
        }

        if (plugin.isChestLocked(chestLocation)) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.already_locked"));
            return true;
        }

        if (plugin.getDatabaseManager().setOwnerLock(chestLocation, player.getName())) {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.owner_lock_success"));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("chest_locking.owner_lock_failed"));
        }
        return true;
    }

    /**
     * Toggles bypass mode for a sender holding talrorix.bypass. toggleBypass returns the new
     * state, and that state picks the reply. canBypass, used by the trust and delete handlers, is
     * what the plugin consults afterwards.
     */
    private boolean handleBypass(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        
        if (!player.hasPermission("talrorix.bypass")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        boolean bypassEnabled = plugin.toggleBypass(player);
        
        if (bypassEnabled) {
            String enabledMsg = plugin.getMessageManager().getRawMessage("bypass.enabled", "<green>Bypass enabled. You can now access all chests.");
            player.sendMessage(miniMessage.deserialize(enabledMsg));
        } else {
            String disabledMsg = plugin.getMessageManager().getRawMessage("bypass.disabled", "<red>Bypass disabled. You will now be restricted by chest locks.");
            player.sendMessage(miniMessage.deserialize(disabledMsg));
        }
        
        return true;
    }

    /**
     * Toggles whether the sender is warned about lockpicking on their chests. The setting is keyed
     * by player name, matching the name that attemptLockpickWithTier passes to
     * areLockpickAlertsEnabled.
     */
    private boolean handleAlerts(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        
        if (!player.hasPermission("talrorix.use")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        boolean alertsEnabled = plugin.toggleLockpickAlerts(player.getName());
        
        if (alertsEnabled) {
            player.sendMessage(miniMessage.deserialize("<green>Lockpick alerts are now <yellow>ENABLED<green> for your chests."));
        } else {
            player.sendMessage(miniMessage.deserialize("<yellow>Lockpick alerts are now <red>DISABLED<green> for your chests."));
        }
        
        return true;
    }

    /**
     * Toggles automatic locking of containers this player places. Unlike alerts, the setting is
     * keyed by UUID, and the returned new state picks the reply.
     */
    private boolean handleAutoLock(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }

        Player player = (Player) sender;
        
        if (!player.hasPermission("talrorix.use")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        boolean newState = plugin.togglePlayerAutoLock(player.getUniqueId());
        
        if (newState) {
            String message = plugin.getMessageManager().getRawMessage("chest_locking.autolock_enabled", "<green>Auto-lock is now <yellow>ENABLED<green>. Chests you place will be automatically locked.");
            player.sendMessage(miniMessage.deserialize(message));
        } else {
            String message = plugin.getMessageManager().getRawMessage("chest_locking.autolock_disabled", "<yellow>Auto-lock is now <red>DISABLED<yellow>. Chests you place will not be automatically locked.");
            player.sendMessage(miniMessage.deserialize(message));
        }
        
        return true;
    }

    /**
     * Reports that a check has started before running it. A player sender is passed to the plugin
     * so results can reach that player, while other senders use the overload with no argument.
     */
    private boolean handleUpdate(CommandSender sender) {
        if (!sender.hasPermission("talrorix.update")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.no_permission"));
            return true;
        }

        sender.sendMessage(miniMessage.deserialize("<yellow>Checking for updates..."));
        
        if (sender instanceof Player) {
            plugin.checkForUpdatesManually((Player) sender);
        } else {
            plugin.checkForUpdatesManually();
        }
        
        return true;
    }
}
