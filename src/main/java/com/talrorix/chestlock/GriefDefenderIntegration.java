package com.talrorix.chestlock;

import com.griefdefender.api.GriefDefender;
import com.griefdefender.api.claim.Claim;
import com.griefdefender.api.claim.TrustType;
import com.griefdefender.api.claim.TrustTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Integration with GriefDefender claim plugin using direct API (no reflection)
 */
public class GriefDefenderIntegration {
    /**
     * UUID under which GriefDefender stores public trust entries in claim trust lists.
     */
    private static final UUID GD_PUBLIC_TRUST_UUID =
        UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77");

    private final TalrorixPlugin plugin;
    private final boolean isGriefDefenderAvailable;
    private List<String> allowedTrustTypes;
    private boolean allowWildernessLocking;
    private boolean allowClaimOwnerUnlockAll;
    private boolean blockLockpickInTrustedForeignClaim;

    public GriefDefenderIntegration(TalrorixPlugin plugin) {
        this.plugin = plugin;
        // Availability is probed once here and never again. If GriefDefender is enabled after this
        // object is built, the integration stays off for this instance, and reloadConfig does not
        // probe again.
        this.isGriefDefenderAvailable = checkGriefDefenderAvailability();
        // getStringList yields an empty list for a missing key. With no entries, every non-owner
        // fails the trust checks, and only owners can lock inside claims.
        this.allowedTrustTypes = plugin.getConfig().getStringList("griefdefender.allowed_trust_types");
        this.allowWildernessLocking = plugin.getConfig().getBoolean("griefdefender.allow_wilderness_locking", true);
        this.allowClaimOwnerUnlockAll = plugin.getConfig().getBoolean("griefdefender.allow_claim_owner_unlock_all", true);
        this.blockLockpickInTrustedForeignClaim = plugin.getConfig()
            .getBoolean("griefdefender.block_lockpick_in_trusted_foreign_claim", false);

        if (isGriefDefenderAvailable) {
            plugin.getLogger().info("GriefDefender integration enabled - using direct API");
        } else {
            plugin.getLogger().info("GriefDefender not found - integration disabled");
        }
    }

    private boolean checkGriefDefenderAvailability() {
        Plugin gdPlugin = plugin.getServer().getPluginManager().getPlugin("GriefDefender");
        return gdPlugin != null && gdPlugin.isEnabled();
    }

    public boolean isAvailable() {
        return isGriefDefenderAvailable;
    }

    /**
     * Check if a player can lock containers at a specific location
     * @param location The location to check
     * @param playerUUID The UUID of the player trying to lock
     * @return true if the player can lock containers here
     */
    public boolean canLockChest(Location location, UUID playerUUID) {
        // Without GriefDefender, locking is allowed everywhere, while hasChestAccess and the other
        // checks return false in the same case.
        if (!isGriefDefenderAvailable) {
            // If GriefDefender isn't available, allow locking
            return true;
        }

        try {
            Claim claim = GriefDefender.getCore().getClaimAt(location);

            // No claim and a wilderness claim both follow allow_wilderness_locking. The owner and
            // trust checks below apply only to real claims.
            if (claim == null) {
                // No claim data - this is true wilderness
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("DEBUG: No claim at location - true wilderness area, allowing: " +
                        allowWildernessLocking);
                }
                return allowWildernessLocking;
            } else if (claim.isWilderness()) {
                // Claim exists but marked as wilderness - apply wilderness setting
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("DEBUG: Wilderness claim detected, allowing: " + allowWildernessLocking);
                }
                return allowWildernessLocking;
            }

            // Get claim owner
            UUID claimOwner = claim.getOwnerUniqueId();

