package com.talrorix.chestlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every public method returns an empty list, false, or nothing when LuckPerms was unavailable at
 * construction. Trust for a lock is stored on a group as the node chestlocks.access.trusted, with
 * context chestlocks:lock-id set to the lock ID.
 */
public class LuckPermsIntegration {

    private final JavaPlugin plugin;
    private final boolean isLuckPermsAvailable;

    public LuckPermsIntegration(JavaPlugin plugin) {
        this.plugin = plugin;
        // Availability is decided once, at construction. If LuckPerms becomes available later,
        // this instance still reports it as unavailable.
        this.isLuckPermsAvailable = checkLuckPermsAvailability();
        
        if (isLuckPermsAvailable) {
            plugin.getLogger().info("LuckPerms integration enabled");
        } else {
            plugin.getLogger().info("LuckPerms not found - integration disabled");
        }
    }

    /**
     * The registered service is checked first, with the enabled plugin as a fallback. Any
     * exception counts as unavailable.
     */
    private boolean checkLuckPermsAvailability() {
        try {
            RegisteredServiceProvider<LuckPerms> provider = plugin.getServer().getServicesManager()
                    .getRegistration(LuckPerms.class);
            if (provider != null) {
                return true;
            }
            // Also check if plugin is loaded even if service not registered
            Plugin lpPlugin = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
            return lpPlugin != null && lpPlugin.isEnabled();
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking LuckPerms availability: " + e.getMessage());
            return false;
        }
    }

    public boolean isAvailable() {
        return isLuckPermsAvailable;
    }

