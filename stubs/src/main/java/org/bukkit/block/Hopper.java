// Stand-in for the Paper API (org.bukkit.block.Hopper): a hopper block state.
package org.bukkit.block;

public interface Hopper extends Container {
}
