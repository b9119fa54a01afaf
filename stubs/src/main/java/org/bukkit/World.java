// Stand-in for the Paper API (org.bukkit.World): a world of blocks.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