    /**
     * Gets all loaded players that are in the specified LuckPerms group
     * @param groupName The name of the LuckPerms group
     * @return List of UUIDs of players in the group
     */
    public List<UUID> getPlayersInGroup(String groupName) {
        if (!isLuckPermsAvailable) {
            return new ArrayList<>();
        }

        try {
            // Any failure to obtain the API is caught below, and an empty list is returned.
            LuckPerms api = LuckPermsProvider.get();
            List<UUID> playerUUIDs = new ArrayList<>();
            
            // Get all loaded users from LuckPerms
            Set<User> loadedUsers = api.getUserManager().getLoadedUsers();
            
            // Check each loaded user to see if they're in the group
            for (User user : loadedUsers) {
                // Only users LuckPerms currently holds in memory are checked, so members whose
                // data is not loaded are not returned.
                if (hasGroup(user, groupName)) {
                    // Get UUID using the API method
                    UUID uuid = user.getUniqueId();
                    if (uuid != null) {
                        playerUUIDs.add(uuid);
                    }
                }
            }
            
            return playerUUIDs;
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting players in LuckPerms group: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Checks if a user has a specific group (either as primary or inherited)
     * Handles group inheritance recursively
     * @param user The LuckPerms user
     * @param groupName The name of the group to check
     * @return true if the user has the group
     */
    private boolean hasGroup(User user, String groupName) {
        try {
            LuckPerms api = LuckPermsProvider.get();
            
            // Check inherited groups directly using getNodes(NodeType.INHERITANCE)
            for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
                String userGroupName = node.getGroupName();
                
                // Check if this group matches (case-insensitive)
                if (userGroupName.equalsIgnoreCase(groupName)) {
                    return true;
                }
                
                // Check if this group inherits from the target group (recursively)
                Group userGroup = api.getGroupManager().getGroup(userGroupName);
                // Each direct group starts with a fresh visited set, so one branch's search never
                // hides a group from another branch.
                if (userGroup != null && groupInheritsFrom(userGroup, groupName, api, new HashSet<>())) {
                    return true;
                }
            }
            
            // Check primary group
            String primaryGroup = user.getPrimaryGroup();
            if (primaryGroup != null) {
                // Check if primary group matches
                if (primaryGroup.equalsIgnoreCase(groupName)) {
                    return true;
                }
                
                // Check if primary group inherits from the target group (recursively)
                Group primaryGroupObj = api.getGroupManager().getGroup(primaryGroup);
                if (primaryGroupObj != null && groupInheritsFrom(primaryGroupObj, groupName, api, new HashSet<>())) {
                    return true;
                }
            }
            
            return false;
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking if user has group: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Checks if a group inherits from a target group (recursively)
     * @param group The group to check
     * @param targetGroupName The name of the target group to check for inheritance
     * @param api The LuckPerms API instance
     * @param visited The groups already checked, so circular inheritance ends
     * @return true if the group inherits from the target group
     */
    private boolean groupInheritsFrom(Group group, String targetGroupName, LuckPerms api, Set<String> visited) {
        // Set.add returns false for a name already in the set, which ends circular inheritance.
        // The set is shared across sibling branches, so a group reachable by two paths is searched
        // only once per call. Names are stored exactly as LuckPerms returns them.
        if (group == null || !visited.add(group.getName())) {
            return false;
        }
        
        // Check group's inherited groups using getNodes(NodeType.INHERITANCE)
        // This ensures consistent case-insensitive checking
        for (InheritanceNode node : group.getNodes(NodeType.INHERITANCE)) {
            String inheritedGroupName = node.getGroupName();
            if (inheritedGroupName.equalsIgnoreCase(targetGroupName)) {
                return true;
            }
        }
        
        // Recursively check if any inherited group also inherits from target
        for (InheritanceNode node : group.getNodes(NodeType.INHERITANCE)) {
            Group inheritedGroup = api.getGroupManager().getGroup(node.getGroupName());
            if (inheritedGroup != null && groupInheritsFrom(inheritedGroup, targetGroupName, api, visited)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Gets all available LuckPerms groups
     * @return List of group names
     */
    public List<String> getAllGroups() {
        if (!isLuckPermsAvailable) {
            return new ArrayList<>();
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            List<String> groups = new ArrayList<>();
            
            // Get all loaded groups from LuckPerms
            Set<Group> loadedGroups = api.getGroupManager().getLoadedGroups();
            
            // Extract group names using the API
            for (Group group : loadedGroups) {
                String name = group.getName();
                if (name != null) {
                    groups.add(name);
                }
            }
            
            // Always add 'public' group if not already present
            if (!groups.contains("public")) {
                groups.add("public");
            }
            
            // Sort alphabetically
            groups.sort(String.CASE_INSENSITIVE_ORDER);
            
            return groups;
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting LuckPerms groups: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Checks if a group exists in LuckPerms
     * @param groupName The name of the group to check
     * @return true if the group exists
     */
    public boolean groupExists(String groupName) {
        if (!isLuckPermsAvailable) {
            return false;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            // Only groups already loaded are found; unlike trustGroup, nothing is loaded from
            // storage here.
            Group group = api.getGroupManager().getGroup(groupName);
            return group != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets all LuckPerms groups that a player is a member of
     * @param playerUUID The UUID of the player
     * @return List of group names the player is a member of
     */
    public List<String> getPlayerGroups(UUID playerUUID) {
        if (!isLuckPermsAvailable) {
            return new ArrayList<>();
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            User user = api.getUserManager().getUser(playerUUID);
            
            if (user == null) {
                // Try to load user if not loaded
                CompletableFuture<User> userFuture = api.getUserManager().loadUser(playerUUID);
                // join() blocks the calling thread until LuckPerms finishes loading the user from
                // storage.
                user = userFuture.join();
            }
            
            if (user == null) {
                return new ArrayList<>();
            }
            
            // The set merges the primary group with any inheritance node of the same name. The
            // order of the returned list is not defined.
            Set<String> groups = new HashSet<>();
            
            // Get inherited groups
            for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
                groups.add(node.getGroupName());
            }
            
            // Get primary group
            String primaryGroup = user.getPrimaryGroup();
            if (primaryGroup != null) {
                groups.add(primaryGroup);
            }
            
            return new ArrayList<>(groups);
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting player groups: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Generates a unique lock ID from a location
     * Format: world:x:y:z
     * @param location The location of the locked chest
     * @return Unique lock ID string
     */
    public static String generateLockId(Location location) {
        // Uses block coordinates, so every position inside one block gives the same ID. For
        // example, world "world" at block (10, 64, -5) gives "world:10:64:-5".
        return location.getWorld().getName() + ":" + 
               location.getBlockX() + ":" + 
               location.getBlockY() + ":" + 
               location.getBlockZ();
    }

    /**
     * Grants trust access to a LuckPerms group for a specific lock
     * Only affects this lock - other locks are unaffected
     * Uses context-based permissions with lock-id context
     * 
     * @param lockId The lock ID
     * @param groupName The name of the LuckPerms group to trust
     * @return true if the operation was successful, false otherwise
     */
    public boolean trustGroup(String lockId, String groupName) {
        if (!isLuckPermsAvailable) {
            return false;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            Group group = api.getGroupManager().getGroup(groupName);
            
            if (group == null) {
                // Try to load the group
                CompletableFuture<Optional<Group>> groupFuture = api.getGroupManager().loadGroup(groupName);
                // join() blocks until the group is loaded from storage. Only an empty Optional
                // counts as "not found".
                Optional<Group> groupOpt = groupFuture.join();
                if (!groupOpt.isPresent()) {
                    plugin.getLogger().warning("LuckPerms group '" + groupName + "' not found");
                    return false;
                }
                group = groupOpt.get();
            }
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Build permission node: chestlocks.access.trusted with context
            Node trustNode = Node.builder("chestlocks.access.trusted")
                    .value(true)
                    .context(contextSet)
                    .build();
            
            // Add the node to the group so it applies to all players in this group
            DataMutateResult result = group.data().add(trustNode);
            
            if (!result.wasSuccessful()) {
                return false;
            }
            
            // Save group changes
            api.getGroupManager().saveGroup(group);
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Error trusting group '" + groupName + "' on lock '" + lockId + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes trust access from a LuckPerms group for a specific lock
     * Only affects this lock - other locks are unaffected
     * 
     * @param lockId The lock ID
     * @param groupName The name of the LuckPerms group to untrust
     * @return true if the operation was successful, false otherwise
     */
    public boolean untrustGroup(String lockId, String groupName) {
        if (!isLuckPermsAvailable) {
            return false;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            Group group = api.getGroupManager().getGroup(groupName);
            
            if (group == null) {
                CompletableFuture<Optional<Group>> groupFuture = api.getGroupManager().loadGroup(groupName);
                Optional<Group> groupOpt = groupFuture.join();
                if (!groupOpt.isPresent()) {
                    return false;
                }
                group = groupOpt.get();
            }
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Build permission node with context
            Node trustNode = Node.builder("chestlocks.access.trusted")
                    .context(contextSet)
                    .build();
            
            // Remove the node
            DataMutateResult result = group.data().remove(trustNode);
            
            if (!result.wasSuccessful()) {
                return false;
            }
            
            // Save group changes
            api.getGroupManager().saveGroup(group);
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Error untrusting group '" + groupName + "' on lock '" + lockId + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks if a group is trusted on a specific lock
     * 
     * @param lockId The lock ID
     * @param groupName The name of the LuckPerms group to check
     * @return true if the group is trusted on this lock
     */
    public boolean isGroupTrusted(String lockId, String groupName) {
        if (!isLuckPermsAvailable) {
            return false;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            Group group = api.getGroupManager().getGroup(groupName);
            
            if (group == null) {
                return false;
            }
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Build permission node with context
            Node trustNode = Node.builder("chestlocks.access.trusted")
                    .context(contextSet)
                    .build();
            
            // The node is built without value(), so it has the builder's default of true. EXACT
            // compares the value as well, so a group holding this lock's node set to false reports
            // not trusted.
            return group.data().contains(trustNode, NodeEqualityPredicate.EXACT).asBoolean();
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking if group '" + groupName + "' is trusted on lock '" + lockId + "': " + e.getMessage());
            return false;
        }
    }

    /**
     * Gets all LuckPerms groups that are trusted on a specific lock
     * 
     * @param lockId The lock ID
     * @return List of group names that are trusted on this lock
     */
    public List<String> getTrustedGroups(String lockId) {
        List<String> trustedGroups = new ArrayList<>();
        
        if (!isLuckPermsAvailable) {
            return trustedGroups;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Get all loaded groups
            Set<Group> allGroups = api.getGroupManager().getLoadedGroups();
            
            // Build the permission node to check for
            Node trustNode = Node.builder("chestlocks.access.trusted")
                    .context(contextSet)
                    .build();
            
            // Check each group for the permission node using the API
            for (Group group : allGroups) {
                if (group.data().contains(trustNode, NodeEqualityPredicate.EXACT).asBoolean()) {
                    trustedGroups.add(group.getName());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting trusted groups for lock '" + lockId + "': " + e.getMessage());
            e.printStackTrace();
        }
        
        return trustedGroups;
    }

    /**
     * Checks if a player has access to a lock via LuckPerms group permissions
     * 
     * @param playerUUID The UUID of the player to check
     * @param lockId The lock ID
     * @return true if the player can access the lock through group permissions
     */
    public boolean canAccessLock(UUID playerUUID, String lockId) {
        if (!isLuckPermsAvailable) {
            return false;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Create query options with the lock-id context
            QueryOptions queryOptions = QueryOptions.contextual(contextSet);
            
            // Get user
            User user = api.getUserManager().getUser(playerUUID);
            if (user == null) {
                CompletableFuture<User> userFuture = api.getUserManager().loadUser(playerUUID);
                user = userFuture.join();
            }
            
            if (user == null) {
                return false;
            }
            
            // Check permission with the lock-id context
            return user.getCachedData().getPermissionData(queryOptions).checkPermission("chestlocks.access.trusted").asBoolean();
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking if player can access lock '" + lockId + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Disables permission nodes for a lock (when lock is deactivated)
     * This prevents players from using the permission node while the lock is inactive
     * 
     * @param lockId The lock ID
     */
    public void disableLockPermissions(String lockId) {
        if (!isLuckPermsAvailable) {
            return;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Node to check for and disable (the granted node)
            Node trustNodeCheck = Node.builder("chestlocks.access.trusted")
                    .context(contextSet)
                    .build();
            
            // Node to add with value false (permission denied)
            Node trustNodeFalse = Node.builder("chestlocks.access.trusted")
                    .value(false)
                    .context(contextSet)
                    .build();
            
            // Get all loaded groups
            Set<Group> allGroups = api.getGroupManager().getLoadedGroups();
            
            // Disable permission in all groups that have it
            for (Group group : allGroups) {
                // Check if group has this permission node (exact match)
                if (group.data().contains(trustNodeCheck, NodeEqualityPredicate.EXACT).asBoolean()) {
                    // Remove the old node and add it with value false
                    group.data().remove(trustNodeCheck);
                    // The true node is removed first and then a false node with the same key and
                    // context is added. The false node records which groups were trusted, and
                    // enableLockPermissions later looks for it to restore them. Each changed group
                    // is saved separately.
                    group.data().add(trustNodeFalse);
                    
                    // Save group changes
                    api.getGroupManager().saveGroup(group);
                    
                    plugin.getLogger().fine("Disabled permission node for lock '" + lockId + "' in group '" + group.getName() + "'");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error disabling permissions for lock '" + lockId + "': " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Enables permission nodes for a lock (when lock is activated)
     * This re-enables permission for players to use in their groups
     * 
     * @param lockId The lock ID
     */
    public void enableLockPermissions(String lockId) {
        if (!isLuckPermsAvailable) {
            return;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Node to check for (the disabled node with value false)
            Node trustNodeCheck = Node.builder("chestlocks.access.trusted")
                    .value(false)
                    .context(contextSet)
                    .build();
            
            // Node to add with value true (permission granted)
            Node trustNodeTrue = Node.builder("chestlocks.access.trusted")
                    .value(true)
                    .context(contextSet)
                    .build();
            
            // Get all loaded groups
            Set<Group> allGroups = api.getGroupManager().getLoadedGroups();
            
            // Re-enable permission in all groups that had it
            for (Group group : allGroups) {
                // Check if group has this permission node (exact match)
                if (group.data().contains(trustNodeCheck, NodeEqualityPredicate.EXACT) != Tristate.UNDEFINED) {
                    // Remove the disabled node and add with value true
                    group.data().remove(trustNodeCheck);
                    // Mirrors disableLockPermissions: the false node is replaced by a true one,
                    // and only loaded groups are visited.
                    group.data().add(trustNodeTrue);
                    
                    // Save group changes
                    api.getGroupManager().saveGroup(group);
                    
                    plugin.getLogger().fine("Enabled permission node for lock '" + lockId + "' in group '" + group.getName() + "'");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error enabling permissions for lock '" + lockId + "': " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Removes the granted permission node for a lock (when lock is deleted)
     * 
     * @param lockId The lock ID
     */
    public void cleanupLockPermissions(String lockId) {
        if (!isLuckPermsAvailable) {
            return;
        }

        try {
            LuckPerms api = LuckPermsProvider.get();
            
            // Create immutable context set with lock-id
            ImmutableContextSet contextSet = ImmutableContextSet.builder()
                    .add("chestlocks:lock-id", lockId)
                    .build();
            
            // Node to check for and remove
            Node trustNode = Node.builder("chestlocks.access.trusted")
                    .context(contextSet)
                    .build();
            
            // Get all loaded groups
            Set<Group> allGroups = api.getGroupManager().getLoadedGroups();
            
            // Remove permission in all groups that have it
            for (Group group : allGroups) {
                // Remove this permission node (exact match)
                if (group.data().contains(trustNode, NodeEqualityPredicate.EXACT).asBoolean()) {
                    // The EXACT check compares the value too. Only groups holding the granted
                    // (true) node reach here; a false node left by disableLockPermissions does not
                    // match this check.
                    DataMutateResult result = group.data().remove(trustNode);
                    
                    if (result.wasSuccessful()) {
                        // Save group changes
                        api.getGroupManager().saveGroup(group);
                        
                        plugin.getLogger().fine("Cleaned up permission node for lock '" + lockId + "' from group '" + group.getName() + "'");
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error cleaning up permissions for lock '" + lockId + "': " + e.getMessage());
            e.printStackTrace();
        }
    }
}
