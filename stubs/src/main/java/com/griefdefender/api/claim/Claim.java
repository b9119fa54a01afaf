// Stand-in for the GriefDefender API (com.griefdefender.api.claim.Claim): a rectangle of one world
// with an owner, trust lists by TrustType, an optional parent and an inherit-parent flag.
package com.griefdefender.api.claim;

import com.griefdefender.api.GriefDefender;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Claim {
    private final UUID id = UUID.randomUUID();
    private final UUID owner;
    private final String world;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final Claim parent;
    private final boolean wilderness;
    private final ClaimData data = new ClaimData();
    private final Map<TrustType, Set<UUID>> trusts = new ConcurrentHashMap<>();

    public Claim(UUID owner, String world, int x1, int z1, int x2, int z2, Claim parent) {
        this(owner, world, x1, z1, x2, z2, parent, false);
    }

    private Claim(UUID owner, String world, int x1, int z1, int x2, int z2, Claim parent, boolean wilderness) {
        this.owner = owner;
        this.world = world;
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
        this.parent = parent;
        this.wilderness = wilderness;
    }

    /** The ownerless claim that covers a world wherever no claim is. */
    public static Claim wilderness(String world) {
        return new Claim(null, world, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            null, true);
    }

    public UUID getUniqueId() {
        return id;
    }

    public UUID getOwnerUniqueId() {
        return owner;
    }

    public boolean isWilderness() {
        return wilderness;
    }

    public Claim getParent() {
        return parent;
    }

    public ClaimData getData() {
        return data;
    }

    /** The UUIDs listed for exactly this trust type on this claim. */
    public Set<UUID> getUserTrusts(TrustType type) {
        return Set.copyOf(trusts.getOrDefault(type, Set.of()));
    }

    public void addUserTrust(UUID uuid, TrustType type) {
        trusts.computeIfAbsent(type, t -> ConcurrentHashMap.newKeySet()).add(uuid);
    }

    /**
     * The owner, or the player or public listed under this type or one implying it, on this claim or,
     * while it inherits, on its parents.
     */
    public boolean isUserTrusted(UUID uuid, TrustType type) {
        if (uuid != null && uuid.equals(owner)) {
            return true;
        }
        for (Claim claim = this; claim != null; claim = claim.data.doesInheritParent() ? claim.parent : null) {
            for (Map.Entry<TrustType, Set<UUID>> entry : claim.trusts.entrySet()) {
                Set<UUID> listed = entry.getValue();
                if (entry.getKey().implies(type)
                        && (listed.contains(uuid) || listed.contains(GriefDefender.PUBLIC_UUID))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(String worldName, int x, int z) {
        return !wilderness && world.equals(worldName) && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public int depth() {
        return parent == null ? 0 : parent.depth() + 1;
    }

    public long area() {
        return (long) (maxX - minX + 1) * (maxZ - minZ + 1);
    }
}
