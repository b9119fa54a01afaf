// Stand-in for the Paper API (org.bukkit.block.BlockState): a block's state as read at one moment.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    Material getType();

    Location getLocation();
}
