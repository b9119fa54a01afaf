// Stand-in for the Paper API (org.bukkit.entity.Player): an online player.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.util.RayTraceResult;

public interface Player extends HumanEntity, OfflinePlayer {
    void playSound(Location location, Sound sound, float volume, float pitch);

    void updateInventory();

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    Block getTargetBlock(Set<Material> transparent, int maxDistance);
}
