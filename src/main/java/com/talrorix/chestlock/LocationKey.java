/*
 * Reduces a Bukkit location to its world name plus block coordinates, so any two points inside one
 * block give equal keys with equal hashes.
 */
package com.talrorix.chestlock;

import java.util.Objects;

import org.bukkit.Location;

/**
 * Map key for a block location: world name and block coordinates
 */
public final class LocationKey {
    private final String world;
    private final int x;
    private final int y;
    private final int z;

    public LocationKey(Location location) {
        // With no world the name stays null; equals and hashCode still handle it, so worldless
        // keys at the same block match.
        this.world = location.getWorld() != null ? location.getWorld().getName() : null;
        this.x = location.getBlockX();
        this.y = location.getBlockY();
        this.z = location.getBlockZ();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationKey)) return false;
        LocationKey other = (LocationKey) o;
        return x == other.x && y == other.y && z == other.z && Objects.equals(world, other.world);
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
