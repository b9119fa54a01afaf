// Stand-in for the Paper API (org.bukkit.block.Chest): a chest, maybe one half of a double chest.
package org.bukkit.block;

public interface Chest extends Container {
}
