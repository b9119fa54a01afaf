// Stand-in for the Paper API (org.bukkit.block.Block): one block position in a world, read live.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    BlockState getState();
}
