// Stand-in for the GriefDefender API (com.griefdefender.api.Core): an in-memory set of rectangular
// claims (x/z, whole height) per world, with parents; getClaimAt answers the innermost one.
package com.griefdefender.api;

import com.griefdefender.api.claim.Claim;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

public final class Core {
    private final List<Claim> claims = new CopyOnWriteArrayList<>();
    private final Map<String, Claim> wilderness = new ConcurrentHashMap<>();

    Core() {
    }

    /** The innermost claim containing the block's x/z in its world, else that world's wilderness claim. */
    public Claim getClaimAt(Location location) {
        String world = location.getWorld().getName();
        int x = location.getBlockX();
        int z = location.getBlockZ();
        Claim best = null;
        for (Claim claim : claims) {
            if (claim.contains(world, x, z) && (best == null || claim.depth() > best.depth()
                    || (claim.depth() == best.depth() && claim.area() < best.area()))) {
                best = claim;
            }
        }
        return best != null ? best : wilderness.computeIfAbsent(world, Claim::wilderness);
    }

    public Claim createClaim(UUID owner, String worldName, int x1, int z1, int x2, int z2, UUID parentIdOrNull) {
        Claim parent = null;
        if (parentIdOrNull != null) {
            parent = getClaim(parentIdOrNull);
            if (parent == null || parent.isWilderness()) {
                throw new IllegalArgumentException("No claim " + parentIdOrNull);
            }
        }
        Claim claim = new Claim(owner, worldName, x1, z1, x2, z2, parent);
        claims.add(claim);
        return claim;
    }

    public Claim getClaim(UUID id) {
        for (Claim claim : claims) {
            if (claim.getUniqueId().equals(id)) {
                return claim;
            }
        }
        return null;
    }

    /** Removes every claim (tests start fresh). */
    public void reset() {
        claims.clear();
        wilderness.clear();
    }
}
