/*
 * Sets up the plugin's managers, integrations, command and listeners on enable and carries most
 * lock rules that they call into. Lock data comes from DatabaseManager, while isChestLocked
 * answers from a lock cache that invalidateLock clears for both double-chest halves after each
 * change. Group trusts live in LuckPermsIntegration under an id generated from the block that
 * holds the lock record, so moving or deleting a record has to move or remove them as well.
 * Lockpicking grants are time-limited and kept in memory, with a daily async task pruning them.
 * Player lock and unlock attempts return LockChestActionResult values that
 * sendLockChestActionFeedback turns into message keys.
 */
package com.talrorix.chestlock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class TalrorixPlugin extends JavaPlugin {
    /**
     * 20 ticks per second × 60 × 60 × 24 = 1,728,000 ticks, one day at the normal tick rate.
     */
    private static final long DAY_TICKS = 20L * 60 * 60 * 24;
    /**
     * Used when update_check.url is absent from the config.
     */
    private static final String DEFAULT_UPDATE_URL = "https://api.spigotmc.org/legacy/update.php?resource=0";

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Players who switched bypass on; it lasts only while the server runs, and canBypass also
     * requires the permission.
     */
    private final Set<UUID> bypassPlayers = ConcurrentHashMap.newKeySet();
    /** Temporary access from lockpicking: container block -> player -> end time in milliseconds */
    private final Map<LocationKey, Map<UUID, Long>> temporaryAccess = new ConcurrentHashMap<>();
    /**
     * Filled by loadLockableContainers from the config and read through isLockableContainer.
     */
    private final Set<Material> lockableContainers = EnumSet.noneOf(Material.class);

    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private ChestLockCache lockCache;
    private ItemTemplateManager itemTemplateManager;
    private ShopGUI shopGUI;
    private GriefDefenderIntegration griefDefenderIntegration;
    private LuckPermsIntegration luckPermsIntegration;
    private Economy economy;

    /**
     * Every outcome of a player lock, unlock or lock-tool action; sendLockChestActionFeedback maps
     * each to a message key.
     */
    public enum LockChestActionResult {
        NO_CONTAINER,
        WORLD_BLACKLISTED,
        ALREADY_LOCKED,
        OWNED_BY_OTHER,
        CLAIM_DENIED,
        LOCKED,
        NOT_LOCKED,
        NOT_OWNER,
        ADMIN_LOCK_DENIED,
        OWNER_LOCK_DENIED,
        UNLOCKED,
        FAILED
    }

    @Override
    public void onEnable() {
        // The default config is written before anything reads it, so loadLockableContainers and
        // the managers see its keys.
        saveDefaultConfig();
        loadLockableContainers();

        messageManager = new MessageManager(this);
        // The database is opened before the cache and the listeners, which query it as soon as
        // events arrive.
        databaseManager = new DatabaseManager(this);
        lockCache = new ChestLockCache(this);
        itemTemplateManager = new ItemTemplateManager(this);
        itemTemplateManager.load();
        shopGUI = new ShopGUI(this);
        griefDefenderIntegration = new GriefDefenderIntegration(this);
        luckPermsIntegration = new LuckPermsIntegration(this);
        setupEconomy();

        ChestCommand chestCommand = new ChestCommand(this);
        PluginCommand command = getCommand("chest");
        if (command != null) {
            command.setExecutor(chestCommand);
            command.setTabCompleter(chestCommand);
        } else {
            getLogger().severe("Command 'chest' is missing from plugin.yml");
        }

        registerListener(new ChestProtectionListener(this));
        registerListener(new LockpickItemListener(this));
        registerListener(new ReinforcementItemListener(this));
        registerListener(new ShopGUIListener(this));
        registerListener(new HopperBlockerListener(this));
        registerListener(new LockToolListener(this));

        // First run one day after enable, then daily; it runs off the main thread, which is why
        // temporaryAccess is a concurrent map.
        runAsyncTimer(this::removeExpiredLocks, DAY_TICKS, DAY_TICKS);
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before creating the manager.
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    private void registerListener(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }

    private void setupEconomy() {
        // Cleared first so that a call that finds no provider leaves shop purchases disabled.
        economy = null;
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().info("Vault not found - shop purchases disabled");
            return;
        }
        RegisteredServiceProvider<Economy> provider = getServer().getServicesManager().getRegistration(Economy.class);
        if (provider != null) {
            economy = provider.getProvider();
        }
        getLogger().info(economy != null ? "Vault economy hooked" : "No Vault economy registered - shop purchases disabled");
    }

    private void loadLockableContainers() {
        lockableContainers.clear();
        List<String> names = getConfig().getStringList("lockable_containers");
        // getStringList gives an empty list for a missing key, so the contains check separates a
        // missing key, which gets the three defaults, from an explicitly empty list, which makes
        // nothing lockable.
        if (!getConfig().contains("lockable_containers")) {
            names = List.of("CHEST", "TRAPPED_CHEST", "BARREL");
        }
        for (String name : names) {
            // Names are resolved with Material.matchMaterial; unknown ones are logged and skipped
            // rather than stopping the load.
            Material material = Material.matchMaterial(name);
            if (material != null) {
                lockableContainers.add(material);
            } else {
                getLogger().warning("Unknown material in lockable_containers: " + name);
            }
        }
    }

    public void reloadAllConfigs() {
        reloadConfig();
        loadLockableContainers();
        messageManager.reload();
        shopGUI.reloadGuiConfig();
        itemTemplateManager.load();
        griefDefenderIntegration.reloadConfig();
        // Cleared last, after the container list and config have changed, so no cached answer
        // outlives the reload.
        lockCache.clear();
    }

    // ---- Accessors ----

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ShopGUI getShopGUI() {
        return shopGUI;
    }

    public ItemTemplateManager getItemTemplateManager() {
        return itemTemplateManager;
    }

    public GriefDefenderIntegration getGriefDefenderIntegration() {
        return griefDefenderIntegration;
    }

    public LuckPermsIntegration getLuckPermsIntegration() {
        return luckPermsIntegration;
    }

    public Economy getEconomy() {
        return economy;
    }

    /**
     * True only when Vault is present and an Economy provider was registered.
     */
    public boolean isVaultEnabled() {
        return economy != null;
    }

    public String getCurrencySymbol() {
        return getConfig().getString("general.currency_symbol", "$");
    }

    // ---- Settings ----

    public boolean isDebugEnabled() {
        return getConfig().getBoolean("debug.enabled", false);
    }

    public boolean isHopperDebugEnabled() {
        return getConfig().getBoolean("debug.hopper", false);
    }

    public boolean isLockpickingEnabled() {
        return getConfig().getBoolean("lockpicking.enabled", true);
    }

    public boolean isLockpickingOfflinePlayersAllowed() {
        return getConfig().getBoolean("lockpicking.allow_offline_players", true);
    }

    public boolean isLockpickAlertsFeatureEnabled() {
        return getConfig().getBoolean("lockpicking.alerts_enabled", true);
    }

    public boolean isReinforcementEnabled() {
        return getConfig().getBoolean("reinforcement.enabled", true);
    }

    public boolean isVillagerNoSoundsEnabled() {
        return getConfig().getBoolean("sounds.villager_no", true);
    }

    public boolean isAnvilSoundsEnabled() {
        return getConfig().getBoolean("sounds.anvil", true);
    }

    /**
     * Compared case-insensitively and read from the config on each call, so reloads apply at once.
     */
    public boolean isWorldBlacklisted(String worldName) {
        for (String name : getConfig().getStringList("world_blacklist")) {
            if (name.equalsIgnoreCase(worldName)) {
                return true;
            }
        }
        return false;
    }

    // ---- Containers ----

    public boolean isLockableContainer(Material material) {
        return material != null && lockableContainers.contains(material);
    }

    public boolean isDoubleChestType(Material material) {
        return material == Material.CHEST || material == Material.TRAPPED_CHEST;
    }

    /**
     * Only chest types can pair; a single chest's inventory holder is not a DoubleChest, so it
     * returns null.
     */
    private DoubleChest getDoubleChest(Block block) {
        if (!isDoubleChestType(block.getType())) {
            return null;
        }
        if (block.getState() instanceof Chest chest && chest.getInventory().getHolder() instanceof DoubleChest doubleChest) {
            return doubleChest;
        }
        return null;
    }

    /**
     * Null when the left side is not a placed Chest.
     */
    private Location getLeftSideLocation(DoubleChest doubleChest) {
        InventoryHolder left = doubleChest.getLeftSide();
        return left instanceof Chest chest ? chest.getLocation() : null;
    }

    /** The other half of a double chest, or null. */
    public Location findDoubleChestPartner(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        DoubleChest doubleChest = getDoubleChest(location.getBlock());
        if (doubleChest == null) {
            return null;
        }
        InventoryHolder left = doubleChest.getLeftSide();
        InventoryHolder right = doubleChest.getRightSide();
        // Both halves must be chests to name a partner.
        if (!(left instanceof Chest leftChest) || !(right instanceof Chest rightChest)) {
            return null;
        }
        LocationKey self = new LocationKey(location);
        // When the given block is the left half the right one is returned, otherwise the left;
        // block keys are compared so that positions inside the same block count as equal.
        return self.equals(new LocationKey(leftChest.getLocation())) ? rightChest.getLocation() : leftChest.getLocation();
    }

    /** The left half's location for a double chest, the block's own location otherwise. */
    public Location getLeftHalfLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return location;
        }
        Block block = location.getBlock();
        DoubleChest doubleChest = getDoubleChest(block);
        Location left = doubleChest != null ? getLeftSideLocation(doubleChest) : null;
        // A single container, or a chest whose left side could not be read, resolves to its own
        // block-aligned location.
        return left != null ? left : block.getLocation();
    }

    /** The block that holds the container's lock record (either half of a double chest), else the left half's. */
    public Location getCanonicalContainerLocation(Location location) {
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        // The record can sit on the right half, for example after deleteChest moved it when the
        // left half broke, so its own block wins over the left half.
        return record != null ? record.location() : getLeftHalfLocation(location);
    }

    public Location getContainerLocation(InventoryHolder holder) {
        // Either half's double-chest holder maps to the left half; single containers count only if
        // their type is lockable.
        if (holder instanceof DoubleChest doubleChest) {
            return getLeftSideLocation(doubleChest);
        }
        if (holder instanceof Container container && isLockableContainer(container.getType())) {
            return container.getLocation();
        }
        return null;
    }

    // ---- Locks ----

    /** Drops the cached lock state of a container and its double-chest partner. */
    void invalidateLock(Location location) {
        // lockCache is null until onEnable has built it.
        if (location == null || lockCache == null) {
            return;
        }
        lockCache.invalidate(location);
        Location partner = findDoubleChestPartner(location);
        if (partner != null) {
            lockCache.invalidate(partner);
        }
    }

    public boolean hasChestMetadata(Location location) {
        return databaseManager.getLockAt(location) != null;
    }

    public boolean isChestLocked(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // A cache hit skips the database; a miss stores the answer, including "not locked", so
        // every lock change must call invalidateLock.
        CachedLockInfo cached = lockCache.get(location);
        if (cached != null) {
            return cached.isLocked();
        }
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        boolean locked = record != null && record.active();
        lockCache.put(location, locked, record != null ? record.owner() : null);
        return locked;
    }

    public String getChestOwner(Location location) {
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        return record != null ? record.owner() : null;
    }

    /** Locks a container for the owner, or reactivates the owner's inactive lock. */
    public boolean lockChest(Location location, String ownerName) {
        if (location == null || location.getWorld() == null || ownerName == null) {
            return false;
        }
        // No record makes a new normal lock on the left half; an active record, or an inactive one
        // of another owner, is refused; the owner's inactive record is reactivated with its trusts
        // and reinforcement.
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        boolean done;
        if (record == null) {
            done = databaseManager.createLock(getLeftHalfLocation(location), ownerName, DatabaseManager.KIND_NORMAL);
        } else if (record.active() || !ownerName.equals(record.owner())) {
            return false;
        } else {
            done = databaseManager.setLockActive(record.id(), true);
            if (done && luckPermsIntegration != null) {
                // Group permissions are switched back on under the record's own block id, matching
                // where unlockChest switched them off.
                luckPermsIntegration.enableLockPermissions(LuckPermsIntegration.generateLockId(record.location()));
            }
        }
        invalidateLock(location);
        return done;
    }

    /** Deactivates a lock: owner, trusts and reinforcement stay. */
    private boolean unlockChest(DatabaseManager.LockRecord record) {
        // The row stays with active set to 0, so locking again restores the same id and data.
        boolean done = databaseManager.setLockActive(record.id(), false);
        if (done && luckPermsIntegration != null) {
            luckPermsIntegration.disableLockPermissions(LuckPermsIntegration.generateLockId(record.location()));
        }
        invalidateLock(record.location());
        return done;
    }

    public void deleteChest(Location location) {
        deleteChest(location, true);
    }

    /**
     * Removes all lock data of the block, and of its double-chest partner when includePartner is set. Without it,
     * the lock of a double chest's half moves to the other half, which is left standing.
     */
    public void deleteChest(Location location, boolean includePartner) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        // The partner is looked up before any database change, while both blocks are still paired.
        Location partner = findDoubleChestPartner(location);
        DatabaseManager.LockRecord record = databaseManager.getLockAt(location);
        // Breaking one half of a locked double chest with includePartner false moves the record to
        // the remaining half; this applies only when the record sits on the broken block itself,
        // otherwise the delete path below runs.
        if (!includePartner && partner != null && record != null && databaseManager.moveLock(record.id(), partner)) {
            moveGroupTrusts(record, partner);
            invalidateLock(location);
            return;
        }
        List<Location> targets = new ArrayList<>();
        targets.add(location);
        if (includePartner && partner != null) {
            targets.add(partner);
        }
        for (Location target : targets) {
            // Group trusts are cleaned only where a record row was actually deleted.
            if (databaseManager.deleteLockAt(target) && luckPermsIntegration != null) {
                removeGroupTrusts(LuckPermsIntegration.generateLockId(target));
            }
            // Lockpicking grants on the block are dropped whether or not it had a record.
            temporaryAccess.remove(new LocationKey(target));
        }
        invalidateLock(location);
    }

    /** Removes the lock's group trusts, the disabled ones of an unlocked lock too, and returns the groups. */
    private List<String> removeGroupTrusts(String lockId) {
        // Enabling first makes the disabled group entries of an unlocked lock visible, so the read
        // and the cleanup include them.
        luckPermsIntegration.enableLockPermissions(lockId);
        List<String> groups = luckPermsIntegration.getTrustedGroups(lockId);
        luckPermsIntegration.cleanupLockPermissions(lockId);
        return groups;
    }

    /** Group trusts are keyed by the record's block: they follow a record that moved to another block. */
    private void moveGroupTrusts(DatabaseManager.LockRecord record, Location to) {
        if (luckPermsIntegration == null) {
            return;
        }
        String lockId = LuckPermsIntegration.generateLockId(to);
        // Groups are read and removed under the old block id, then trusted again under the new
        // one.
        for (String group : removeGroupTrusts(LuckPermsIntegration.generateLockId(record.location()))) {
            luckPermsIntegration.trustGroup(lockId, group);
        }
        // An inactive lock keeps its moved trusts switched off, as unlockChest would have left
        // them.
        if (!record.active()) {
            luckPermsIntegration.disableLockPermissions(lockId);
        }
    }

    // ---- Trust ----

    private String lockId(Location location) {
        // Resolves the same block as getCanonicalContainerLocation, so group trusts attach to the
        // record's block or, without a record, to the left half.
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        return LuckPermsIntegration.generateLockId(record != null ? record.location() : getLeftHalfLocation(location));
    }

    private String playerName(UUID uuid) {
        Player online = getServer().getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        String name = getServer().getOfflinePlayer(uuid).getName();
        // Falls back to the UUID text when the server knows no name for it.
        return name != null ? name : uuid.toString();
    }

    public void addTrustedPlayer(Location location, UUID playerUUID) {
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        if (record != null) {
            // Nothing is stored when the container has no record.
            databaseManager.addTrustedPlayer(record.id(), playerUUID, playerName(playerUUID));
        }
    }

    public boolean removeTrustedPlayer(Location location, String playerName) {
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        return record != null && databaseManager.removeTrustedPlayer(record.id(), playerName);
    }

    public List<String> getTrustedPlayers(Location location) {
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        return record != null ? databaseManager.getTrustedPlayers(record.id()) : new ArrayList<>();
    }

    public boolean isPlayerTrusted(Location location, UUID playerUUID) {
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        return record != null && databaseManager.isPlayerTrusted(record.id(), playerUUID);
    }

    private boolean isLuckPermsAvailable() {
        return luckPermsIntegration != null && luckPermsIntegration.isAvailable();
    }

    public boolean addTrustedGroup(Location location, String groupName) {
        return isLuckPermsAvailable() && luckPermsIntegration.trustGroup(lockId(location), groupName);
    }

    public boolean removeTrustedGroup(Location location, String groupName) {
        return isLuckPermsAvailable() && luckPermsIntegration.untrustGroup(lockId(location), groupName);
    }

    public List<String> getTrustedGroups(Location location) {
        return isLuckPermsAvailable() ? luckPermsIntegration.getTrustedGroups(lockId(location)) : new ArrayList<>();
    }

    public boolean isGroupTrusted(Location location, String groupName) {
        return isLuckPermsAvailable() && luckPermsIntegration.isGroupTrusted(lockId(location), groupName);
    }

    // ---- Access ----

    public boolean shouldAllowAccess(Location location, UUID playerUUID) {
        // Checked in order: trusted player, LuckPerms group, GriefDefender claim, then an
        // unexpired lockpicking grant; the first match allows access, and ownership is not checked
        // here.
        if (location == null || playerUUID == null) {
            return false;
        }
        if (isPlayerTrusted(location, playerUUID)) {
            return true;
        }
        if (isLuckPermsAvailable() && luckPermsIntegration.canAccessLock(playerUUID, lockId(location))) {
            return true;
        }
        if (griefDefenderIntegration != null && griefDefenderIntegration.hasChestAccess(location, playerUUID)) {
            return true;
        }
        return hasTemporaryAccess(location, playerUUID);
    }

    public boolean canBypass(Player player) {
        // Needs both the permission and the toggle, so revoking the permission stops bypass even
        // while the toggle stays on.
        return player.hasPermission("talrorix.bypass") && bypassPlayers.contains(player.getUniqueId());
    }

    public boolean toggleBypass(Player player) {
        UUID uuid = player.getUniqueId();
        // remove returns true when bypass was on, and the call then reports it switched off.
        if (bypassPlayers.remove(uuid)) {
            return false;
        }
        bypassPlayers.add(uuid);
        return true;
    }

    public boolean isInSomeoneElsesClaim(Location location, UUID playerUUID) {
        // False when GriefDefender is missing or unavailable, so claims only block when the
        // integration is working.
        return griefDefenderIntegration != null && griefDefenderIntegration.isAvailable()
            && !griefDefenderIntegration.canLockChest(location, playerUUID);
    }

    // ---- Temporary access ----

    public void addTemporaryAccess(Location location, UUID playerUUID, int seconds) {
        // Multiplying by 1000L keeps the product in long; 30 seconds gives an end 30,000 ms from
        // now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The grant is written inside compute, so the async cleanup cannot drop its map in between
        temporaryAccess.compute(new LocationKey(location), (key, entries) -> {
            // A block's first grant creates its per-player map; a repeated grant for the same
            // player replaces the end time.
            Map<UUID, Long> map = entries != null ? entries : new ConcurrentHashMap<>();
            map.put(playerUUID, end);
            return map;
        });
    }

    public boolean hasTemporaryAccess(Location location, UUID playerUUID) {
        // Expired entries can remain until the daily cleanup, so the end time is compared here on
        // each check.
        Map<UUID, Long> entries = temporaryAccess.get(new LocationKey(location));
        Long end = entries != null ? entries.get(playerUUID) : null;
        return end != null && end > System.currentTimeMillis();
    }

    /**
     * Includes expired entries that the daily cleanup has not yet removed.
     */
    public int getTemporaryAccessCount() {
        int count = 0;
        for (Map<UUID, Long> entries : temporaryAccess.values()) {
            count += entries.size();
        }
        return count;
    }

    /** Drops the temporary access entries whose time is up. */
    public void removeExpiredLocks() {
        long now = System.currentTimeMillis();
        int removed = 0;
        Iterator<Map.Entry<LocationKey, Map<UUID, Long>>> iterator = temporaryAccess.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<LocationKey, Map<UUID, Long>> entry = iterator.next();
            Map<UUID, Long> entries = entry.getValue();
            int before = entries.size();
            // Entries whose end equals now also count as expired, matching hasTemporaryAccess's
            // strict comparison.
            entries.values().removeIf(end -> end <= now);
            removed += before - entries.size();
            if (entries.isEmpty()) {
                // Removed only if still empty, atomically with addTemporaryAccess's compute
                temporaryAccess.computeIfPresent(entry.getKey(), (key, current) -> current.isEmpty() ? null : current);
            }
        }
        if (removed > 0) {
            getLogger().info("Removed " + removed + " expired temporary access entries");
        }
    }

    // ---- Player settings ----

    private UUID playerUUID(String playerName) {
        // Looking up an online player by name can return one whose name only starts with the given
        // text, so only an exact case-insensitive match is used.
        Player online = getServer().getPlayer(playerName);
        if (online != null && online.getName().equalsIgnoreCase(playerName)) {
            return online.getUniqueId();
        }
        // Otherwise the server resolves the UUID from the name through getOfflinePlayer.
        return getServer().getOfflinePlayer(playerName).getUniqueId();
    }

    public boolean areLockpickAlertsEnabled(String playerName) {
        // A null name counts as enabled.
        return playerName == null || databaseManager.isLockpickAlertsEnabled(playerName);
    }

    public boolean toggleLockpickAlerts(String playerName) {
        // The stored value is the opposite of the current one, where a player with no row counts
        // as enabled, so the first toggle turns alerts off.
        boolean enabled = !areLockpickAlertsEnabled(playerName);
        databaseManager.setLockpickAlerts(playerUUID(playerName), playerName, enabled);
        return enabled;
    }

    /** The player's own auto-lock choice, or null when they made none. */
    public Boolean getPlayerAutoLockPreference(UUID playerUUID) {
        return databaseManager.getAutoLockPreference(playerUUID);
    }

    public boolean isAutoLockOnPlaceEnabledForPlayer(UUID playerUUID) {
        Boolean preference = getPlayerAutoLockPreference(playerUUID);
        // A personal choice overrides the server's auto_lock_on_place, which defaults to off.
        return preference != null ? preference : getConfig().getBoolean("auto_lock_on_place", false);
    }

    public boolean togglePlayerAutoLock(UUID playerUUID) {
        boolean enabled = !isAutoLockOnPlaceEnabledForPlayer(playerUUID);
        Player online = getServer().getPlayer(playerUUID);
        // An offline player's name is passed as null, and the database upsert then keeps the
        // stored name.
        databaseManager.setAutoLockPreference(playerUUID, online != null ? online.getName() : null, enabled);
        return enabled;
    }

    // ---- Player actions ----

    public LockChestActionResult tryPlayerLockChest(Player player, Location location) {
        if (location == null) {
            return LockChestActionResult.NO_CONTAINER;
        }
        if (isWorldBlacklisted(location.getWorld().getName())) {
            return LockChestActionResult.WORLD_BLACKLISTED;
        }
        // Only inactive or missing records get past this check, so ownerName below comes from an
        // inactive record.
        if (isChestLocked(location)) {
            return LockChestActionResult.ALREADY_LOCKED;
        }
        String ownerName = getChestOwner(location);
        if (ownerName != null && !ownerName.equals(player.getName())) {
            return LockChestActionResult.OWNED_BY_OTHER;
        }
        // The claim check runs last, after the cheaper lock and owner checks.
        if (griefDefenderIntegration != null && !griefDefenderIntegration.canLockChest(location, player.getUniqueId())) {
            return LockChestActionResult.CLAIM_DENIED;
        }
        return lockChest(location, player.getName()) ? LockChestActionResult.LOCKED : LockChestActionResult.FAILED;
    }

    public LockChestActionResult tryPlayerUnlockChest(Player player, Location location) {
        if (location == null) {
            return LockChestActionResult.NO_CONTAINER;
        }
        if (!isChestLocked(location)) {
            return LockChestActionResult.NOT_LOCKED;
        }
        // Read again because isChestLocked may have answered from the cache.
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        if (record == null) {
            return LockChestActionResult.NOT_LOCKED;
        }
        // Ownership is an exact, case-sensitive name match with the stored owner.
        boolean owner = player.getName().equals(record.owner());
        // Owner locks open only for their owner, with no bypass; admin locks need the admin-lock
        // permission even for the owner; normal locks accept the owner, active bypass or a claim
        // owner allowed to unlock all.
        if (record.isOwnerLock()) {
            if (!owner) {
                return LockChestActionResult.OWNER_LOCK_DENIED;
            }
        } else if (record.isAdminLock()) {
            if (!player.hasPermission("talrorix.adminlock")) {
                return LockChestActionResult.ADMIN_LOCK_DENIED;
            }
        } else if (!owner && !canBypass(player) && (griefDefenderIntegration == null
                || !griefDefenderIntegration.canClaimOwnerUnlockAll(location, player.getUniqueId()))) {
            return LockChestActionResult.NOT_OWNER;
        }
        return unlockChest(record) ? LockChestActionResult.UNLOCKED : LockChestActionResult.FAILED;
    }

    public LockChestActionResult tryLockToolToggle(Player player, Location location) {
        if (location == null) {
            return LockChestActionResult.NO_CONTAINER;
        }
        // The toggle decides by the current lock state and then runs the full lock or unlock
        // checks.
        return isChestLocked(location) ? tryPlayerUnlockChest(player, location) : tryPlayerLockChest(player, location);
    }

    public void sendLockChestActionFeedback(Player player, LockChestActionResult result) {
        // The switch expression has no default, so a new enum constant will not compile until it
        // gets a key here.
        String key = switch (result) {
            case NO_CONTAINER -> "chest_locking.must_look_at_chest";
            case WORLD_BLACKLISTED -> "chest_locking.world_blacklisted";
            case ALREADY_LOCKED -> "chest_locking.already_locked";
            case OWNED_BY_OTHER -> "chest_locking.owned_by_other";
            case CLAIM_DENIED -> "chest_locking.claim_denied";
            case LOCKED -> "chest_locking.lock_success";
            case NOT_LOCKED -> "chest_locking.not_locked";
            case NOT_OWNER -> "chest_locking.cannot_unlock_others";
            case ADMIN_LOCK_DENIED -> "chest_locking.admin_lock_unlock_denied";
            case OWNER_LOCK_DENIED -> "chest_locking.owner_lock_unlock_denied";
            case UNLOCKED -> "chest_locking.unlock_success";
            case FAILED -> "chest_locking.action_failed";
        };
        player.sendMessage(messageManager.getMessage(key));
    }

    public void performChestInspect(Player player, Location location) {
        if (location == null) {
            player.sendMessage(messageManager.getMessage("chest_locking.must_look_at_chest"));
            return;
        }
        DatabaseManager.LockRecord record = databaseManager.getLock(location);
        if (record == null) {
            player.sendMessage(messageManager.getMessage("inspect.no_lock"));
            return;
        }
        // Owners, players with bypass on, admins and anyone shouldAllowAccess accepts may inspect.
        boolean allowed = player.getName().equals(record.owner()) || canBypass(player)
            || player.hasPermission("talrorix.admin") || shouldAllowAccess(location, player.getUniqueId());
        if (!allowed) {
            player.sendMessage(messageManager.getMessage("inspect.no_permission"));
            return;
        }
        String none = messageManager.getRawMessage("inspect.none");
        List<String> players = getTrustedPlayers(location);
        List<String> groups = getTrustedGroups(location);
        // Capitalizes the stored kind for display: "admin" becomes "Admin".
        String kind = record.kind().substring(0, 1).toUpperCase(Locale.ROOT) + record.kind().substring(1);
        // Only shown as the reinforcement limit here, with 1 when the config has no value.
        int max = getConfig().getInt("reinforcement.max_reinforcements", 1);

        sendInspectLine(player, "inspect.header", "", "");
        sendInspectLine(player, "inspect.owner", "{owner}", record.owner());
        sendInspectLine(player, "inspect.kind", "{kind}", kind);
        sendInspectLine(player, record.active() ? "inspect.locked" : "inspect.unlocked", "", "");
        sendInspectLine(player, "inspect.trusted_players", "{players}", players.isEmpty() ? none : String.join(", ", players));
        sendInspectLine(player, "inspect.trusted_groups", "{groups}", groups.isEmpty() ? none : String.join(", ", groups));
        // This line has two placeholders, so it is built here rather than through sendInspectLine.
        player.sendMessage(miniMessage.deserialize(messageManager.getRawMessage("inspect.reinforcement")
            .replace("{current}", String.valueOf(record.reinforcement()))
            .replace("{max}", String.valueOf(max))));
    }

    private void sendInspectLine(Player player, String key, String placeholder, String value) {
        String line = messageManager.getRawMessage(key);
        // An empty placeholder is skipped because replacing "" would insert the value between
        // every character.
        if (!placeholder.isEmpty()) {
            line = line.replace(placeholder, value);
        }
        player.sendMessage(miniMessage.deserialize(line));
    }

    // ---- Scheduling ----

    public void runAsync(Runnable task) {
        // The task runs on a scheduler thread; runSync below queues work for the main server
        // thread instead.
        getServer().getScheduler().runTaskAsynchronously(this, task);
    }

    public void runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        getServer().getScheduler().runTaskTimerAsynchronously(this, task, delayTicks, periodTicks);
    }

    public void runSync(Runnable task) {
        getServer().getScheduler().runTask(this, task);
    }

    // ---- Update check ----

    public void checkForUpdatesManually(Player player) {
        checkForUpdates(player);
    }

    public void checkForUpdatesManually() {
        checkForUpdates(getServer().getConsoleSender());
    }

    private void checkForUpdates(CommandSender sender) {
        String address = getConfig().getString("update_check.url", DEFAULT_UPDATE_URL);
        String current = getDescription().getVersion();
        // Config and version are read on the calling thread; only the network request and
        // comparison run asynchronously.
        runAsync(() -> {
            String message;
            try {
                String latest = fetchLatestVersion(address);
                message = compareVersions(latest, current) > 0
                    ? messageManager.getRawMessage("update.available").replace("{latest}", latest)
                    : messageManager.getRawMessage("update.up_to_date");
            } catch (Exception e) {
                // Class name plus message, or just the class name when the exception has no
                // message.
                String error = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                // Tags in the error text are escaped so MiniMessage shows them literally instead
                // of parsing them.
                message = messageManager.getRawMessage("update.failed").replace("{error}", miniMessage.escapeTags(error));
            }
            // {current} is filled last, so the available, up-to-date and failed messages can all
            // use it.
            sender.sendMessage(miniMessage.deserialize(message.replace("{current}", current)));
        });
    }

    private String fetchLatestVersion(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "Talrorix/" + getDescription().getVersion());
        try {
            // Any status other than 200 is reported to the sender as a failed check.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                // Only the first line of the trimmed body is used as the version.
                String version = body.isEmpty() ? "" : body.lines().findFirst().orElse("").trim();
                // Accepts answers such as "v1.2.3" or "2.0-SNAPSHOT"; anything else, including an
                // empty body, is reported as unexpected.
                if (!version.matches("[vV]?\\d+(\\.\\d+)*[-+\\w.]*")) {
                    throw new IOException("unexpected answer '" + version + "'");
                }
                return version;
            }
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }

    /** Compares dotted version numbers part by part; a non-numeric part counts as 0. */
    private static int compareVersions(String a, String b) {
        // "v1.10.2" against "1.9" splits into 1, 10, 2 and 1, 9; the second parts differ and 10 >
        // 9 gives a positive result. Missing parts count as 0, so "1.2" equals "1.2.0".
        String[] left = a.replaceFirst("^[vV]", "").split("[.-]");
        String[] right = b.replaceFirst("^[vV]", "").split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parseVersionPart(left[i]) : 0;
            int r = i < right.length ? parseVersionPart(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        // Everything from the first non-digit on is dropped: "3beta" gives 3, and "rc1" gives an
        // empty string and thus 0.
        String digits = part.replaceAll("\\D.*$", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            // A digit run too large for an int, such as eleven digits, also counts as 0.
            return 0;
        }
    }
}
