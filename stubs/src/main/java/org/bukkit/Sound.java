// Stand-in for the Paper API (org.bukkit.Sound): the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_VILLAGER_NO,
    BLOCK_ANVIL_USE
}