            // Check if player is the claim owner
            if (claimOwner != null && claimOwner.equals(playerUUID)) {
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("DEBUG: Player is claim owner, allowing lock");
                }
                return true;
            }

            // Check if player has one of the allowed trust types on this claim
            boolean hasTrust = hasAppropriateTrust(claim, playerUUID);

            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("DEBUG: Player trust check result: " + hasTrust + " for player " + playerUUID);
            }

            return hasTrust;

        } catch (Exception e) {
            plugin.getLogger().warning("Error checking GriefDefender permissions: " + e.getMessage());
            return false; // Default to not allowing if there's an error
        }
    }

    /**
     * Check if a player can access locked chests at a specific location
     * @param location The location to check
     * @param playerUUID The UUID of the player trying to access
     * @return true if the player can access chests here (regardless of inventory access)
     */
    public boolean hasChestAccess(Location location, UUID playerUUID) {
        if (!isGriefDefenderAvailable) {
            return false; // No special access if GD isn't available
        }

        try {
            Claim claim = GriefDefender.getCore().getClaimAt(location);

            if (claim == null) {
                return allowWildernessLocking;
            }

            UUID claimOwner = claim.getOwnerUniqueId();

            // Only claim owners get special access to lockpick others' locks
            // Regular inventory access doesn't grant lockpick permissions
            if (claimOwner != null && claimOwner.equals(playerUUID)) {
                return true;
            }

            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("DEBUG: Player is not claim owner, chest access requires explicit chest trust");
            }
            return false;

        } catch (Exception e) {
            plugin.getLogger().warning("Error checking GriefDefender access: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if a player can use claim owner bypass to unlock all chests in a claim
     * @param location The location to check
     * @param playerUUID The UUID of the player trying to unlock
     * @return true if the player owns the claim and unlock-all is allowed
     */
    public boolean canClaimOwnerUnlockAll(Location location, UUID playerUUID) {
        // The setting is tested before the lookup, so no claim is fetched while unlock-all is off.
        if (!isGriefDefenderAvailable || !allowClaimOwnerUnlockAll) {
            return false;
        }

        try {
            Claim claim = GriefDefender.getCore().getClaimAt(location);

            if (claim == null) {
                // No claim here - no owner privileges
                return false;
            }

            UUID claimOwner = claim.getOwnerUniqueId();

            // Only claim owners get unlock-all privileges
            return claimOwner != null && claimOwner.equals(playerUUID);

        } catch (Exception e) {
            plugin.getLogger().warning("Error checking claim owner permissions: " + e.getMessage());
            return false;
        }
    }

    /**
     * When enabled, blocks lockpick attempts on chests inside a non-wilderness claim where the
     * player is not the owner but holds one of the allowed_trust_types on that claim or any parent.
     * Same allowed_trust_types list as canLockChest.
     */
    public boolean isLockpickBlockedInTrustedForeignClaim(Location location, UUID playerUUID) {
        // The flag is tested first, so the claim lookup is skipped while the rule is off.
        if (!blockLockpickInTrustedForeignClaim || !isGriefDefenderAvailable) {
            return false;
        }
        try {
            Claim claim = GriefDefender.getCore().getClaimAt(location);
            if (claim == null || claim.isWilderness()) {
                return false;
            }
            UUID claimOwner = claim.getOwnerUniqueId();
            // The owner is never blocked, whatever the trust lists hold.
            if (claimOwner != null && claimOwner.equals(playerUUID)) {
                return false;
            }
            return hasExplicitClaimTrustForLockpickBlock(claim, playerUUID);
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking lockpick trusted-claim rule: " + e.getMessage());
            return false;
        }
    }

    /**
     * True if the player (or public trust) is on the trust lists of the claim, or of its ancestors
     * while the claim inherits from its parent, for any allowed trust type.
     */
    private boolean hasExplicitClaimTrustForLockpickBlock(Claim claim, UUID playerUUID) {
        // Walks from the claim up through its parents. The seen set ends the walk on a repeated
        // claim id, so a parent loop cannot spin forever. The walk also stops after the first
        // claim that does not inherit from its parent.
        Set<UUID> seen = new HashSet<>();
        Claim current = claim;
        while (current != null) {
            UUID claimId = current.getUniqueId();
            if (!seen.add(claimId)) {
                break;
            }
            // This runs before the inheritance test, so the claim at the location always counts
            // even when it does not inherit.
            if (explicitTrustMatchesAllowedTypesOnClaim(current, playerUUID)) {
                return true;
            }
            if (!current.getData().doesInheritParent()) {
                break;
            }
            current = current.getParent();
        }
        return false;
    }

    private boolean explicitTrustMatchesAllowedTypesOnClaim(Claim claim, UUID playerUUID) {
        // For each configured type, the public entry is checked before the player. Unknown names
        // are skipped, and getTrustTypeFromString logs a warning for them on every call.
        for (String trustTypeStr : allowedTrustTypes) {
            TrustType configured = getTrustTypeFromString(trustTypeStr);
            if (configured == null) {
                continue;
            }
            if (isPublicTrustedForConfiguredTrust(claim, configured)) {
                return true;
            }
            if (isUuidOnExplicitListsForConfiguredTrust(claim, playerUUID, configured)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUuidOnExplicitListsForConfiguredTrust(Claim claim, UUID playerUUID, TrustType configured) {
        // Trust here is a fixed ladder read straight from the per-type lists. ACCESSOR is met by
        // the accessor, builder, container or manager list; CONTAINER by the container, builder or
        // manager list; BUILDER by the builder or manager list; MANAGER and RESIDENT only by their
        // own list. With allowed_trust_types [CONTAINER], a player listed only as ACCESSOR does
        // not match, while one listed as BUILDER does.
        if (Objects.equals(TrustTypes.ACCESSOR, configured)) {
            return listContainsUser(claim, playerUUID, TrustTypes.ACCESSOR)
                    || listContainsUser(claim, playerUUID, TrustTypes.BUILDER)
                    || listContainsUser(claim, playerUUID, TrustTypes.CONTAINER)
                    || listContainsUser(claim, playerUUID, TrustTypes.MANAGER);
        }
        if (Objects.equals(TrustTypes.BUILDER, configured)) {
            return listContainsUser(claim, playerUUID, TrustTypes.BUILDER)
                    || listContainsUser(claim, playerUUID, TrustTypes.MANAGER);
        }
        if (Objects.equals(TrustTypes.CONTAINER, configured)) {
            return listContainsUser(claim, playerUUID, TrustTypes.CONTAINER)
                    || listContainsUser(claim, playerUUID, TrustTypes.BUILDER)
                    || listContainsUser(claim, playerUUID, TrustTypes.MANAGER);
        }
        if (Objects.equals(TrustTypes.MANAGER, configured)) {
            return listContainsUser(claim, playerUUID, TrustTypes.MANAGER);
        }
        if (Objects.equals(TrustTypes.RESIDENT, configured)) {
            return listContainsUser(claim, playerUUID, TrustTypes.RESIDENT);
        }
        return false;
    }

    private boolean listContainsUser(Claim claim, UUID playerUUID, TrustType type) {
        return claim.getUserTrusts(type).contains(playerUUID);
    }

    /**
     * Checks whether the public trust entry ({@link #GD_PUBLIC_TRUST_UUID}) covers the configured trust type.
     */
    private boolean isPublicTrustedForConfiguredTrust(Claim claim, TrustType configured) {
        // Public trust follows the same ladder as a player, with ACCESSOR met by the public entry
        // on any of the four lists.
        if (Objects.equals(TrustTypes.ACCESSOR, configured)) {
            return publicInAnyUserList(claim);
        }
        if (Objects.equals(TrustTypes.BUILDER, configured)) {
            return listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.BUILDER)
                    || listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.MANAGER);
        }
        if (Objects.equals(TrustTypes.CONTAINER, configured)) {
            return listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.CONTAINER)
                    || listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.BUILDER)
                    || listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.MANAGER);
        }
        if (Objects.equals(TrustTypes.MANAGER, configured)) {
            return listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.MANAGER);
        }
        if (Objects.equals(TrustTypes.RESIDENT, configured)) {
            return listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.RESIDENT);
        }
        return false;
    }

    private boolean publicInAnyUserList(Claim claim) {
        return listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.ACCESSOR)
                || listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.BUILDER)
                || listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.CONTAINER)
                || listContainsUser(claim, GD_PUBLIC_TRUST_UUID, TrustTypes.MANAGER);
    }

    /**
     * Check if player has appropriate trust level for chest locking
     */
    private boolean hasAppropriateTrust(Claim claim, UUID playerUUID) {
        // This path asks isUserTrusted for each type instead of reading the trust lists, so it
        // need not agree with the lockpick rule for the same allowed_trust_types.
        try {
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("DEBUG: Checking trust for player " + playerUUID + ", allowed types: " + allowedTrustTypes);
            }

            // Check each allowed trust type
            for (String trustType : allowedTrustTypes) {
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("DEBUG: Checking trust type: " + trustType);
                }
                TrustType trustTypeEnum = getTrustTypeFromString(trustType);
                if (trustTypeEnum == null) {
                    // Together with the warning in getTrustTypeFromString, one unsupported
                    // non-null entry logs two warnings per check.
                    plugin.getLogger().warning("Unknown trust type: " + trustType);
                    continue;
                }

                // Check if player has this trust level
                boolean result = claim.isUserTrusted(playerUUID, trustTypeEnum);
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("DEBUG: isUserTrusted(" + playerUUID + ", " + trustType + ") = " + result);
                }

                if (result) {
                    if (plugin.isDebugEnabled()) {
                        plugin.getLogger().info("DEBUG: Player has " + trustType + " trust, allowing chest lock");
                    }
                    return true; // Found appropriate trust
                }
            }

            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("DEBUG: Player has no appropriate trust types");
            }
            return false; // No appropriate trust found

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to check trust permissions: " + e.getMessage());
            return false;
        }
    }

    /**
     * Convert string trust type to TrustType
     * Returns null for null or unsupported values
     */
    private TrustType getTrustTypeFromString(String trustType) {
        if (trustType == null) {
            return null;
        }
        // Trim and uppercase so config values match regardless of whitespace/case
        String upperTrustType = trustType.trim().toUpperCase();
        switch (upperTrustType) {
            case "ACCESSOR":
                return TrustTypes.ACCESSOR;
            case "CONTAINER":
                return TrustTypes.CONTAINER;
            case "BUILDER":
                return TrustTypes.BUILDER;
            case "MANAGER":
                return TrustTypes.MANAGER;
            case "RESIDENT":
                return TrustTypes.RESIDENT;
            default:
                plugin.getLogger().warning("Unsupported trust type: " + trustType);
                return null;
        }
    }

    /**
     * Reload configuration from plugin config
     */
    public void reloadConfig() {
        // These keys and defaults must match the constructor's. Availability is not read again.
        this.allowedTrustTypes = plugin.getConfig().getStringList("griefdefender.allowed_trust_types");
        this.allowWildernessLocking = plugin.getConfig().getBoolean("griefdefender.allow_wilderness_locking", true);
        this.allowClaimOwnerUnlockAll = plugin.getConfig().getBoolean("griefdefender.allow_claim_owner_unlock_all", true);
        this.blockLockpickInTrustedForeignClaim = plugin.getConfig()
            .getBoolean("griefdefender.block_lockpick_in_trusted_foreign_claim", false);
    }
}
