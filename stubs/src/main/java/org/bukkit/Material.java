// Stand-in for the Paper API (org.bukkit.Material): the block and item types the plug-in, its
// configuration files and the stand-in server use, with isBlock, getMaxStackSize and matchMaterial.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false, 64),
    STONE(true, 64),
    COBBLESTONE(true, 64),
    DIRT(true, 64),
    GRASS_BLOCK(true, 64),
    OAK_PLANKS(true, 64),
    GLASS(true, 64),
    CHEST(true, 64),
    TRAPPED_CHEST(true, 64),
    ENDER_CHEST(true, 64),
    BARREL(true, 64),
    HOPPER(true, 64),
    FURNACE(true, 64),
    DISPENSER(true, 64),
    DROPPER(true, 64),
    SHULKER_BOX(true, 1),
    ANVIL(true, 64),
    GRAY_STAINED_GLASS_PANE(true, 64),
    BLACK_STAINED_GLASS_PANE(true, 64),
    WHITE_STAINED_GLASS_PANE(true, 64),
    LIGHT_GRAY_STAINED_GLASS_PANE(true, 64),
    GOLD_NUGGET(false, 64),
    IRON_NUGGET(false, 64),
    IRON_INGOT(false, 64),
    GOLD_INGOT(false, 64),
    DIAMOND(false, 64),
    EMERALD(false, 64),
    AMETHYST_SHARD(false, 64),
    TRIPWIRE_HOOK(true, 64),
    STICK(false, 64),
    BLAZE_ROD(false, 64),
    NETHER_STAR(false, 64),
    NAME_TAG(false, 64),
    PAPER(false, 64),
    BOOK(false, 64),
    ENCHANTED_BOOK(false, 1),
    HOPPER_MINECART(false, 1);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Looks a material up by name, ignoring case, a "minecraft:" prefix, spaces and dashes; null if unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        n = n.replace(' ', '_').replace('-', '_');
        for (Material m : values()) {
            if (m.name().equals(n)) {
                return m;
            }
        }
        return null;
    }
}
