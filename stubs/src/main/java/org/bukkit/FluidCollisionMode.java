// Stand-in for the Paper API (org.bukkit.FluidCollisionMode): how a ray trace treats fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
